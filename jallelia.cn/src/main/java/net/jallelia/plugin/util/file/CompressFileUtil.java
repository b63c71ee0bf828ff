/*
 * Writes a file or a folder tree into a zip, creating the zip's parent folder first and closing
 * the stream even on failure.
 */
package net.jallelia.plugin.util.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 压缩文件或文件夹
 */
public class CompressFileUtil {

	/**
	 * 将文件或文件夹压缩为 zipPath，文件夹中的条目以其相对路径命名
	 */
	public static void zip(String source, String zipPath) throws IOException {
		File sourceFile = new File(source);
		File zipFile = new File(zipPath);
		FileUtil.createFolder(zipFile.getParent());
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			if (sourceFile.isDirectory()) {
				// Entries start with an empty prefix, so the source folder's own name is part of
				// no path.
				addFolder(out, sourceFile, "", zipFile);
			} else {
				addFile(out, sourceFile, sourceFile.getName());
			}
		} finally {
			out.close();
		}
	}

	private static void addFolder(ZipOutputStream out, File folder, String prefix, File zipFile) throws IOException {
		File[] children = folder.listFiles();
		// listFiles gives null for an unreadable folder, which is then skipped silently.
		if (children == null) {
			return;
		}
		for (File f : children) {
			// Skips the zip being written when it lies inside the source folder, so the archive
			// never contains itself.
			if (f.getAbsoluteFile().equals(zipFile.getAbsoluteFile())) {
				continue;
			}
			if (f.isDirectory()) {
				// An explicit entry ending in '/' keeps empty folders in the archive.
				out.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				out.closeEntry();
				addFolder(out, f, prefix + f.getName() + "/", zipFile);
			} else {
				addFile(out, f, prefix + f.getName());
			}
		}
	}

	private static void addFile(ZipOutputStream out, File file, String entryName) throws IOException {
		out.putNextEntry(new ZipEntry(entryName));
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}
}
