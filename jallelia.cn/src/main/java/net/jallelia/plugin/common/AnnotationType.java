/*
 * Lists the suspicious-statement annotation types with their tooltips at matching indexes,
 * strongest first, and checks membership.
 */
package net.jallelia.plugin.common;

/**
 * 可疑语句的标注类型，由强到弱，均在 plugin.xml 中声明
 */
public class AnnotationType {

	public static final String[] ANNOTATION_TYPES = { "com.ss.taskple.reddest", "com.ss.taskple.red",
			"com.ss.taskple.orange", "com.ss.taskple.yellow" };

	/**
	 * The tooltip at index i belongs to ANNOTATION_TYPES[i].
	 */
	public static final String[] ANNOTATION_TOOLTIPS = { "Very Suspicious", "Quite Suspicious", "Suspicious",
			"A bit Suspicious" };

	/**
	 * This is a linear equality search; a null type returns false.
	 */
	public static boolean contains(String type) {
		for (String t : ANNOTATION_TYPES) {
			if (t.equals(type)) {
				return true;
			}
		}
		return false;
	}
}
