/*
 * Holds one Facebook friend's id, name, picture url and silhouette flag as strings; each is filled
 * through its setter.
 */
package com.quaratra.survey.model;

/**
 * One Facebook friend: id, name and profile picture.
 */
public class FacebookFriendsModel {

	private String mId;
	private String mName;
	private String mUrl;
	private String mIs_silhouette;

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setIs_silhouette(String is_silhouette) {
		mIs_silhouette = is_silhouette;
	}
}
