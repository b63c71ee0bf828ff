/*
 * Tests the Timing and Logout actions with and without a login. The timing test computes the time
 * left to a fixed end point before the action runs, then parses the hours, minutes and seconds the
 * dialog shows. The logout tests check the success text, the deleted auth file and an empty
 * workspace. Before login, both actions show only the login prompt.
 */
package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jallelia.plugin.actions.task.LogoutAction;
import net.jallelia.plugin.actions.task.Timing;
import net.jallelia.plugin.common.Constants;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Timing and Logout from the JalleLia menu, before and after login. */
public class SessionTest {

	@BeforeEach
	@AfterEach
	public void reset() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void timingShowsTheRunningTasksRemainingTime() throws Exception {
		TestSupport.loginAs("1", "1");
		// before is taken ahead of the action, so the time shown can only be the same or smaller,
		// and it drops the sub-second part.
		long before = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").parse("2099-12-31 23:59:59.0").getTime()
				- System.currentTimeMillis();
		String shown = TestSupport.run(new DialogRobot(), new Timing(), null).all();
		Matcher m = Pattern.compile("剩余时间为：(\\d+) 小时 (\\d+) 分钟 (\\d+) 秒 , 请尽快提交.").matcher(shown);
		assertTrue(m.find(), shown);
		// For example, 1 h 2 min 3 s gives ((1×60+2)×60+3)×1000 = 3,723,000 ms.
		long shownMillis = ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
				+ Long.parseLong(m.group(3))) * 1000;
		// The shown time may trail the computed one by up to a minute, but it may never exceed it.
		assertTrue(before - shownMillis >= 0 && before - shownMillis < 60000, shown);
	}

	@Test
	public void timingBeforeLoginAsksToLogIn() {
		assertEquals("请登录", TestSupport.run(new DialogRobot(), new Timing(), null).all());
	}

	@Test
	public void logoutClearsWorkspaceAndToken() throws Exception {
		TestSupport.loginAs("2", "1");
		// This project gives logout something to remove, so the empty-workspace check means
		// something.
		ResourcesPlugin.getWorkspace().getRoot().getProject("Scratch").create(null);
		assertEquals("注销成功", TestSupport.run(new DialogRobot(), new LogoutAction(), null).all());
		assertFalse(new File(Constants.AUTH_FILE).exists());
		assertEquals(0, ResourcesPlugin.getWorkspace().getRoot().getProjects().length);
	}

	@Test
	public void logoutBeforeLoginAsksToLogIn() {
		assertEquals("请登录", TestSupport.run(new DialogRobot(), new LogoutAction(), null).all());
	}
}
