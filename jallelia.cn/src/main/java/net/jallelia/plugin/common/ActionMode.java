/*
 * This is the evaluation mode passed to ProjectProcessor.process; SUBMIT is its only value.
 */
package net.jallelia.plugin.common;

public enum ActionMode {
	SUBMIT
}
