/*
 * Interface each case type implements to evaluate a project and return its result as JSON.
 */
package net.jallelia.plugin.projectprocessor;

import net.jallelia.plugin.common.ActionMode;

import org.eclipse.core.resources.IProject;
import org.json.JSONObject;

/**
 * 按案例类型评测一个案例项目
 */
public interface ProjectProcessor {

	public JSONObject process(IProject project, ActionMode mode) throws Exception;
}
