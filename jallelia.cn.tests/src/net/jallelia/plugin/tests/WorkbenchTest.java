/*
 * Tests what the plug-in adds to the running workbench and what its start-up hook does. It checks
 * the start-up reset of the auth and tutor files, and the four actions declared by the jallelia.cn
 * bundle with their order in the JalleLia menu. It also checks the result view's prompt label, the
 * C++ and Python result tables, and that every annotation type the plug-in uses has a complete
 * editor preference. Some tests read private ResultView fields by reflection, so renaming those
 * fields breaks them.
 */
package net.jallelia.plugin.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.jallelia.plugin.common.AnnotationType;
import net.jallelia.plugin.common.Constants;
import net.jallelia.plugin.startup.TokenHandler;
import net.jallelia.plugin.util.file.FileUtil;
import net.jallelia.plugin.util.openclover.OpencloverRunUtil;
import net.jallelia.plugin.views.ResultView;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.texteditor.AnnotationPreference;
import org.eclipse.ui.texteditor.MarkerAnnotationPreferences;
import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** The start-up reset and the plug-in's contributions in the running workbench. */
public class WorkbenchTest {

	@Test
	public void startupDeletesAuthFileAndResetsTutorFlag() throws Exception {
		// the workbench ran TokenHandler at start-up through org.eclipse.ui.startup
		File tutor = new File(Constants.TUTOR_FILE);
		// The start-up hook may not have written the tutor file yet, so the test polls for up to
		// about ten seconds (100 × 100 ms) before asserting.
		for (int i = 0; i < 100 && !tutor.exists(); i++) {
			TestSupport.processEvents(100);
		}
		assertEquals("0", Files.readString(tutor.toPath()));
		// This sets up a logged-in state and a raised tutor flag, then calls earlyStartup directly
		// to see both reset.
		FileUtil.writeContentToFile(Constants.AUTH_FILE, "0\nTOKEN");
		FileUtil.writeContentToFile(Constants.TUTOR_FILE, "1");
		new TokenHandler().earlyStartup();
		assertFalse(new File(Constants.AUTH_FILE).exists());
		assertEquals("0", Files.readString(new File(Constants.TUTOR_FILE).toPath()));
	}

	@Test
	public void menuHasTheFourActions() throws Exception {
		List<String> classes = new ArrayList<>();
		for (IConfigurationElement e : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.actionSets")) {
			// Only this bundle's actions count. Their labels are collected in declaration order,
			// which is the reverse of the menu order asserted further down.
			if (e.getDeclaringExtension().getContributor().getName().equals("jallelia.cn")) {
				for (IConfigurationElement action : e.getChildren("action")) {
					// createExecutableExtension instantiates each action class, so a class that
					// cannot be loaded fails here.
					assertTrue(action.createExecutableExtension("class") instanceof IWorkbenchWindowActionDelegate);
					classes.add(action.getAttribute("label"));
				}
			}
		}
		assertEquals(List.of("Logout", "Timing", "Run", "Login"), classes);

		Menu menu = null;
		for (MenuItem item : TestSupport.window().getShell().getMenuBar().getItems()) {
			// "&" mnemonic markers are stripped before the menu title is compared.
			if (item.getText().replace("&", "").equals("JalleLia")) {
				menu = item.getMenu();
			}
		}
		assertNotNull(menu, "JalleLia in the menu bar");
		// Sending SWT.Show lets the menu's show listeners fill in the contributed items before
		// they are read.
		menu.notifyListeners(SWT.Show, new Event());
		List<String> items = new ArrayList<>();
		for (MenuItem item : menu.getItems()) {
			// Separators have empty text and are skipped.
			if (!item.getText().isEmpty()) {
				items.add(item.getText());
			}
		}
		assertEquals(List.of("Login", "Run", "Timing", "Logout"), items);
	}

	@Test
	public void resultViewOpensOnItsPrompt() throws Exception {
		// Hiding the view first makes showView create a fresh view showing its prompt instead of
		// earlier results.
		TestSupport.hideResultView();
		IViewPart view = TestSupport.window().getActivePage().showView("net.jallelia.plugin.views.resultview");
		assertTrue(view instanceof ResultView);
		TestSupport.processEvents(200);
		List<String> labels = new ArrayList<>();
		for (Label label : TestSupport.controls(TestSupport.window().getShell(), Label.class)) {
			labels.add(label.getText());
		}
		// The expected text keeps the label's double spaces exactly.
		assertTrue(labels.contains("Please  use  \"JalleLia  ->  Run\"  to  run  the  program  and  get  the  result.  "),
				labels.toString());
	}

	@Test
	public void cppAndPythonResultsFillEveryColumn() throws Exception {
		ResultView view = (ResultView) TestSupport.window().getActivePage().showView("net.jallelia.plugin.views.resultview");
		view.switchToCppView(new JSONArray("[[\"Tree\", \"insert\", \"1\", \"ok\"]]"));
		view.switchToPythonView(new JSONArray("[[\"Tree\", \"TreeTest\", \"insert\", \"0\", \"expected 2\"]]"));
		List<String> rows = new ArrayList<>();
		for (String name : List.of("tableCpp", "tablePython")) {
			Field field = ResultView.class.getDeclaredField(name);
			field.setAccessible(true);
			Table table = (Table) field.get(view);
			TableItem item = table.getItem(0);
			List<String> cells = new ArrayList<>();
			// Reading every column proves that the row fills each one, not only the first.
			for (int i = 0; i < table.getColumnCount(); i++) {
				cells.add(item.getText(i));
			}
			rows.add(String.join(" ", cells));
		}
		assertEquals(List.of("Tree insert 1 ok", "Tree TreeTest insert 0 expected 2"), rows);
	}

	@Test
	public void annotationTypesAreDeclaredForEditors() {
		// editors draw only the complete specifications (colour, text and overview ruler keys)
		List<String> drawn = new ArrayList<>();
		// getAnnotationPreferences returns a raw list, hence the casts.
		for (Object p : new MarkerAnnotationPreferences().getAnnotationPreferences()) {
			drawn.add((String) ((AnnotationPreference) p).getAnnotationType());
		}
		List<String> types = new ArrayList<>(List.of(AnnotationType.ANNOTATION_TYPES));
		// The coverage marker types must be drawn as well as the suspicion types.
		types.addAll(List.of(OpencloverRunUtil.COVERED, OpencloverRunUtil.PARTIAL, OpencloverRunUtil.MISSED));
		for (String type : types) {
			assertTrue(drawn.contains(type), type);
		}
	}
}
