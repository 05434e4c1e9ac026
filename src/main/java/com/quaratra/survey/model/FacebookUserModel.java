/*
 * Holds the signed-in user's id, email, first, last and user names as strings; each has a setter,
 * and only the id can be read back.
 */
package com.quaratra.survey.model;

/**
 * The signed-in Facebook user, as read from the Graph API.
 */
public class FacebookUserModel {

	private String mId;
	private String mEmail;
	private String mFirstName;
	private String mLastName;
	private String mUserName;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}
}
