package net.jallelia.plugin.util.plugin;

import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * 管理工作区。 
 * 
 */
public class WorkspaceUtil
{
	private static JalleliaLogger logger = LoggerFactory.getLogger();
	
	 /**
	  * 导入项目到工作区。
	  * @param workspace
	  * @param workspacePath
	  */
	 @Deprecated
     public static void importWorkspace(IWorkspace workspace, String workspacePath)
     {
             // Obtain a reference to the Workspace Root
             IWorkspaceRoot rootWorkspace = workspace.getRoot();
             // Workspace File System Path
             String workspaceProFilePath = workspacePath + ".project";
             try {
            	IProjectDescription description = workspace
                         .loadProjectDescription(new Path(workspaceProFilePath));

            	// The project handle is named from the .project file, not from the folder name.
            	IProject project = rootWorkspace.getProject(description.getName());

                 // If a project with the same name already exists, create() fails and is reported below
                 project.create(description, null);
                 // Runs only if create succeeded; an existing project is not opened here.
                 project.open(null);
             } catch (CoreException ce) {
                 // An existing project is recognized only by the text "already exists" in the
                 // message; all other failures are printed and swallowed, so callers never see an
                 // exception.
                 if (ce.getMessage().indexOf("already exists") >= 0) {
             		logger.debug("The project already exists!");
                 } else {
                     ce.printStackTrace();
                 }
             }
     }
	
}
