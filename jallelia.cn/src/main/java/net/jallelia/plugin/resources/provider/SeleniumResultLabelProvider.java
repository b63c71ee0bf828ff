/*
 * Supplies table cell text for JSON rows: column 0 shows the "proj" value and column 1 the "score"
 * number to two decimals. Column 2 is a status that reads "OK" unless the row has an "exitError"
 * key. There are no images, and the listener methods do nothing.
 */
package net.jallelia.plugin.resources.provider;

import java.text.DecimalFormat;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.json.JSONObject;

/**
 * The class provides label for testing result display
 */
public class SeleniumResultLabelProvider implements ITableLabelProvider {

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
		JSONObject eleJson = (JSONObject) element;
		switch (columnIndex) {
		case 0:
			return eleJson.getString("proj");
		case 1:
			// The score is read as a number and shown to two decimals, so 7 becomes "7.00".
			return new DecimalFormat("##0.00").format(eleJson.getDouble("score"));
		case 2:
			// Only the presence of the key decides the status: an "exitError" of "x" shows "Error:
			// x", and a row without the key shows "OK".
			return eleJson.has("exitError") ? "Error: " + eleJson.getString("exitError") : "OK";
		default:
			return null;
		}
	}

}
