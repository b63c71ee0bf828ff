package net.jallelia.plugin.projectprocessor.impl;

import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.projectprocessor.ProjectProcessor;

import org.eclipse.core.resources.IProject;
import org.json.JSONObject;

public class ProgramingProjectProcessor implements ProjectProcessor {

	@Override
	public JSONObject process(IProject project, ActionMode mode) throws Exception {
		throw new UnsupportedOperationException("Run for a \"Java Programming\" task (issue 5)");
	}
}
