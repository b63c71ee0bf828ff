/*
 * Logs out of task mode from a workbench action. When the stored session is in TASK mode, it
 * closes and removes all workspace projects, calls ValidationUtil.Logout and confirms. With no
 * session it asks the user to log in, and a session in another mode gets a generic error box. This
 * action registers no listeners, so dispose has nothing to remove.
 */
package net.jallelia.plugin.actions.task;

import net.jallelia.plugin.Activator;
import net.jallelia.plugin.common.UserMode;
import net.jallelia.plugin.util.http.ValidationUtil;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class LogoutAction implements IWorkbenchWindowActionDelegate {
	private JalleliaLogger logger = LoggerFactory.getLogger();

	private IWorkbenchWindow window;
	private IWorkbenchPage page;

	static String errorMessage = "";

	@Override
	public void run(IAction action) {
		try {
			if (ValidationUtil.isLogin() != null && ValidationUtil.isLogin().getUserMode() == UserMode.TASK.ordinal()) {
				
					MessageBox box = new MessageBox(window.getShell(), SWT.ICON_INFORMATION);
					// The box is created before clearing but opens only after both the workspace
					// clear and Logout return; an exception from either skips it.
					clearWorkspace();
					ValidationUtil.Logout();
					box.setMessage("注销成功");
					box.open();
			}else if(ValidationUtil.isLogin() == null){
					MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
					box.setMessage("请登录");
					box.open();
				}else{
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
				box.setMessage("未知异常发生"); 
				box.open();
			}
			
		} catch (Exception e) {
			logger.debug("catch Exception " + e.getClass());
			// Only exceptions with no message or with a connection refusal are shown to the user;
			// every exception is logged, here with OK severity.
			if (e.getMessage() == null || e.getMessage().indexOf("Connection refused") >= 0) {
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
				box.setMessage("网络异常");
				box.open();
			}
			ILog log = Activator.getDefault().getLog();
			log.log(new Status(Status.OK, "Submit", e.getMessage()));
		}
	}
	//清空workspace中的项目
			private void clearWorkspace() throws CoreException {
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				IProject[] projects = root.getProjects();
					for (IProject project : projects) {
								project.close(null);
							}
					root.delete(IResource.FORCE | IResource.NEVER_DELETE_PROJECT_CONTENT, null);
				}
			
		
	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
		this.page = window.getActivePage();

	}
	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void dispose() {
	}
}
