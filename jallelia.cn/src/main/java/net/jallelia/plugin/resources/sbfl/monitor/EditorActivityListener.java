/*
 * Logs workbench part lifecycle events to the monitor file through MonitorUtil.writeInfor as
 * "Part" records holding the part title and the event name, separated by a tab.
 */
package net.jallelia.plugin.resources.sbfl.monitor;

import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Tracing the changing of part, if it is activated, closed, etc.
 * 
 */
public class EditorActivityListener implements IPartListener {

	@Override
	public void partActivated(IWorkbenchPart part) {

		// Entries carry only the title, so two parts with the same title produce records that
		// cannot be told apart.
		MonitorUtil.writeInfor("Part", part.getTitle() + "\t" + "activated");

	}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {

		MonitorUtil
				.writeInfor("Part", part.getTitle() + "\t" + "broughtToTop");

	}

	@Override
	public void partClosed(IWorkbenchPart part) {

		MonitorUtil.writeInfor("Part", part.getTitle() + "\t" + "closed");

	}

	@Override
	public void partDeactivated(IWorkbenchPart part) {

		MonitorUtil.writeInfor("Part", part.getTitle() + "\t" + "deactivated");

	}

	@Override
	public void partOpened(IWorkbenchPart part) {

		MonitorUtil.writeInfor("Part", part.getTitle() + "\t" + "opened");

	}

}
