/*
 * Supplies the program version as a fixed string from one static method.
 */
package util;

public class Version {
	public static String getVersion() {
		return "256.1.0";
	}
}
