/*
 * Saves a project's modified editors before it is run.
 */
package net.jallelia.plugin.handler;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.ide.IDE;

/**
 * 运行项目前保存其已修改的编辑器
 */
public class SaveProjectHandler {

	/**
	 * 询问是否保存该项目中未保存的编辑器
	 */
	public boolean showSaveDialog(IProject project) {
		// With confirm true, the user is asked first, and the result is false if the user cancels.
		return IDE.saveAllEditors(new IResource[] { project }, true);
	}
}
