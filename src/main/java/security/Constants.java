/*
 * Holds one shared string constant, KEY, for the security package.
 */
package security;

public class Constants {

	public static final String KEY = "";

}
