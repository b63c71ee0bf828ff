/*
 * Supplies table cell text for rows that are ScoreResult objects. Column 0 shows the project name,
 * column 1 the score to two decimals, and column 2 the time with an " ms" suffix. There are no
 * images, and the listener methods do nothing.
 */
package net.jallelia.plugin.resources.provider;

import java.text.DecimalFormat;

import net.jallelia.plugin.resources.objectStructure.ScoreResult;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;

public class AppiumResultLabelProvider implements ITableLabelProvider {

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
		ScoreResult eleJson = (ScoreResult) element;
		// Each call also prints the row to standard output.
		System.out.println(eleJson.toString());
		switch (columnIndex) {
		case 0:
			return eleJson.getProjectName();
		case 1:
			// The pattern "##0.00" shows at least one integer digit and exactly two decimals, so
			// 3.14159 becomes "3.14" and 0.5 becomes "0.50".
			return new DecimalFormat("##0.00").format(eleJson.getScore());
		case 2:
			return eleJson.getTime() + " ms";
		default:
			// Any other column index yields null.
			return null;
		}
	}

}
