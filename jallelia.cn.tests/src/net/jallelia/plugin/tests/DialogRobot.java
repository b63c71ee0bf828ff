/*
 * A robot is set up with press and type rules, started, and then polls every 200 ms on the display
 * thread until stopped. Each poll first checks Display's private modalDialog field for a
 * MessageBox, then answers every visible shell whose data is a JFace Window. seen keeps the texts
 * in the order they were shown, and all() joins them with newlines.
 */
package net.jallelia.plugin.tests;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Answers the dialogs that the plug-in opens while a test runs an action on the UI thread, and keeps
 * the texts they showed. JFace dialogs get the text to type and the button of the first rule whose
 * key they show (else OK); the native MessageBox is read and hidden, which ends its GTK loop.
 */
public class DialogRobot {

	/**
	 * Insertion order is kept, so when several keys appear in a dialog the rule added first wins.
	 */
	private final Map<String, String> buttons = new LinkedHashMap<>();
	private final List<String> seen = new ArrayList<>();
	/**
	 * While null, Text fields are left as they are.
	 */
	private String type;
	/**
	 * Checked at the start of each poll; after stop() the next poll returns without setting a new
	 * timer, so polling ends within one tick.
	 */
	private boolean running;

	public DialogRobot press(String whenShown, String button) {
		buttons.put(whenShown, button);
		return this;
	}

	public DialogRobot type(String text) {
		type = text;
		return this;
	}

	public List<String> seen() {
		return seen;
	}

	public String all() {
		return String.join("\n", seen);
	}

	public DialogRobot start() {
		running = true;
		Display.getDefault().timerExec(200, this::poll);
		return this;
	}

	public void stop() {
		running = false;
	}

	private void poll() {
		if (!running) {
			return;
		}
		Display display = Display.getDefault();
		try {
			// Reads private fields of Display and MessageBox and calls SWT's GTK class, so this
			// works only on the GTK port; any reflection failure is rethrown unchecked.
			Field modal = Display.class.getDeclaredField("modalDialog");
			modal.setAccessible(true);
			Dialog dialog = (Dialog) modal.get(display);
			// A null modal dialog, or one that isn't a MessageBox, is skipped here.
			if (dialog instanceof MessageBox) {
				seen.add(((MessageBox) dialog).getMessage());
				Field handle = MessageBox.class.getDeclaredField("handle");
				handle.setAccessible(true);
				Class<?> gtk = Display.class.getClassLoader().loadClass("org.eclipse.swt.internal.gtk.GTK");
				gtk.getMethod("gtk_widget_hide", long.class).invoke(null, handle.getLong(dialog));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		for (Shell shell : display.getShells()) {
			if (!shell.isDisposed() && shell.isVisible() && shell.getData() instanceof Window) {
				answer(shell);
			}
		}
		// The timer is set again only after a whole pass, so passes never overlap.
		display.timerExec(200, this::poll);
	}

	private void answer(Shell shell) {
		List<Control> controls = TestSupport.controls(shell, Control.class);
		// The shell title comes first and then each Label's text, so a rule key may match either.
		StringBuilder shown = new StringBuilder(shell.getText());
		for (Control c : controls) {
			if (c instanceof Label) {
				shown.append('\n').append(((Label) c).getText());
			} else if (c instanceof Text && type != null) {
				((Text) c).setText(type);
			}
		}
		// OK is used when no rule key appears; if no button has that text, nothing is pressed, and
		// the next poll records the same shell's text again.
		String button = "OK";
		for (Map.Entry<String, String> rule : buttons.entrySet()) {
			if (shown.indexOf(rule.getKey()) >= 0) {
				button = rule.getValue();
				break;
			}
		}
		seen.add(shown.toString());
		for (Control c : controls) {
			if (c instanceof Button && button.equals(((Button) c).getText()) && !c.isDisposed()) {
				c.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
	}
}
