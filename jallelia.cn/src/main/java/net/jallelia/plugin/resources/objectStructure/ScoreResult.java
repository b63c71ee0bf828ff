/*
 * Holds a project's name, score and node list, fixed at construction, plus a settable elapsed
 * time; printed as "name score time ms", for example "demo 80.0 1200 ms".
 */
package net.jallelia.plugin.resources.objectStructure;

import java.util.List;

/**
 * 一个 Appium 项目的评分结果
 */
public class ScoreResult {

	private String projectName;
	private double score;
	/**
	 * Not set by the constructor; 0 until setTime is called.
	 */
	private long time;
	private List<CaughtNode> nodeList;

	public ScoreResult(String projectName, double score, List<CaughtNode> nodeList) {
		this.projectName = projectName;
		this.score = score;
		this.nodeList = nodeList;
	}

	public String getProjectName() {
		return projectName;
	}

	public double getScore() {
		return score;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public List<CaughtNode> getNodeList() {
		return nodeList;
	}

	@Override
	public String toString() {
		return projectName + " " + score + " " + time + " ms";
	}
}
