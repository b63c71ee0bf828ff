package net.jallelia.plugin.projectprocessor.impl;

import net.jallelia.plugin.common.ActionMode;
import net.jallelia.plugin.projectprocessor.ProjectProcessor;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IWorkbenchPage;
import org.json.JSONObject;

public class DebuggingProjectProcessor implements ProjectProcessor {

	public DebuggingProjectProcessor(IWorkbenchPage page) {
	}

	@Override
	public JSONObject process(IProject project, ActionMode mode) throws Exception {
		throw new UnsupportedOperationException("Run for a \"Debug Testing\" task (issue 6)");
	}
}
