/*
 * Runs the task-mode login from a workbench menu action. It checks the plugin version against the
 * server, checks for a local Java setup and stops if a TASK-mode session already exists. It can
 * then close and remove all workspace projects, show a login dialog and validate the entered
 * worker string with the server. When the task is running, it saves the mode and worker string to
 * the auth file, fetches the case list and creates a per-task, per-worker folder with a monitor
 * file. For non-Selenium cases it also registers the four static activity listeners, which dispose
 * later removes; init must run first because run, addListeners and dispose use the window and page
 * it stores.
 */
package net.jallelia.plugin.actions.task;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import net.jallelia.plugin.Activator;
import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.common.UserMode;
import net.jallelia.plugin.resources.sbfl.monitor.BreakpointListener;
import net.jallelia.plugin.resources.sbfl.monitor.EditorActivityListener;
import net.jallelia.plugin.resources.sbfl.monitor.MonitorUtil;
import net.jallelia.plugin.resources.sbfl.monitor.ResourceChangeListener;
import net.jallelia.plugin.resources.sbfl.monitor.SelectionListener;
import net.jallelia.plugin.uiInterface.dialogs.LoginTaskDialog;
import net.jallelia.plugin.util.encryption.EncryptionUtil;
import net.jallelia.plugin.util.file.FileUtil;
import net.jallelia.plugin.util.http.HttpUtil;
import net.jallelia.plugin.util.http.JsonDecoderUtil;
import net.jallelia.plugin.util.http.ValidationUtil;
import net.jallelia.plugin.util.jcov.SystemUtil;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;
import net.jallelia.plugin.util.timer.TimerUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class LoginAction implements IWorkbenchWindowActionDelegate {
	private JalleliaLogger logger = LoggerFactory.getLogger();

	private IWorkbenchWindow window;
	private IWorkbenchPage page;
	/**
	 * The listeners are static, so the objects added in addListeners are the same ones removed in
	 * dispose, whichever LoginAction instance makes the call.
	 */
	private static BreakpointListener breakpointListener = new BreakpointListener();
	private static EditorActivityListener editorListener = new EditorActivityListener();
	private static ResourceChangeListener resourceListener = new ResourceChangeListener();
	private static SelectionListener selectionListener = new SelectionListener();
	static String errorMessage = "";

	@Override
	public void run(IAction action) {
		try {
		// 检查更新
		int curVersion = 320;
			
		logger.debug("Current Version is " + curVersion);
		String latestVersionString = HttpUtil.getVersion();
		// The server's version string must parse as an int; a non-numeric reply throws
		// NumberFormatException, which the outer catch reports as a failed login. A newer server
		// value, e.g. 321 against 320, shows the update notice and ends the login.
		int latestVersion = Integer.parseInt(latestVersionString);
		logger.debug("Latest Version is " + latestVersion);
		if(curVersion < latestVersion){
			MessageDialog taskInfoDialog = new MessageDialog(window.getShell(), "Version", null,
					"您的插件需要更新", MessageDialog.INFORMATION, new String[] { "OK" }, 0);
			taskInfoDialog.open();
			return;
		}
		
		// 检查是否有java环境配置
		if(!SystemUtil.checkJava()){
			// The login goes on only when SystemUtil reports a Java setup; otherwise the user is
			// asked to configure the Java environment variable.
			MessageBox box = new MessageBox(window.getShell(), SWT.ICON_INFORMATION);
			box.setMessage("未在本机找到Java配置，请配置Java环境变量");
			box.open();
			return;
		}
		
		// 检查是否已经登录
		if(ValidationUtil.isLogin() != null && ValidationUtil.isLogin().getUserMode() == UserMode.TASK.ordinal()){
			MessageBox box = new MessageBox(window.getShell(), SWT.ICON_INFORMATION);
			box.setMessage("已登录");
			box.open();
			return;
		}
					
		// 提醒清空workspace的中的项目
		MessageDialog clearWorkspaceDialog = new MessageDialog(window.getShell(), "info", null,
		"是否需要清空工作空间？该操作会清空当前eclipse的项目（项目文件仍会保留，若想恢复需要重新导入进工作空间）。若您正在参加任务，建议选择清空以便获取更清晰的视图！",MessageDialog.INFORMATION, new String[] { "Yes", "No" }, 0);
		// Button index 0 is Yes, and only that clears the workspace; a CoreException there is
		// shown asynchronously and does not stop the login.
		int result=clearWorkspaceDialog.open();
		if(result==0){
		try{
			clearWorkspace();
		}
			catch (CoreException e) {
					ClearError(e.getMessage());
					}
		}
		
		// 弹出登陆框
		String jsonResponse = "";
		LoginTaskDialog dialog = new LoginTaskDialog(window.getShell());
		dialog.create();
		if (dialog.open() == LoginTaskDialog.OK) {
			// 验证输入
			String workerStr = dialog.getWorkerStr().trim();
			// The trimmed worker string is sent to the login endpoint, and the literal
			// CONNECTION_FAILED reply is checked before any JSON parsing.
			jsonResponse = ValidationUtil.validateLogin("http://api.taskserver.example/api/dev/plugin/login", workerStr);
			
			if(jsonResponse.equals("CONNECTION_FAILED")){
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
				box.setMessage("网络连接失败");
				box.open();
			}else{
				boolean loginFlag = JsonDecoderUtil.getLoginSuccess(jsonResponse);
				// A false success flag shows the server's error message in the failure box.
				if (!loginFlag || jsonResponse == null) {
					String taskErrMessage = JsonDecoderUtil.getTaskErrorMessage(jsonResponse);
					MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
					box.setMessage("登录失败" + taskErrMessage + "!");
					box.open();
				} else {
					String taskName = JsonDecoderUtil.getTaskName(jsonResponse);
					String taskBeginTime = JsonDecoderUtil.getTaskBeginTime(jsonResponse);
					String taskEndTime = JsonDecoderUtil.getTaskEndTime(jsonResponse);
					// A status of 1 means the task is running now; 0 shows the start and end
					// times, and any other value reports that the task has ended.
					int taskTimeStatus = JsonDecoderUtil.getTaskTimeStatus(jsonResponse);
					if (taskTimeStatus == 1) {
						MessageDialog taskInfoDialog = new MessageDialog(window.getShell(), "Message", null,
								"登录成功，本次任务为：" + taskName + " ，请下载相应的代码进行任务。", MessageDialog.INFORMATION, new String[] { "OK" }, 0);
						// write auth token
						writeToken(UserMode.TASK, workerStr);

						taskInfoDialog.open();
						
					String ojsonStr = "";
					String jsonStr = "";
					try {
						// A failure here only prints a stack trace, leaving jsonStr empty for
						// getCaseType below.
						ojsonStr = ValidationUtil.getTaskCaseJson("http://api.taskserver.example/api/dev/plugin/getCaseList",
								ValidationUtil.isLogin().getToken());
						jsonStr = JsonDecoderUtil.selectCases(ojsonStr);
						logger.debug("new json test "+jsonStr);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					String caseType = JsonDecoderUtil.getCaseType(jsonStr);
					//建立文件夹
					String validWorkerStr = ValidationUtil.isLogin().getToken().trim();
					String number = EncryptionUtil.decryptDES(validWorkerStr);
					String[] dirs = number.split("_");
					String taskId = dirs[0];
					String workerId = dirs[1];
					String caseDir = Constants.DOWNLOAD_PATH+dirs[0]+"/"+dirs[1];
					FileUtil.createFolder(caseDir);
					//添加task项目的SBFL监控
					String monitorFileName = caseDir + "/monitor_" + number + ".txt";
					MonitorUtil.setMonitorFileName(monitorFileName);
					
					File file = new File(monitorFileName);
					
					//monitor file is not exists, create it
					if (!file.exists()) {
						file.createNewFile();
					}
					// Only Selenium cases skip the IDE activity listeners.
					if(!caseType.equals("Selenium")){
					addListeners(caseDir);}
					} else {
						if (taskTimeStatus == 0) {
							// Both the not-started and the ended messages go through asyncExec, so
							// they open after this call has queued them rather than inside it.
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog taskInfoDialog = new MessageDialog(window.getShell(), "Message", null,
											"本次任务是 " + taskName + " . 将在 " + taskBeginTime + " 开始，在 " + taskEndTime
													+ " 结束。请等待...",
											MessageDialog.INFORMATION, new String[] { "OK" }, 0);
									taskInfoDialog.open();
								}
							});
						} else {
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									MessageDialog taskInfoDialog = new MessageDialog(window.getShell(), "Message", null,
											"任务已结束", MessageDialog.INFORMATION, new String[] { "OK" }, 0);
									taskInfoDialog.open();
								}
							});
						}

					}
				}
			}
		}
		} catch (Exception e) {
			logger.debug("catch Exception " + e.getClass());
			// Exceptions with no message or with a connection refusal are shown as a network
			// error; others show their message as a login failure. Both cases are also logged to
			// the plugin log with ERROR severity.
			if (e.getMessage() == null || e.getMessage().indexOf("Connection refused") >= 0) {
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
				box.setMessage("网络异常");
				box.open();
			} else {
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
				box.setMessage("登录失败" + e.getMessage());
				box.open();
			}
			ILog log = Activator.getDefault().getLog();
			log.log(new Status(Status.ERROR, "Submit", e.getMessage()));
		}
	}
	//添加监控监听器
	private void addListeners(String projectPath) {
		DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(breakpointListener);
		page.addPartListener(editorListener);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(resourceListener, IResourceChangeEvent.POST_CHANGE);
		window.getSelectionService().addPostSelectionListener(selectionListener);

		//备份当前活动编辑器
		TimerUtil.backupActiveEditor(projectPath);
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
	
	//将登陆信息写入到本地文件中
	private void writeToken(UserMode mode, String workerStr) throws IOException {
		File file = new File(Constants.AUTH_FILE);
		FileUtil.createFolder(Constants.JALLELIA_ROOT_PATH);
		if (!file.exists()) {
			file.createNewFile();
		}
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		writer.append(new Integer(mode.ordinal()).toString());
		writer.append("\n");
		writer.append(workerStr);
		writer.flush();
		writer.close();
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void dispose() {
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(breakpointListener);
		page.removePartListener(editorListener);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
		window.getSelectionService().removePostSelectionListener(selectionListener);
	}

	@Override
	public void init(IWorkbenchWindow window) {
		this.window = window;
		this.page = window.getActivePage();

	}
	/**
	 * Queues the error dialog on the display thread with a final copy of the message.
	 */
	private void ClearError( final String errorMessage) {
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(window.getShell(), "Clear error", errorMessage);
			}
		});
	}
	/**
	 * Returns the system clipboard contents as a String, or null when the clipboard is empty or
	 * offers no string flavor.
	 */
	protected static String getClipboardText() throws Exception {
	      Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
	      Transferable clipT = clip.getContents(null);
	      if (clipT != null) {
	          if (clipT.isDataFlavorSupported(DataFlavor.stringFlavor)) {
	              return (String) clipT.getTransferData(DataFlavor.stringFlavor);
	          }
	      }
	      return null;
	  }
}
