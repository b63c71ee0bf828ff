/*
 * Supplies table cell text for JSON rows whose fields sit inside a nested "score" object. Columns
 * 0 to 4 show its "caseName", "totalTest", "initFail", "curFail" and "score" values. There are no
 * images, and the listener methods do nothing.
 */
package net.jallelia.plugin.resources.provider;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.json.JSONObject;

public class DebuggingResultLabelProvider implements ITableLabelProvider {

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
		// Each row must contain a "score" object, because org.json's getJSONObject throws
		// JSONException when it is missing.
		JSONObject eleJson = ((JSONObject) element).getJSONObject("score");
		switch (columnIndex) {
		case 0:
			return eleJson.getString("caseName");
		case 1:
			return eleJson.getString("totalTest");
		case 2:
			return eleJson.getString("initFail");
		case 3:
			return eleJson.getString("curFail");
		case 4:
			return eleJson.getString("score");
		default:
			// Column indexes above 4 get null.
			return null;
		}
	}

}
