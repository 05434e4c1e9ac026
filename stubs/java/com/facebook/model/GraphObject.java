// Stand-in for the Facebook SDK's GraphObject: a Graph API result, as the app reads it.
package com.facebook.model;

import java.util.Map;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();

	Map<String, Object> asMap();
}
