/*
 * Starts a timer that runs a backup of the open documents to the given path on the SWT UI thread,
 * once at once and then every 60,000 ms. Any non-null result is logged under "FileState" with a
 * "Timer" tag.
 */
package net.jallelia.plugin.util.timer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.jallelia.plugin.resources.sbfl.monitor.MonitorUtil;
import net.jallelia.plugin.util.plugin.DocumentUtil;

import org.eclipse.swt.widgets.Display;

public class TimerUtil {
	
	public static void backupActiveEditor(final String path) {
		// Each call starts another Timer thread, so repeated calls run parallel backup schedules.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// 编辑器只能在 UI 线程中读取
				Display.getDefault().syncExec(() -> {
				try {				
					String result = DocumentUtil.backupCurrentDocuments(path);
					if (result != null) {
						MonitorUtil.writeInfor("FileState", result + "\t" + "Timer");
					}
				} catch (IOException e) {
					// A failed backup only prints its trace; the timer keeps firing.
					e.printStackTrace();
				}
				});
			}
		}, 0, 1 * 60 * 1000);
	}
	
	
}
