// Stand-in for the Facebook SDK's GraphUser: a Graph API user, as the app reads it.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();

	String getFirstName();

	String getLastName();

	String getUsername();
}
