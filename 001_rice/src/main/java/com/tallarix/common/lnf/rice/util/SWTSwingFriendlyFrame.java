package com.tallarix.common.lnf.rice.util;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JRootPane;

import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Swing content inside SWT: an embedded composite holding an AWT frame with a Swing root pane.
 * Create it on the SWT thread; touch its content pane on the Swing event thread.
 */
public class SWTSwingFriendlyFrame {
	private final Composite composite;
	private final JRootPane rootPane = new JRootPane();
	/**
	 * Written by the dispose listener on the SWT thread and read from any thread, hence volatile.
	 */
	private volatile boolean disposed = false;

	private SWTSwingFriendlyFrame(Composite parent) {
		// SWT_AWT.new_Frame needs an EMBEDDED composite.
		composite = new Composite(parent, SWT.EMBEDDED | SWT.NO_BACKGROUND);
		// Set however the composite goes, including with its parent, not only through dispose().
		composite.addDisposeListener(e -> disposed = true);
		Frame frame = SWT_AWT.new_Frame(composite);
		frame.add(rootPane);
		// Content comes after the frame is shown, so each addition is laid out and painted.
		rootPane.getContentPane().addContainerListener(new ContainerAdapter() {
			@Override
			public void componentAdded(ContainerEvent e) {
				rootPane.revalidate();
				rootPane.repaint();
			}
		});
	}

	/**
	 * Makes the frame in the parent and posts the callback to the SWT thread.
	 */
	public static SWTSwingFriendlyFrame createWithSWTCallback(Composite parent, Runnable callback) {
		SWTSwingFriendlyFrame frame = new SWTSwingFriendlyFrame(parent);
		// The callback runs later on the SWT thread, after the frame has been returned.
		parent.getDisplay().asyncExec(callback);
		return frame;
	}

	public Container getContentPane() {
		return rootPane.getContentPane();
	}

	public Composite getComposite() {
		return composite;
	}

	/**
	 * Can be asked from any thread.
	 */
	public boolean isDisposed() {
		return disposed;
	}

	/**
	 * Disposes the composite, and with it the AWT frame. Call it on the SWT thread.
	 */
	public void dispose() {
		// Skips a composite already disposed, e.g. together with its parent.
		if (!composite.isDisposed()) {
			composite.dispose();
		}
	}
}
