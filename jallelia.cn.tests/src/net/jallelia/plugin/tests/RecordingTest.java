/*
 * Tests that once a worker has logged in, edits to a workspace project are recorded in the case
 * folder's monitor file, and that this file is uploaded as Run does it. The test builds a project
 * inside the case folder and logs in through LoginAction while a robot answers the dialogs. It
 * then opens an editor, moves the caret, adds and deletes a line breakpoint and changes the file
 * twice, pumping the UI between steps so the listeners get their turn. Finally it checks the
 * monitor file's lines, the source backup and the backup folder, then uploads that folder and
 * reads the zip the server replacement stored.
 */
package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import net.jallelia.plugin.actions.task.LoginAction;
import net.jallelia.plugin.util.file.FileUtil;
import net.jallelia.plugin.util.http.HttpUtil;
import net.jallelia.plugin.util.http.JsonDecoderUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Activity recording after login, and its upload as Run does it. */
public class RecordingTest {

	/**
	 * Runs after the test so the Rec project and the auth file don't reach the next test; the
	 * project's files stay on disk.
	 */
	@AfterEach
	public void reset() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void activityIsRecordedInTheMonitorFileAndUploaded() throws Exception {
		// deliver puts the task's case files in the case folder and returns the login code, which
		// the robot types at the login prompt below.
		String code = TestSupport.deliver("1", "1");
		File caseDir = TestSupport.caseDir("1", "1");
		IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription("Rec");
		// Placing the project in the case folder is why its files, and the src.backup checked
		// below, show up under caseDir/Rec.
		description.setLocation(new Path(new File(caseDir, "Rec").getAbsolutePath()));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Rec");
		project.create(description, null);
		project.open(null);
		project.getFolder("src").create(true, true, null);
		IFile file = project.getFile("src/A.java");
		file.create(new ByteArrayInputStream("class A {\n\tint a = 1;\n}\n".getBytes()), true, null);

		// The robot answers "No" to the dialog with that text, then types the code; no job name is
		// passed, so run only pumps the UI for a second afterwards.
		TestSupport.run(new DialogRobot().press("是否需要清空工作空间", "No").type(code), new LoginAction(), null);
		ITextEditor editor = (ITextEditor) IDE.openEditor(TestSupport.window().getActivePage(), file,
				"org.eclipse.ui.DefaultTextEditor", true);
		// Offset 12 falls inside "int" on the second line ("class A {" is 9 characters, then
		// newline and tab), so the logged caret line must be 2.
		editor.selectAndReveal(12, 0);
		TestSupport.processEvents(1500);
		IBreakpoint breakpoint = JDIDebugModel.createLineBreakpoint(file, "A", 2, -1, -1, 0, true, null);
		// There are two successive edits, and the log must end up holding the final content "int a
		// = 3;".
		file.setContents(new ByteArrayInputStream("class A {\n\tint a = 2;\n}\n".getBytes()), true, true, null);
		file.setContents(new ByteArrayInputStream("class A {\n\tint a = 3;\n}\n".getBytes()), true, true, null);
		TestSupport.processEvents(1000);
		breakpoint.getMarker().delete(); // as when its line or file is deleted
		TestSupport.processEvents(2000);
		// With false, the editors close without a prompt to save.
		TestSupport.window().getActivePage().closeAllEditors(false);

		File monitor = new File(caseDir, "monitor_1_1.txt");
		String log = Files.readString(monitor.toPath());
		assertTrue(log.contains("\tA.java\topened"), log);
		assertTrue(log.contains("\tA.java\tactivated"), log);
		assertTrue(log.contains("CaretPosition\t") && log.contains("\tA.java\t2"), log);
		assertTrue(log.contains("Breakpoint\t") && log.contains("\tadd\t") && log.contains("\t2\t")
				&& log.contains("\tremove\t"), log);
		assertTrue(log.contains("FileChange\t") && log.contains("int a = 3;"), log);
		assertTrue(log.contains("Timer"), log);
		assertTrue(new File(caseDir, "Rec/src.backup/A.java").exists());
		assertTrue(new File(caseDir, "backup").isDirectory());

		// At Run, SubmitAction copies the monitor file into backup/ and uploads that folder
		String stuPath = caseDir.getAbsolutePath() + "/";
		FileUtil.copyAndRewriteFile(monitor.getAbsolutePath(), stuPath + "backup/monitor_1_1.txt");
		// The replacement stores each upload under records/ as a zip; exactly one must arrive, and
		// it must hold the copied monitor file.
		int status = HttpUtil.submitRecords("1", "1", stuPath, "Rec", "backup");
		assertTrue(JsonDecoderUtil.getFlag(status, "upload_success"));
		List<String> uploads = TestSupport.uploads("records");
		assertEquals(1, uploads.size());
		try (ZipFile zip = new ZipFile(TestSupport.store().resolve("records").resolve(uploads.get(0)).toFile())) {
			String uploaded = new String(zip.getInputStream(zip.getEntry("monitor_1_1.txt")).readAllBytes(),
					StandardCharsets.UTF_8);
			assertTrue(uploaded.contains("FileChange"), uploaded);
		}
	}
}
