/*
 * Logs the caret line of text selections as CaretPosition records holding the part title and a
 * line number; other kinds of selection are ignored.
 */
package net.jallelia.plugin.resources.sbfl.monitor;

import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;

import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class SelectionListener implements ISelectionListener {

	private JalleliaLogger logger = LoggerFactory.getLogger();

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		String fileName = part.getTitle();

		if (selection instanceof ITextSelection) {
			ITextSelection textSelectionEvent = (ITextSelection) selection;
			// getStartLine is zero-based, so one is added; a caret on the first line logs 1.
			int line = textSelectionEvent.getStartLine() + 1;

			MonitorUtil.writeInfor("CaretPosition", fileName + "\t" + line);
		}

	}

}
