package com.tallarix.common.connection.rice.ui;

import com.tallarix.common.connection.rice.SlpPreferenceStoreHandler;
import com.tallarix.common.lnf.rice.util.SWTSwingFriendlyFrame;

import javax.swing.SwingUtilities;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class SlpPreferencePage extends PreferencePage implements
        IWorkbenchPreferencePage {

    private SWTSwingFriendlyFrame swingFrame;
    private SlpPreferencePanel prefs;
    private SlpPreferenceStoreHandler handler = SlpPreferenceStoreHandler
            .getInstance();

    public SlpPreferencePage() {
    }

    public SlpPreferencePage(String title) {
        super(title);
    }

    public SlpPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    protected void contributeButtons(Composite parent) {
        // Increment the number of columns in the button bar.
        ((GridLayout) parent.getLayout()).numColumns++;

        // Minimum button width, given in dialog units
        int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);

        // Creating refresh button.
        Button refreshButton = new Button(parent, SWT.PUSH);
        refreshButton.setText("Refresh");
        Dialog.applyDialogFont(refreshButton);
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        Point minButtonSize = refreshButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // The button is at least 61 dialog units wide, or wider if its label needs more.
        data.widthHint = Math.max(widthHint, minButtonSize.x);
        refreshButton.setLayoutData(data);
        refreshButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                performRefresh();
            }
        });
    }

    /**
     * This method call the refresh from the panel class in order to update the
     * list of available network interfaces
     */
	protected void performRefresh() {
		if (prefs != null) {
			prefs.refresh(handler);
		}
	}

    /*
     * (non-Javadoc) Method declared on PreferencePage
     */
    protected void performDefaults() {
        if (prefs != null) {
            prefs.resetPanelToDefault(handler);
        }
    }

	/*
	 * (non-Javadoc) Method declared on PreferencePage
	 */
	protected Control createContents(Composite parent) {
		
		// The callback runs on the SWT thread; it first builds the Swing panel on the EDT, then
		// enables the apply and defaults buttons once the page's button bar exists.
		swingFrame = SWTSwingFriendlyFrame.createWithSWTCallback(parent, new Runnable() {
			
			public void run() {				
				loadInEDT();
				// Stop if the frame has been disposed
				if(swingFrame.isDisposed()) {
					return;
				}
				// The apply and defaults buttons are created after the contents, so while they are
				// still null this callback re-posts itself on the SWT thread until they exist.
				if(getApplyButton()==null) {
					// loading has not finished yet
					Display.getCurrent().asyncExec(this);
					return;
				}
				if(!getApplyButton().isDisposed())
					getApplyButton().setEnabled(true);
				if(!getDefaultsButton().isDisposed())
					getDefaultsButton().setEnabled(true);
			}
		});
        return swingFrame.getComposite();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench) {
    }// end init(IWorkbench workbench)

    /**
     * If changes occurs in the panel it will be saved to the preferences 
     * stored file.
     */
    public boolean performOk() {
		// Storage is only written when the panel reports a change; the flag is then cleared so a
		// second OK does not write again.
		if(prefs != null && prefs.isChanged()) {
			handler.writePreferenceToStorage(
					prefs.isAutoDetectionEnabled(),
					prefs.isDefaultChosen(), 
					prefs.getListOfChosenNetworkInterfaceID());
	        setErrorMessage(null);
			prefs.setChanged(false);
	    }
        // Always true, so the dialog may close even when nothing was saved.
        return true;
    }

    /**
     * To invoke with EDT
     */
    private void loadInEDT() {

    	Runnable runnable = new Runnable() {
            @Override
            public void run() {
            	// Checked again on the EDT because the frame can be disposed between queuing this
            	// task and running it. The SWT callback calls this again each time it re-posts
            	// itself, so a panel that is already built is kept.
            	if(!swingFrame.isDisposed() && prefs == null) {
	                // prefs is assigned on the EDT but read from SWT-thread handlers, which
	                // therefore guard against it still being null.
	                prefs = new SlpPreferencePanel(handler);
	                swingFrame.getContentPane().setLayout(new java.awt.GridLayout());
	                swingFrame.getContentPane().add(prefs,
	                        java.awt.BorderLayout.CENTER);
            	}
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
        	if(!swingFrame.isDisposed())
        		SwingUtilities.invokeLater(runnable);
        }
    }

    @Override
    public void dispose() {
    	// The Swing panel is only disposed when this page still owns a live frame, so a second
    	// dispose call does nothing.
    	if(swingFrame != null && !swingFrame.isDisposed()) {
    		swingFrame.dispose();
    		// The panel is captured before it is handed to the EDT so the queued cleanup still
    		// disposes this instance.
    		final SlpPreferencePanel prefPanel = prefs; // kept for the cleanup in the EDT
    		if (prefs != null) {
    			Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                    	prefPanel.dispose();
                    }
                };
                if(SwingUtilities.isEventDispatchThread())
                	runnable.run();
                else
                	SwingUtilities.invokeLater(runnable);
    		}
    	}
        super.dispose();
    }
}
