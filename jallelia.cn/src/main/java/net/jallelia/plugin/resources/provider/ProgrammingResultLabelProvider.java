package net.jallelia.plugin.resources.provider;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.json.JSONArray;

/**
 * Each row is a JSONArray, one cell a column: Project, Class, Method, Result ("1" or "0"), Message;
 * C++ rows: Project, Testcase, Result, Message.
 */
public class ProgrammingResultLabelProvider implements ITableLabelProvider {

	@Override
	public void addListener(ILabelProviderListener listener) {

	}

	@Override
	public void dispose() {

	}

	@Override
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {

	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		// optString with a null default gives null past the end of a row, so shorter C++ rows
		// leave the last column empty. Non-string cells are turned into text.
		return ((JSONArray) element).optString(columnIndex, null);
	}

}
