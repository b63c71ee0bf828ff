/*
 * Supplies table cell text for JSON rows of coverage results. Column 0 is "caseName", and column 8
 * is "final_score". Columns 1 to 7 read the coverage keys in this order: statement, branch,
 * condition, prime path, all-use, all-def and all-def-use. Each value is read with getString, with
 * no images or listeners involved.
 */
package net.jallelia.plugin.resources.provider;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.json.JSONObject;

public class TestingResultLabelProvider implements ITableLabelProvider {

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
			return eleJson.getString("caseName");
		case 1:
			return eleJson.getString("statement_coverage");
		case 2:
			return eleJson.getString("branch_coverage");
		case 3:
			return eleJson.getString("condition_coverage");
		case 4:
			return eleJson.getString("prime_path_coverage");
		case 5:
			return eleJson.getString("all_use_coverage");
		case 6:
			return eleJson.getString("all_def_coverage");
		case 7:
			return eleJson.getString("all_def_use_coverage");
		case 8:
			return eleJson.getString("final_score");
		// Any index past 8 returns null, and a row missing one of the keys makes getString throw
		// JSONException.
		default:
			return null;
		}
	}

}
