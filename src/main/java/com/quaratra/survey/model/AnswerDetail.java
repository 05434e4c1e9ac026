/*
 * Carries one question's text, answer, response and webanswer strings, and implements Parcelable
 * so it can be passed inside Android Parcels.
 */
package com.quaratra.survey.model;

import android.os.Parcel;
import android.os.Parcelable;

public class AnswerDetail implements Parcelable {
	public String text;
	public String answer;
	public String response;
	public String webanswer;
	
	public AnswerDetail() {}

	public AnswerDetail(Parcel in) {
		readFromParcel(in);
	}

    public static final Parcelable.Creator CREATOR =
    	new Parcelable.Creator() {
	        public AnswerDetail createFromParcel(Parcel in) {
	            return new AnswerDetail(in);
	        }
	
	        public AnswerDetail[] newArray(int size) {
	            return new AnswerDetail[size];
	        }
    };
    
    /**
     * Reads in the same order that writeToParcel writes, so a change to one order must be made in
     * the other.
     */
    private void readFromParcel(Parcel in) {
    	text = in.readString();
    	answer = in.readString();
    	response = in.readString();
    	webanswer = in.readString();
    }

	public int describeContents() {
		// Returns 0 because the object holds no file descriptors.
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(text);
		dest.writeString(answer);
		dest.writeString(response);
		dest.writeString(webanswer);
	}

}
