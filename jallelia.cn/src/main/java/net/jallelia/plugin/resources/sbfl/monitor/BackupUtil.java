/*
 * Keeps a sibling directory, named after a source directory with ".backup" appended, as a mirror
 * of it, and reports how the source differs from that mirror. incrementalBackup copies new files
 * and files whose modification time differs, recursing into subdirectories, and then removes
 * backup entries whose source file is gone. getChangedContents walks the source the same way and
 * returns an "Add" line for each file missing from the backup and a DiffUtil line for each file
 * whose timestamp differs. ResourceChangeListener reads the changes before it refreshes the
 * backup.
 */
package net.jallelia.plugin.resources.sbfl.monitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.util.file.FileUtil;
import net.jallelia.plugin.util.logger.LoggerFactory;
import net.jallelia.plugin.util.logger.JalleliaLogger;

public class BackupUtil {

	private static JalleliaLogger logger = LoggerFactory.getLogger();

	/**
	 * Copy files from a source directory to destination directory
	 */
	private static void copy(String sourceDirPath, String desDirPath)
			throws IOException {

		// listFiles returns null when the path is not a readable directory, so a missing source
		// copies nothing.
		File source = new File(sourceDirPath);
		File[] children = source.listFiles();
		if (children == null)
			return;

		if (children.length == 0)
			return;

		for (File f : children) {
			if (!f.isDirectory()) {// if file, copy
				File desFile = new File(desDirPath + Constants.SEPARATOR
						+ f.getName());
				// A file is copied again only when it is missing from the backup or when the two
				// modification times differ in either direction; content is never compared.
				if (!desFile.exists()) {
					FileUtil.copyAndRewriteFile(f.getAbsolutePath(),
							desFile.getAbsolutePath());
					logger.debug("Copy " + f.getAbsolutePath() + " to "
							+ desFile.getAbsolutePath());
				} else if (desFile.lastModified() != f.lastModified()) {
					FileUtil.copyAndRewriteFile(f.getAbsolutePath(),
							desFile.getAbsolutePath());
					logger.debug("Copy " + f.getAbsolutePath() + " to "
							+ desFile.getAbsolutePath());
				}

			} else {// if directory, copy recursively
				String chilDesDirName = desDirPath + Constants.SEPARATOR
						+ f.getName();
				File childDir = new File(chilDesDirName);
				// The target subdirectory is created before the recursive call so copied files
				// have a parent; if it already exists, mkdir just returns false.
				childDir.mkdir();
				copy(f.getAbsolutePath(), chilDesDirName);
			}
		}
	}

	private static void deleteRedundency(String sourceDirPath,
			String backupDirPath) {

		File backup = new File(backupDirPath);
		File[] backupChildren = backup.listFiles();
		if (backupChildren == null)
			return;

		for (File f : backupChildren) {
			// The source counterpart is found by replacing the backup path with the source path
			// inside the entry's absolute path.
			File origin = new File(f.getAbsolutePath().replace(backupDirPath,
					sourceDirPath));

			if (!origin.isDirectory()) {// if original file is gone, delete its backup

				if (!origin.exists()) {
					// The entry goes through FileUtil.cleanDir before File.delete, which can
					// remove a directory only when it is empty.
					FileUtil.cleanDir(f.getAbsolutePath());
					f.delete();
					logger.debug("Delete " + f.getAbsolutePath());
				}

			} else {// directory, recrusive delete
				// Deletion walks the backup side, so it finds files removed from the source, which
				// copy, walking only the source, never visits.
				deleteRedundency(origin.getAbsolutePath(), f.getAbsolutePath());
			}
		}
	}

	public static void incrementalBackup(String dirName) {

		String originalDirName = dirName;
		String backupDirName = originalDirName + ".backup";
		File des = new File(backupDirName);
		// mkdir creates only the last path element, so the parent of dirName must exist; an
		// existing backup directory is reused.
		des.mkdir();

		try {
			// copy sources to the destination file
			copy(originalDirName, backupDirName);

			deleteRedundency(originalDirName, backupDirName);

		} catch (IOException e) {
			// An IOException stops copying part way through, the pruning step is then skipped, and
			// the error is only printed.
			e.printStackTrace();
		}

	}

	public static ArrayList<String> getChangedContents(String sourceDirPath,
			String backupDirPath) {
		ArrayList<String> results = new ArrayList<String>();
		File backup = new File(backupDirPath);
		File source = new File(sourceDirPath);
		// A missing source yields null rather than an empty list, so callers must check for null.
		if (!source.exists())
			return null;

		File[] children = source.listFiles();
		for (File f : children) {
			if (!f.isDirectory()) {// if file, compare with its backup
				File desFile = new File(backupDirPath + Constants.SEPARATOR
						+ f.getName());
				if (!desFile.exists()) {
					results.add("Add " + f.getAbsolutePath());
				} else if (desFile.lastModified() != f.lastModified()) {
					try {
						// A file whose timestamp changed contributes its diff text; if reading it
						// fails, that file is left out of the results.
						results.add(DiffUtil.diff(desFile.getAbsolutePath(), f.getAbsolutePath()));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			} else {// if directory, recrusive

				String chilDesDirName = backupDirPath + Constants.SEPARATOR
						+ f.getName();
				File childDir = new File(chilDesDirName);
				// Creating the backup subdirectory here means the recursive call always has a
				// backup path, and because the source child exists, that call never returns null.
				childDir.mkdir();
				results.addAll(getChangedContents(f.getAbsolutePath(), chilDesDirName));

			}
		}
		return results;
	}

}
