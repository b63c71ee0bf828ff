package net.jallelia.plugin.projectprocessor.impl;

import net.jallelia.plugin.resources.objectStructure.ScoreResult;

import org.eclipse.core.resources.IProject;

public class AppiumProcessor {

	public ScoreResult process(IProject project, String projectName) throws Exception {
		throw new UnsupportedOperationException("Run for an \"Appium\" task (issue 8)");
	}
}
