/*
 * Runs LoginAction with a DialogRobot, then checks the texts the robot recorded and the auth file.
 * Codes come from TestSupport.deliver for a task and worker. A good code writes the auth file and
 * a monitor file in the case folder. A bad code, an ended task or an unreachable server leave no
 * auth file.
 */
package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import net.jallelia.plugin.actions.task.LoginAction;
import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.resources.sbfl.monitor.MonitorUtil;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Login as a user runs it from the JalleLia menu, against the task server replacement. */
public class LoginTest {

	@BeforeEach
	@AfterEach
	public void reset() throws Exception {
		TestSupport.reset();
	}

	/** Runs Login, keeping the workspace and typing the code; returns what the dialogs showed. */
	private static String login(String code) {
		// The robot answers No when asked whether to clear the workspace, and types the code into
		// every Text field.
		return TestSupport.run(new DialogRobot().press("是否需要清空工作空间", "No").type(code), new LoginAction(), null)
				.all();
	}

	@Test
	public void goodCodeOfRunningTaskLogsIn() throws Exception {
		String code = TestSupport.deliver("1", "2");
		String shown = login(code);
		assertTrue(shown.contains("登录成功，本次任务为：Junit Testing sample"), shown);
		// The auth file holds "0", a newline, then the code.
		assertEquals("0\n" + code, Files.readString(new File(Constants.AUTH_FILE).toPath()));
		File monitor = new File(TestSupport.caseDir("1", "2"), "monitor_1_2.txt");
		assertTrue(monitor.exists());
		// MonitorUtil must point at the monitor file just created.
		assertEquals(monitor.getPath(), new File(MonitorUtil.getMonitorFileName()).getPath());
	}

	@Test
	public void badCodeShowsTheServersError() throws Exception {
		String shown = login("0123456789ABCDEF");
		assertTrue(shown.contains("登录失败登录码无效!"), shown);
		assertFalse(new File(Constants.AUTH_FILE).exists());
	}

	@Test
	public void endedTaskShowsItsMessage() throws Exception {
		String shown = login(TestSupport.deliver("8", "1"));
		assertTrue(shown.contains("任务已结束"), shown);
		assertFalse(new File(Constants.AUTH_FILE).exists());
	}

	@Test
	public void serverDownShowsNetworkError() throws Exception {
		// http.proxyPort is pointed at a port that was just opened and then closed, so the
		// connection fails; finally puts the old value back.
		String port = System.getProperty("http.proxyPort");
		String shown;
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
			closed.close();
			shown = TestSupport.run(new DialogRobot(), new LoginAction(), null).all();
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// The recorded text must be exactly the network-error message, with no other dialog shown.
		assertEquals("网络异常", shown);
		assertFalse(new File(Constants.AUTH_FILE).exists());
	}
}
