package org.pelnetro.rcp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Answers the modal dialogs that a call opens and blocks in: each step runs on the next open shell
 * whose dialog (shell.getData()) is of the step's type, or answers the next native message box. A
 * failing step closes its shell; done() stops and throws the failure (a step whose dialog did not
 * open is left out).
 */
public class DialogDriver implements Runnable {

	/**
	 * This is the Display of the creating thread, so the driver must be made on the UI thread;
	 * elsewhere this is null.
	 */
	private final Display display = Display.getCurrent();
	private final List<Class<?>> types = new ArrayList<Class<?>>();
	private final List<Consumer<Shell>> steps = new ArrayList<Consumer<Shell>>();
	private Throwable failure;

	public DialogDriver on(Class<?> dialogType, Consumer<Shell> step) {
		// Only the first step starts the timer. run arms it again every 200 ms while steps remain.
		if (steps.isEmpty())
			display.timerExec(200, this);
		types.add(dialogType);
		steps.add(step);
		return this;
	}

	/** answers the next message box with its button (SWT.YES, SWT.NO...) as if it were pressed */
	public DialogDriver answer(int button) {
		// The message box is native: its handle is read by reflection, and the GTK response signal
		// is emitted on it with the button as the response id.
		return on(MessageBox.class, s -> OS.g_signal_emit_by_name((Long) get(MessageBox.class, "handle", modal()), OS.response, button));
	}

	public void run() {
		// A message box step looks at no shell. It runs only while Display's native modal dialog
		// is a MessageBox.
		if (!steps.isEmpty() && types.get(0) == MessageBox.class && modal() instanceof MessageBox)
			step(null);
		for (Shell s : display.getShells())
			if (!steps.isEmpty() && types.get(0).isInstance(s.getData()) && s.isVisible()) {
				step(s);
				break;
			}
		if (!steps.isEmpty())
			display.timerExec(200, this);
	}

	private void step(Shell s) {
		// The step is removed before it runs, so a failing step is never retried.
		types.remove(0);
		try {
			steps.remove(0).accept(s);
		} catch (Throwable e) {
			failure = e;
			// Closing the shell ends the modal loop the test is blocked in, so the test reaches
			// done() and the failure is thrown there.
			if (s != null)
				s.close();
		}
	}

	/** the native dialog open now (SWT keeps it to itself) */
	private Object modal() {
		return get(Display.class, "modalDialog", display);
	}

	private static Object get(Class<?> c, String field, Object o) {
		try {
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// A missing field fails the test instead of being silently skipped.
			throw new AssertionError(e);
		}
	}

	/** stops; throws what failed in a step */
	public void done() {
		// A delay of -1 cancels the pending timer, so no step runs after done().
		display.timerExec(-1, this);
		steps.clear();
		types.clear();
		if (failure != null)
			throw new AssertionError(failure);
	}

	/** types the text as the user does (the key listeners see it) */
	public static void type(Text text, String s) {
		text.setText(s);
		// Only KeyUp is sent, with an empty Event. Listeners of other key events see nothing.
		text.notifyListeners(SWT.KeyUp, new Event());
	}

	/** the button with the label, pressed when it is enabled; false when it is not */
	public static boolean press(Composite c, String label) {
		for (Button b : widgets(c, Button.class))
			if (b.getText().equals(label) && b.isEnabled()) {
				// Disabled buttons are skipped; the first enabled match is pressed.
				b.notifyListeners(SWT.Selection, new Event());
				return true;
			}
		return false;
	}

	/** the widgets of the type under c, in their order */
	@SuppressWarnings("unchecked")
	public static <T extends Control> List<T> widgets(Composite c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add((T) child);
			// Depth first: each child comes before the widgets inside it, as the widgets appear on
			// screen.
			if (child instanceof Composite)
				found.addAll(widgets((Composite) child, type));
		}
		return found;
	}
}
