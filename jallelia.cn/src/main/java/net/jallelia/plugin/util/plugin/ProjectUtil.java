/*
 * Zips task output into a results folder under Constants.DOWNLOAD_PATH, with the subpath taken
 * from a DES-decrypted worker string. Each archive is named result plus the current milliseconds.
 * recordTaskResult zips the whole project path into a folder named after the queue.
 * recordAppiumTaskResult zips only the project's src/com/jallelia/Main.java into a folder named
 * after the project.
 */
package net.jallelia.plugin.util.plugin;

import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.util.encryption.EncryptionUtil;
import net.jallelia.plugin.util.file.CompressFileUtil;
import net.jallelia.plugin.util.file.FileUtil;

import org.eclipse.core.resources.IProject;

/**
 * 管理项目。
 * 
 */
public class ProjectUtil
{
	/**
	 * 将运行结果存储（压缩再存储）。
	 * @param workerStr
	 * @param que
	 * @param projectPath
	 * @throws Exception
	 */
	public static void recordTaskResult(String workerStr, String que, String projectPath) throws Exception {
		String number = EncryptionUtil.decryptDES(workerStr);
		// The decrypted string must contain an underscore. For example, w1_t2 with que q gives
		// DOWNLOAD_PATH + w1/t2/results/q/, and a string without an underscore throws
		// ArrayIndexOutOfBoundsException.
		String[] workerStrParts = number.split("_");
		String resultPath = Constants.DOWNLOAD_PATH + workerStrParts[0] + "/" + workerStrParts[1] + "/" + "results" + "/" + que + "/";
		FileUtil.createFolder(resultPath);
		CompressFileUtil.zip(projectPath, resultPath + "result" + System.currentTimeMillis() + ".zip");
	}
	
	public static void recordAppiumTaskResult(String workerStr, IProject proj, String projectPath) throws Exception {
		String dir = EncryptionUtil.decryptDES(workerStr);
		// Here the decrypted string is used whole as the directory, with no underscore split.
		String resultPath = Constants.DOWNLOAD_PATH + dir + '/' + "results" + '/' + proj.getName() + '/';
		FileUtil.createFolder(resultPath);
		String targetFilePath = projectPath + '/' + "src" + '/' + "com" + '/' + "jallelia" + '/' + "Main.java";
		CompressFileUtil.zip(targetFilePath, resultPath + "result" + System.currentTimeMillis() + ".zip");
	}
	
	
}
