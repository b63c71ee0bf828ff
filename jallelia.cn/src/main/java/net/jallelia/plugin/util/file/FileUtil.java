/*
 * Small helpers over File and Files: each write or copy first creates the target's parent folders,
 * and copies replace existing targets.
 */
package net.jallelia.plugin.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 文件与文件夹操作
 */
public class FileUtil {

	public static void createFolder(String path) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	/**
	 * 删除文件夹中的内容，保留文件夹本身
	 */
	public static void cleanDir(String path) {
		File[] children = new File(path).listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				// Depth-first: a subfolder is emptied before its delete, since File.delete cannot
				// remove a non-empty folder.
				cleanDir(f.getAbsolutePath());
			}
			f.delete();
		}
	}

	/**
	 * 复制并覆盖目标文件，目标文件保留源文件的修改时间
	 */
	public static void copyAndRewriteFile(String source, String target) throws IOException {
		File targetFile = new File(target);
		createFolder(targetFile.getParent());
		Files.copy(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Set after the copy, so the target carries the source's timestamp rather than the copy
		// time.
		targetFile.setLastModified(new File(source).lastModified());
	}

	public static void copyFile(String source, String target) throws IOException {
		File targetFile = new File(target);
		createFolder(targetFile.getParent());
		Files.copy(new File(source).toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void writeContentToFile(String path, String content) throws IOException {
		File file = new File(path);
		createFolder(file.getParent());
		// Overwrites any existing file, encoding the content as UTF-8.
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}
}
