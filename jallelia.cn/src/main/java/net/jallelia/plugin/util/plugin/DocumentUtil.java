/*
 * Writes the text of open text editors into a timestamped backup folder under a root path and
 * returns the folder's name. backupCurrentDocuments uses the editors of the active window's active
 * page. If there is no active window or page, it uses the single open window, and it returns null
 * when there are several. backupActiveDocument only prints details of each workbench window to
 * standard output and returns null.
 */
package net.jallelia.plugin.util.plugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * 处理文档。
 *
 */
public class DocumentUtil {

	/**
	 * 备份文档。
	 * @return 文件夹名
	 * @throws IOException 
	 */
	public static String backupCurrentDocuments(String rootPath) throws IOException {
		IEditorReference[] editorReferences;
		// Both the active window and its active page are checked because either call can return
		// null.
		if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null &&
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage() != null) {
			editorReferences = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage().getEditorReferences();
		} else {
			// FIXME does it means that if there is only one Workbench, we can process it?
			if (PlatformUI.getWorkbench().getWorkbenchWindowCount() == 1) {
				editorReferences = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().getEditorReferences();
			} else {
				return null;
			}
			
		}
		// The millisecond timestamp names the backup folder and is also the return value. Two
		// calls in the same millisecond share a folder and overwrite same-named files. For
		// example, rootPath /data with timestamp 12345 gives /data/backup/12345/.
		String currentTimeStr = String.valueOf(System.currentTimeMillis());
		String pathName = rootPath + "/backup/" + currentTimeStr + "/";
		File rootDir = new File(pathName);
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}
		for (IEditorReference ref : editorReferences) {
			// getEditor(true) restores editors that were not yet instantiated, so tabs that have
			// never been shown are backed up too.
			IEditorPart editorPart = ref.getEditor(true);
			if (editorPart instanceof ITextEditor) {
				ITextEditor textEditor = (ITextEditor) editorPart;
				IDocument doc = textEditor.getDocumentProvider().getDocument(textEditor.getEditorInput());
				String fileName = textEditor.getTitleToolTip();
				// A slash in the tooltip would be read as a subfolder, so each one becomes '#'.
				// For example, /proj/src/A.java is written as #proj#src#A.java.
				fileName = fileName.replace('/', '#');
				// The document provider's document holds the editor's current text, including
				// unsaved changes.
				String content = doc.get();
				File file = new File(pathName + fileName);
				// Try-with-resources closes the writer even when write fails. An IOException stops
				// the loop and propagates, and files already written stay in place.
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
					bw.write(content);
					bw.flush();
				}
			}
		}
		return currentTimeStr;
	}

	public static String backupActiveDocument(String rootPath) throws IOException {
		System.out.println("Active workbench? " + PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		int num = PlatformUI.getWorkbench().getWorkbenchWindowCount();
		System.out.println("NUMBER " + num);
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			System.out.println();
			System.out.println(window.getClass());
			System.out.println("\t" + window.getActivePage().getActiveEditor());
			if (window.getActivePage().getActiveEditor() != null) {
				System.out.println("\t" + window.getActivePage().getActiveEditor().getTitle());
			}
			System.out.println("\t" + window.getPages().length);
		}
		return null;
	}


}
