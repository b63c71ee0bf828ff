/*
 * Builds a one-line textual diff between two files for the monitor log. Both files are read fully
 * into line lists, difflib computes the deltas, and the result is the revised path followed by
 * each delta's string form, with a tab after every piece.
 */
package net.jallelia.plugin.resources.sbfl.monitor;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class DiffUtil {
	private static List<String> fileToLines(String filename) throws IOException {
		List<String> lines = new LinkedList<String>();
		String line = "";
		BufferedReader in = new BufferedReader(new FileReader(filename));
		// readLine strips line terminators, so files that differ only in line endings produce no
		// deltas.
		while ((line = in.readLine()) != null) {
			lines.add(line);
		}
		in.close();
		return lines;
	}
	
	public static String diff(String originFile, String revisedFile) throws IOException{
	    List<String> original = fileToLines(originFile);
	    List<String> revised  = fileToLines(revisedFile);

	    StringBuffer result = new StringBuffer(); 
	    // The revised path comes first so each entry names the current file; identical files yield
	    // only the path and a tab.
	    result.append(revisedFile+'\t');
	    // Compute diff. Get the Patch object. Patch is the container for computed deltas.
	    Patch<String> patch = DiffUtils.diff(original, revised);

	    for (Delta delta: patch.getDeltas()) {
	        result.append(delta.toString()+'\t');
	    }
	    	    
	    return result.toString();
	}

}
