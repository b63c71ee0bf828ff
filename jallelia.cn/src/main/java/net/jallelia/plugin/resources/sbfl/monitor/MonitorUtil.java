/*
 * Appends tab-separated activity records to the file named by the static monitorFileName, which
 * must be set through setMonitorFileName before any write. Each record starts with a type and a
 * yyyy-MM-dd-HH-mm-ss timestamp. writeInfor then adds free text, while writeBreakpointInfor adds
 * the action plus the message, line number, Java element handle and type name from the breakpoint
 * marker. Each write creates the root folder, opens the file in append mode and closes it
 * afterwards.
 */
package net.jallelia.plugin.resources.sbfl.monitor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.util.file.FileUtil;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;

public class MonitorUtil {

	/**
	 * Shared by every listener; it is null until set, and a null name makes new File throw.
	 */
	private static String monitorFileName;

	public static String getMonitorFileName() {
		return monitorFileName;
	}

	public static void setMonitorFileName(String monitorFileName) {
		MonitorUtil.monitorFileName = monitorFileName;
	}

	/**
	 * Transform the breakpoint information to string, and append this string to
	 * the monitor file.
	 */
	public static void writeBreakpointInfor(IBreakpoint breakpoint, String text) {
		// The empty map lets the writes below proceed when reading attributes throws; each missing
		// value is then written as the text null.
		Map<String, Object> map = new HashMap<>();
		try {
			// A removed breakpoint's marker may already be deleted: its attributes are then written as null.
			map = breakpoint.getMarker().getAttributes();
		} catch (CoreException e1) {
			e1.printStackTrace();
		}

		// Creating the root folder first prevents a missing-parent failure, provided
		// monitorFileName lies inside it.
		FileUtil.createFolder(Constants.JALLELIA_ROOT_PATH);
		File logFile = new File(monitorFileName);
		try {
			// The true flag opens the file in append mode, so records accumulate across calls
			// rather than replacing earlier ones.
			FileWriter writer = new FileWriter(logFile, true);
			writer.append("Breakpoint" + "\t");
			writer.append(getTime() + "\t");
			writer.append(text + "\t");
			writer.append(map.get("message") + "\t");
			writer.append(map.get("lineNumber") + "\t");
			writer.append(map.get("org.eclipse.jdt.debug.ui.JAVA_ELEMENT_HANDLE_ID")
					+ "\t");
			writer.append(map.get("org.eclipse.jdt.debug.core.typeName") + "\t");
			writer.append(Constants.LINE_SEPARATOR);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static String getTime(){
		long timestamp  =  System.currentTimeMillis();  
		Date date = new Date(timestamp);
		// The timestamp has second resolution, so events in the same second are ordered only by
		// their position in the file.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		return format.format(date).toString();		
	}

	public static void writeInfor(String type, String infor) {
		FileUtil.createFolder(Constants.JALLELIA_ROOT_PATH);
		File logFile = new File(monitorFileName);
		try {
			FileWriter writer = new FileWriter(logFile, true);
			writer.append(type + "\t");
			// Unlike breakpoint records, no tab follows the text, so the line ends right after it.
			writer.append(getTime()+"\t"+infor);
			writer.append(Constants.LINE_SEPARATOR);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
