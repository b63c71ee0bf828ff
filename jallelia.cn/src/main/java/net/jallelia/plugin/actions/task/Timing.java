/*
 * Shows how long the current task has left. It reads the stored auth token and logs in again with
 * it to get the task JSON. It then parses the task end time and shows the remaining hours, minutes
 * and seconds, or that the task has ended. The dialog is posted asynchronously to the display
 * thread.
 */
package net.jallelia.plugin.actions.task;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.jallelia.plugin.Activator;
import net.jallelia.plugin.common.AuthToken;
import net.jallelia.plugin.resources.sbfl.monitor.BreakpointListener;
import net.jallelia.plugin.resources.sbfl.monitor.EditorActivityListener;
import net.jallelia.plugin.resources.sbfl.monitor.ResourceChangeListener;
import net.jallelia.plugin.resources.sbfl.monitor.SelectionListener;
import net.jallelia.plugin.util.http.JsonDecoderUtil;
import net.jallelia.plugin.util.http.NetworkUtil;
import net.jallelia.plugin.util.http.ValidationUtil;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;

import org.eclipse.core.resources.ResourcesPlugin;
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

public class Timing implements IWorkbenchWindowActionDelegate {
	private JalleliaLogger logger = LoggerFactory.getLogger();

	private IWorkbenchWindow window;
	private IWorkbenchPage page;
	private static BreakpointListener breakpointListener = new BreakpointListener();
	private static EditorActivityListener editorListener = new EditorActivityListener();
	private static ResourceChangeListener resourceListener = new ResourceChangeListener();
	private static SelectionListener selectionListener = new SelectionListener();
	static String errorMessage = "";

	@Override
	public void run(IAction action) {
		try {
			// 检查是否已经登录
			AuthToken auth = ValidationUtil.isLogin();
			// With no stored session, auth is null, so this call throws and control goes to the
			// catch block.
			final String workerStr = auth.getToken();
			NetworkUtil.getMACAddress();
			String jsonResponse = "";
			// 认证登录信息并获取json
			jsonResponse = ValidationUtil.validateLogin("http://api.taskserver.example/api/dev/plugin/login", workerStr);
			boolean loginFlag = JsonDecoderUtil.getLoginSuccess(jsonResponse);		
			if (loginFlag && jsonResponse != null) {
					String taskEndTime = JsonDecoderUtil.getTaskEndTime(jsonResponse);
					// The end time must match yyyy-MM-dd HH:mm:ss.S in the default time zone; any
					// other text makes parse throw into the catch.
					Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse(taskEndTime);
					long end=time.getTime();
					Calendar now=Calendar.getInstance();
					long nowMillis=now.getTimeInMillis();
					long endMillis=end;
					// The remaining milliseconds are split by integer division, e.g. 3,723,000 ms
					// gives 1 hour, then 123,000 ms left for 2 minutes, then 3,000 ms for 3
					// seconds. Once the end has passed, the values are negative, but the dialog
					// then shows the ended message instead.
					long remainMillis=endMillis-nowMillis;
					long hours=remainMillis/(60*60*1000);
					long afterHours=remainMillis-hours*60*60*1000;
					long mins=afterHours/(60*1000);
					long afterMins=afterHours-mins*60*1000;
					long secs=afterMins/(1000);
					String restTime=hours+" 小时 "+mins+" 分钟 "+secs+" 秒";
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
									MessageDialog taskInfoDialog = new MessageDialog(window.getShell(), "Timing", null,
											remainMillis > 0 ? "剩余时间为："+restTime+" , 请尽快提交." : "任务已结束",
											MessageDialog.INFORMATION, new String[] { "OK" }, 0);
									taskInfoDialog.open();
								}
							});
						}
		} catch (Exception e) {
			logger.debug("catch Exception " + e.getClass());
			// The login prompt appears only for exceptions with a null message or a connection
			// refusal; all others are only logged, at ERROR severity.
			if (e.getMessage() == null || e.getMessage().indexOf("Connection refused") >= 0) {
				MessageBox box = new MessageBox(window.getShell(), SWT.ICON_ERROR);
				box.setMessage("请登录");
				box.open();
			}
			ILog log = Activator.getDefault().getLog();
			log.log(new Status(Status.ERROR, "Submit", e.getMessage()));
		}
	}
	@Override
	public void selectionChanged(IAction action, ISelection selection) {

	}

	@Override
	public void dispose() {
		// Removes Timing's own static listener objects, which are separate from the ones held by
		// LoginAction.
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(breakpointListener);
		page.removePartListener(editorListener);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(resourceListener);
		window.getSelectionService().removePostSelectionListener(selectionListener);
	}

	@Override
	public void init(IWorkbenchWindow window) {
		// Stores the window and its active page; dispose uses both.
		this.window = window;
		this.page = window.getActivePage();
	}

}
