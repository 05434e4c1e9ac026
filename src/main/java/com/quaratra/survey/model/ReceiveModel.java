/*
 * Holds one received item as five public string fields, set and read directly.
 */
package com.quaratra.survey.model;

public class ReceiveModel {
	public String send_date;
	public String send_url;
	public String checked;
	public String send_kakao_id;
	public String send_test_id;
}
