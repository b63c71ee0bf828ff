/*
 * Turns a viewer input into its array of rows. A JSONArray is copied element by element, and a
 * non-empty List is converted directly. Any other input, including null or an empty list, yields
 * an empty array.
 */
package net.jallelia.plugin.resources.provider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.json.JSONArray;

public class ResultContentProvider implements IStructuredContentProvider {
	
	@Override
	public void dispose() {
		
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
	

	@Override
	public Object[] getElements(Object inputElements) {
		if (inputElements instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			JSONArray inputJson = (JSONArray) inputElements;
			// Elements are added as stored, so a JSONObject row stays a JSONObject for the label
			// providers.
			for (int i = 0; i < inputJson.length(); i++) {
				list.add(inputJson.get(i));
			}
			return list.toArray();
		} else if (inputElements instanceof List) {
			List<Object> list = new ArrayList<Object>();
			@SuppressWarnings("rawtypes")
			List inputList = (List) inputElements;
			// An empty list skips this return and reaches the shared empty array at the end.
			if (inputList != null && !inputList.isEmpty()) {
				return inputList.toArray();
			}
		}
		return new Object[0];
		
	}
	
}
