/*
 * Holds a mutable record of a category string, a catch flag and a node name. It is filled either
 * all at once by the full constructor or field by field through the setters after the no-argument
 * constructor.
 */
package net.jallelia.plugin.resources.objectStructure;

public class CaughtNode {
	
	private String category;
	private boolean ifCatch;
	private String nodeName;
	
	/**
	 * Starts every field at an empty string or false rather than null.
	 */
	public CaughtNode() {
		this.category = "";
		this.ifCatch = false;
		this.nodeName = "";
	}
	
	public CaughtNode(String category, boolean ifCatch, String nodeName) {
		this.category = category;
		this.ifCatch = ifCatch;
		this.nodeName = nodeName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public boolean getIfCatch() {
		return ifCatch;
	}

	public void setIfCatch(boolean ifCatch) {
		this.ifCatch = ifCatch;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}
	
}
