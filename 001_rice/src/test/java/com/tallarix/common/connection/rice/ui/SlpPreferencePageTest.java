/*
 * Tests SlpPreferencePage inside a real JFace PreferenceDialog on the SWT display, where the page
 * embeds a Swing SlpPreferencePanel. Swing components are found by walking the displayable AWT
 * frames, and SWT buttons by walking the dialog shell. open builds the dialog without blocking and
 * pumps SWT events through waitFor until the panel and its radio buttons exist. close disposes the
 * dialog after each test and waits until no panel is displayable, so the next test's find sees
 * only its own panel. Swing clicks run on the EDT, and SWT presses go through notifyListeners.
 */
package com.tallarix.common.connection.rice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallarix.common.connection.rice.SlpPreferenceStoreHandler;
import com.tallarix.common.connection.slp.NetworkInterfaceInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Test;

/**
 * The page in a JFace preference dialog, as the workbench shows it; needs a display (Xvfb).
 */
public class SlpPreferencePageTest {
	/**
	 * The same singleton the page uses; tests store a starting state before they build a page or
	 * panel.
	 */
	private final SlpPreferenceStoreHandler handler = SlpPreferenceStoreHandler.getInstance();
	private Display display;
	private PreferenceDialog dialog;

	private void open() {
		display = Display.getDefault();
		PreferenceManager manager = new PreferenceManager();
		SlpPreferencePage page = new SlpPreferencePage();
		page.setTitle("Device Discovery");
		manager.addToRoot(new PreferenceNode("slp", page));
		dialog = new PreferenceDialog(null, manager);
		// Without this, open would block in the dialog's own loop, and the test could not drive
		// the dialog itself.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// The Swing panel can appear later than the SWT dialog, so the test polls while it pumps
		// SWT events.
		waitFor(() -> !find(SlpPreferencePanel.class).isEmpty() && radio("Selected network interface(s)") != null);
	}

	@After
	public void close() {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
		// Waits until the panel's frame is no longer displayable, so later find calls do not count
		// a panel left over from this test.
		waitFor(() -> find(SlpPreferencePanel.class).isEmpty());
	}

	private void waitFor(BooleanSupplier condition) {
		// Gives up after 20 seconds and fails with "timed out".
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// readAndDispatch returns false when no event was waiting; the short sleep then avoids
			// a busy spin.
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	private static <T> List<T> find(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Frame frame : Frame.getFrames()) {
			// Disposed frames can still be listed by Frame.getFrames, so only displayable ones are
			// searched.
			if (frame.isDisplayable()) {
				collect(frame, type, found);
			}
		}
		return found;
	}

	/**
	 * Depth-first walk that includes the component itself as well as all of its descendants.
	 */
	private static <T> void collect(Component component, Class<T> type, List<T> found) {
		if (type.isInstance(component)) {
			found.add(type.cast(component));
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				collect(child, type, found);
			}
		}
	}

	private static JRadioButton radio(String text) {
		for (JRadioButton button : find(JRadioButton.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		// null when no displayed radio button has exactly that text.
		return null;
	}

	/** Presses the dialog's button of that label, as a click would. */
	private void press(String label) {
		for (Button button : buttons(dialog.getShell())) {
			// Drops the mnemonic markers, so a label such as "Restore &Defaults" matches "Restore
			// Defaults".
			if (button.getText().replace("&", "").equals(label)) {
				// Sends the selection event straight to the button's listeners, without a real
				// mouse event.
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/**
	 * Recursive walk over SWT composites that collects every Button, the control itself included.
	 */
	private static List<Button> buttons(Control control) {
		List<Button> found = new ArrayList<Button>();
		if (control instanceof Button) {
			found.add((Button) control);
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				found.addAll(buttons(child));
			}
		}
		return found;
	}

	@Test
	public void pageShowsItsSwingPanelOnce() {
		// Stores the all-interfaces state, so the page opens with that choice.
		handler.writePreferenceToStorage(true, true, null);
		open();
		// The callback runs again until the Apply button exists; the panel is still built once.
		for (int i = 0; i < 20; i++) {
			// Pumps a fixed number of events so the callback gets several chances to run again.
			display.readAndDispatch();
		}
		// Exactly one panel, although the callback ran more than once.
		assertEquals(1, find(SlpPreferencePanel.class).size());
		// A width above zero shows that the panel has been laid out inside the page.
		waitFor(() -> find(SlpPreferencePanel.class).get(0).getWidth() > 0); // laid out in the page
		for (String text : new String[] {"Enable", "Disable", "All network interfaces", "Selected network interface(s)"}) {
			assertTrue(text, radio(text) != null);
		}
		// The stored all-interfaces state must select the matching radio button.
		assertTrue(radio("All network interfaces").isSelected());
	}

	@Test
	public void contentsMadeBeforeTheButtonsGetOnePanel() throws Exception {
		display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			// No Apply button ever exists here, so the page's callback keeps re-posting itself.
			new SlpPreferencePage().createContents(shell);
			for (int i = 0; i < 20; i++) {
				display.readAndDispatch();
			}
			// A one-element array, so the lambda can set a flag that the test then reads.
			boolean[] edtDone = new boolean[1];
			// Queued after whatever the page had already posted to the EDT, so once it has run,
			// that earlier panel work has finished.
			SwingUtilities.invokeLater(() -> edtDone[0] = true);
			waitFor(() -> edtDone[0]);
			assertEquals(1, find(SlpPreferencePanel.class).size());
		} finally {
			// Disposes the shell even when an assertion fails.
			shell.dispose();
		}
	}

	/** The chosen list of a new panel for a stored choice of eth0, after these clicks, on the EDT. */
	private List<NetworkInterfaceInfo> chosenAfter(String... clicks) throws Exception {
		handler.writePreferenceToStorage(true, false, new ArrayList<NetworkInterfaceInfo>(
				Arrays.asList(new NetworkInterfaceInfo(null, "eth0"))));
		List<NetworkInterfaceInfo> chosen = new ArrayList<NetworkInterfaceInfo>();
		// Builds and clicks the panel on the EDT; invokeAndWait returns only after the block has
		// run, so chosen is filled on return.
		SwingUtilities.invokeAndWait(() -> {
			SlpPreferencePanel panel = new SlpPreferencePanel(handler);
			List<JRadioButton> buttons = new ArrayList<JRadioButton>();
			collect(panel, JRadioButton.class, buttons);
			for (String click : clicks) {
				for (JRadioButton button : buttons) {
					if (button.getText().equals(click)) {
						// doClick runs the button's actions before it returns.
						button.doClick();
					}
				}
			}
			// Read before dispose, while the panel still holds its state.
			chosen.addAll(panel.getListOfChosenNetworkInterfaceID());
			panel.dispose();
		});
		return chosen;
	}

	@Test
	public void chosenInterfacesAskedForWhileTheListLoadsAreTheSavedOnes() throws Exception {
		// With no clicks, the list is read just after the panel is built and must already hold the
		// saved eth0.
		assertEquals("eth0", chosenAfter().get(0).getDisplayName());
	}

	@Test
	public void allInterfacesStaysAnEmptyListAfterAnAutoDetectionClick() throws Exception {
		// After choosing all interfaces, an auto-detection click must not bring back the saved
		// eth0 choice.
		assertTrue(chosenAfter("All network interfaces", "Enable").isEmpty());
	}

	@Test
	public void choosingSelectedInterfacesThenOkStoresTheChoice() {
		handler.writePreferenceToStorage(true, true, null);
		open();
		JRadioButton selected = radio("Selected network interface(s)");
		// The click runs on the EDT, while waitFor keeps SWT events moving until Swing shows the
		// selection.
		SwingUtilities.invokeLater(selected::doClick);
		waitFor(selected::isSelected);
		// Closes the dialog through its Apply and Close button.
		press("Apply and Close");
		// After that close, the handler must no longer report all NICs as required.
		assertFalse(handler.isAllNicsRequiredForSlp());
	}

	@Test
	public void restoreDefaultsThenOkStoresAllInterfaces() {
		handler.writePreferenceToStorage(true, false, new ArrayList<NetworkInterfaceInfo>(
				Arrays.asList(new NetworkInterfaceInfo(null, "eth0"))));
		open();
		// The stored eth0 choice opens with Selected network interface(s) on.
		assertTrue(radio("Selected network interface(s)").isSelected());
		press("Restore Defaults");
		// The defaults reach the Swing buttons asynchronously, so the test waits for the radio
		// button to change.
		waitFor(() -> radio("All network interfaces").isSelected());
		press("Apply and Close");
		assertTrue(handler.isAllNicsRequiredForSlp());
	}
}
