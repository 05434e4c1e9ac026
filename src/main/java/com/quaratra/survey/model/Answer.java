/*
 * Plain holder for one test's id, name, answer count and URL.
 */
package com.quaratra.survey.model;

public class Answer {
	public String test_id;
	public String test_name;
	public String answer_count;

	public String url;
}
