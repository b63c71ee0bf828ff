/*
 * Turns the Eclipse install location into a plain path and finds a plugin in its plugins folder by
 * file-name prefix. When several entries match, getPluginLocation keeps the one whose fifth
 * dot-separated name segment parses to the largest number. It returns null when nothing matches or
 * when the plugins folder is not a directory.
 */
package net.jallelia.plugin.util.plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jallelia.plugin.util.http.NetworkUtil;

import org.eclipse.core.runtime.Platform;

/**
 * 操作Eclipse安装目录与插件安装。
 *
 */
public class EclipseUtil {
	/**
	 * 获取Eclipse安装目录。
	 * @return
	 */
	public static String getEclipseInstallationLocation() {
		String fileUrl = Platform.getInstallLocation().getURL().toString();
		// The file: prefix is stripped differently per OS so that a Windows path starts at the
		// drive letter. For example, file:/C:/eclipse/ becomes C:/eclipse/, while
		// file:/opt/eclipse/ becomes /opt/eclipse/.
		if (NetworkUtil.getOSName().contains("windows")) {
			fileUrl = fileUrl.replace("file:/", "");
		} else {
			fileUrl = fileUrl.replace("file:", "");
		}
		return fileUrl;
	}

	/**
	 * 获得插件的位置。
	 * @param pluginId
	 * @return
	 */
	public static String getPluginLocation(String pluginId) {
		Platform.getBundle("jallelia.cn").getLocation();
		final String pluginPath = EclipseUtil.getEclipseInstallationLocation() + "/plugins/";
		final String dropinPath = EclipseUtil.getEclipseInstallationLocation() + "/dropins/";
		File pluginFolder = new File("/" + pluginPath);
		File dropinFolder = new File(dropinPath);
		if (pluginFolder.isDirectory()) {
			String[] jarFileNames = pluginFolder.list();
			List<String> plugins = new ArrayList<String>();
			int count = 0;
			for (String jarFileName : jarFileNames) {
				// startsWith accepts any name that begins with the id, so an id that is a prefix
				// of another plugin's id also collects that plugin.
				if (jarFileName.startsWith(pluginId)) {
					count ++;
					plugins.add(jarFileName);
				}
			}
			if (count == 0) return null;
			if (count == 1) return pluginPath + plugins.get(0);
			// 按文件名中第五段版本号选出最新的插件
			String latestName = plugins.get(0);
			// For a.b.c.d.7.jar and a.b.c.d.12.jar, index 4 holds 7 and 12, so 12 wins. A name
			// with fewer than five dot segments throws ArrayIndexOutOfBoundsException, and a
			// non-numeric segment throws NumberFormatException.
			String[] info = latestName.split("\\.");
			String latestVersion = info[4];
			for (int i = 1; i < plugins.size(); i++) {
				String curName = plugins.get(i);
				String[] cinfo = curName.split("\\.");
				String curVersion = cinfo[4];
				// The strict greater-than keeps the earlier entry on a tie, and that order comes
				// from File.list, which does not guarantee any ordering.
				if (Double.parseDouble(curVersion) > Double.parseDouble(latestVersion)) {
					latestName = curName;
					latestVersion = curVersion;
				}
			}
			return pluginPath + latestName;
		} else if (dropinFolder.isDirectory()) {
			// TODO 有待考虑
			return null;
		} else {
			return null;
		}
	}
	
	
	

}
