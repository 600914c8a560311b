package com.dalrivo.melmera;

import com.dalrivo.melmera.Compute.DataField;
import com.dalrivo.melmera.Compute.MyApp;
import com.dalrivo.melmera.GUI.clDataComparatorComboBox;
import com.dalrivo.melmera.GUI.itMelmeraRenderer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test support: the program's MyApp in a new temporary application folder, with a new archive,
 * as Melmera does it; and WAV files for the audio plug-in.
 * Each test class runs in a JVM of its own (see the surefire settings), so MyApp starts clean.
 * <p>
 * For the tests under Xvfb: work on the EDT ({@link #onEdt(Callable)}, {@link #runOnEdt(Job)}), waiting for a condition
 * ({@link #waitUntil(Callable)}), for a window or a dialog and answering the program's messages
 * ({@link #answer(int)}, {@link #closeMessage()}), components found in a window's tree ({@link #find(Component, Predicate)}).
 * The waits allow {@link #TIMEOUT} ms unless a time is given.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Points the application folder at a new temporary folder, initialises MyApp there
	 * and creates the archive "test.h2.db" in it, as the current one.
	 * @return the application folder
	 */
	public static File newArchive() throws Exception {
		File dir = Files.createTempDirectory("melmera").toFile();
		// The property is set before init, so MyApp starts in the new folder.
		System.setProperty("user.dir", dir.getPath());
		MyApp.getInstance().init(true);
		MyApp.getInstance().createArchive(new File(dir, "test.h2.db"));
		return dir;
	}

	/**
	 * Writes a WAV file of silence.
	 * @return the file written
	 */
	public static File wav(File dir, String name, float rate, int bits, int channels, float seconds) throws Exception {
		// WAV samples are signed little-endian above 8 bits, unsigned at 8 bits.
		AudioFormat format = new AudioFormat(rate, bits, channels, bits > 8, false);
		// The frame count is truncated; e.g. 44100 Hz for 1.5 s gives 66150 frames, each 4 bytes
		// at 16 bits stereo, so 264600 bytes.
		int frames = (int) (rate * seconds);
		byte[] data = new byte[frames * format.getFrameSize()];
		// Silence is 0 for signed samples and 128, the midpoint, for unsigned 8-bit ones.
		Arrays.fill(data, (byte) (bits > 8 ? 0 : 128));
		File file = new File(dir, name);
		// The name may hold subfolders, which are created here.
		file.getParentFile().mkdirs();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, file);
		return file;
	}
	/** How long the waits below allow, in ms, unless they are given a time */
	public static final long TIMEOUT = 10000;

	/** Work that may throw, run by {@link #runOnEdt(Job)} */
	public interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs the call on the EDT and waits for it; what it throws is thrown again here, as it is
	 * (assertion errors included).
	 * @return what the call returned
	 */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> thrown = new AtomicReference<>();
		// invokeAndWait throws an Error when called on the EDT, so this method, and every wait
		// built on it, must be called from another thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception | Error ex) {
				thrown.set(ex);
			}
		});
		// Errors are tested first, since casting one to Exception would fail.
		if (thrown.get() instanceof Error)
			throw (Error) thrown.get();
		if (thrown.get() != null)
			throw (Exception) thrown.get();
		return result.get();
	}

	/** Runs the job on the EDT and waits for it, as {@link #onEdt(Callable)} */
	public static void runOnEdt(Job job) throws Exception {
		onEdt(() -> {
			job.run();
			return null;
		});
	}

	/**
	 * Runs the job with System.exit forbidden in this JVM, since the program ends it when it closes:
	 * an exit throws a SecurityException where it is asked (the job's own is caught here).
	 * @return the status of the first exit asked for meanwhile, null if none
	 */
	@SuppressWarnings("removal")
	public static Integer exitStatus(Job job) throws Exception {
		AtomicReference<Integer> status = new AtomicReference<>();
		// The empty check leaves every other permission granted; only exits are refused. Where the
		// JVM disallows a security manager, this call throws UnsupportedOperationException.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				// Only the first status is kept, but every later exit is still refused.
				status.compareAndSet(null, code);
				throw new SecurityException("System.exit(" + code + ") forbidden in the tests");
			}
		});
		try {
			job.run();
		} catch (SecurityException forbidden) {
			if (status.get() == null)
				throw forbidden;
		} finally {
			// This also runs when the job throws. After it, an exit asked on another thread ends
			// the JVM.
			System.setSecurityManager(null);
		}
		return status.get();
	}

	/** Waits until the condition holds, as {@link #waitUntil(long, Callable)}, for at most {@link #TIMEOUT} ms */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		waitUntil(TIMEOUT, condition);
	}

	/**
	 * Polls the condition on the EDT every 50 ms until it holds; an exception thrown by the condition counts as
	 * "not yet".
	 * @throws AssertionError when it does not hold in time (with the last exception of the condition as its cause)
	 */
	public static void waitUntil(long timeoutMillis, Callable<Boolean> condition) throws Exception {
		// The condition is always tested at least once, even with a timeout of 0. A failing run
		// may end up to one poll plus 50 ms past the end.
		long end = System.currentTimeMillis() + timeoutMillis;
		// This is written on the EDT and read here; invokeAndWait returning makes the write
		// visible.
		Exception[] last = new Exception[1];
		while (!onEdt(() -> {
			try {
				return Boolean.TRUE.equals(condition.call());
			} catch (Exception ex) {
				last[0] = ex;
				return false;
			}
		})) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time", last[0]);
			Thread.sleep(50);
		}
	}

	/** Waits for a shown window that passes the test, as {@link #window(long, Predicate)}, for at most {@link #TIMEOUT} ms */
	public static Window window(Predicate<Window> test) throws Exception {
		return window(TIMEOUT, test);
	}

	/**
	 * Waits for a shown window that passes the test (tested on the EDT).
	 * @return the window; the last one of {@link Window#getWindows()} (the latest made) if several pass
	 */
	public static Window window(long timeoutMillis, Predicate<Window> test) throws Exception {
		Window[] found = new Window[1];
		waitUntil(timeoutMillis, () -> {
			// There is no break, so the last passing window in the list wins.
			for (Window w : Window.getWindows())
				if (w.isShowing() && test.test(w))
					found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a component of the type in a shown dialog, as {@link #inDialog(long, Class)}, for at most {@link #TIMEOUT} ms */
	public static <T extends Component> T inDialog(Class<T> type) throws Exception {
		return inDialog(TIMEOUT, type);
	}

	/**
	 * Waits for a shown dialog (JDialog) that holds a component of the type, as a modal dialog of the program
	 * opened from a click given later on the EDT.
	 * @return the first such component of the dialog
	 */
	public static <T extends Component> T inDialog(long timeoutMillis, Class<T> type) throws Exception {
		// The test reaches the dialog's tree on the EDT, since waitUntil polls there. The
		// component is fetched there again for the same reason.
		Window dialog = window(timeoutMillis, w -> w instanceof JDialog && find(w, type) != null);
		return onEdt(() -> find(dialog, type));
	}

	/** Answers the program's message, as {@link #answer(long, int)}, waiting at most {@link #TIMEOUT} ms */
	public static String answer(int option) throws Exception {
		return answer(TIMEOUT, option);
	}

	/**
	 * Waits for a message or question of the program (a JOptionPane in a dialog), answers it with the option
	 * (JOptionPane.YES_OPTION...) and waits until its dialog is closed.
	 * @return its message (the lines of an array message joined by new lines)
	 */
	public static String answer(long timeoutMillis, int option) throws Exception {
		JOptionPane pane = inDialog(timeoutMillis, JOptionPane.class);
		// The message is read before answering, while the pane still holds it.
		String message = onEdt(() -> text(pane.getMessage()));
		// A dialog made by JOptionPane's show methods closes itself once the pane's value is set.
		runOnEdt(() -> pane.setValue(option));
		// This waits for the close, so the next wait can't find this same pane still showing.
		waitUntil(timeoutMillis, () -> !pane.isShowing());
		return message;
	}

	/** Closes the program's message, as {@link #closeMessage(long)}, waiting at most {@link #TIMEOUT} ms */
	public static String closeMessage() throws Exception {
		return closeMessage(TIMEOUT);
	}

	/**
	 * Waits for a message of the program (a JOptionPane in a dialog) and closes its dialog unanswered.
	 * @return its message (the lines of an array message joined by new lines)
	 */
	public static String closeMessage(long timeoutMillis) throws Exception {
		JOptionPane pane = inDialog(timeoutMillis, JOptionPane.class);
		return onEdt(() -> {
			String message = text(pane.getMessage());
			// The value is left unset, so a showConfirmDialog call returns CLOSED_OPTION.
			SwingUtilities.getWindowAncestor(pane).dispose();
			return message;
		});
	}

	/** The text of a JOptionPane's message: the lines of an array joined by new lines, else String.valueOf(message) */
	private static String text(Object message) {
		if (message instanceof Object[])
			return Arrays.stream((Object[]) message).map(String::valueOf).collect(Collectors.joining("\n"));
		return String.valueOf(message);
	}

	/**
	 * The first component of the tree, the root included, that passes the test: depth first, in the order of
	 * {@link Container#getComponents()}.
	 * @return the component, or null
	 */
	public static Component find(Component root, Predicate<Component> test) {
		// The root is tested before its children, so a matching container hides matches inside it.
		if (test.test(root))
			return root;
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents()) {
				Component found = find(c, test);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The first component of the type in the tree, as {@link #find(Component, Predicate)} */
	public static <T extends Component> T find(Component root, Class<T> type) {
		// type.cast(null) gives null, so no match returns null.
		return type.cast(find(root, type::isInstance));
	}

	/** The first component of the type in the tree that passes the test, as {@link #find(Component, Predicate)} */
	public static <T extends Component> T find(Component root, Class<T> type, Predicate<? super T> test) {
		return type.cast(find(root, c -> type.isInstance(c) && test.test(type.cast(c))));
	}

	/** All the components of the tree, the root included, in the order of {@link #find(Component, Predicate)} */
	public static List<Component> components(Component root) {
		List<Component> all = new ArrayList<>();
		find(root, c -> {
			all.add(c);
			return false; // on through the whole tree
		});
		return all;
	}

	/** The first button (AbstractButton) of the tree with that text, as {@link #find(Component, Predicate)}; or null */
	public static AbstractButton button(Component root, String text) {
		// A button whose text is null never matches.
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The component of the tree that shows or edits the field (an itMelmeraRenderer), as {@link #find(Component, Predicate)} */
	public static Component editor(Component root, DataField<?> field) {
		return find(root, c -> c instanceof itMelmeraRenderer && field.equals(((itMelmeraRenderer<?>) c).getDataField()));
	}

	/** The criteria list (clDataComparatorComboBox) of the search row that holds the field's editor */
	public static JComboBox<?> comparator(Component root, DataField<?> field) {
		// This throws a NullPointerException when no editor of the field is in the tree. The combo
		// box is looked for only under the editor's parent.
		return find(editor(root, field).getParent(), clDataComparatorComboBox.class);
	}

	/**
	 * Shows the component alone in a new frame of that size, one that takes no focus: a field's real focus, given
	 * when the frame is activated, is lost at any later time and stores the field's text in whichever entry is shown
	 * then; to be called on the EDT.
	 * @return the frame
	 */
	public static JFrame showInFrame(Component content, int width, int height) {
		JFrame frame = new JFrame();
		// See the method comment: the frame never gets the focus that would later store a field's
		// text.
		frame.setFocusableWindowState(false);
		frame.add(content);
		frame.setSize(width, height);
		frame.setVisible(true);
		return frame;
	}

	/** Disposes every window, as the tests that show panels do after each test; on the EDT */
	public static void disposeWindows() {
		// getWindows also lists windows that aren't showing, so every window made in this JVM is
		// disposed.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	/**
	 * Runs a query of one number (count(*)...) on the current archive.
	 * @return the first column of its first row
	 */
	public static int count(String sql) throws Exception {
		// Only the statement and the result set are closed; the archive's connection stays open.
		try (Statement st = MyApp.getInstance().getArchive().getConnection().createStatement();
				ResultSet res = st.executeQuery(sql)) {
			// Only the first row is read; any others are ignored.
			res.next();
			return res.getInt(1);
		}
	}
}
