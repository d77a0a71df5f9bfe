/*
 * Defines a workbench preference page for SLP device discovery. createContents builds two groups
 * of radio buttons: one enables or disables automatic discovery, and one chooses between all and
 * selected network interfaces. contributeButtons adds a Refresh push button beside the page's
 * standard buttons, and clicking it calls performRefresh. A preference-store handler is obtained
 * into a field when the page object is created.
 */
package com.tallarix.common.connection.rice.ui.swt;

import com.tallarix.common.connection.rice.SlpPreferenceStoreHandler;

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
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * A Preference Page for SLP discovery.
 */
public class SlpPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    /**
     * The handler comes from SlpPreferenceStoreHandler.getInstance() each time a page object is
     * constructed.
     */
    private SlpPreferenceStoreHandler handler = SlpPreferenceStoreHandler.getInstance();

    public SlpPreferencePage() {
    }

    public SlpPreferencePage(String title) {
        super(title);
    }

    public SlpPreferencePage(String title, ImageDescriptor image) {
        super(title, image);
    }

    /**
     * Nothing is read from the workbench when the page is initialised.
     */
    @Override
    public void init(IWorkbench workbench)
    {

    }

    @Override
    protected void contributeButtons(Composite parent)
    {

        ((GridLayout) parent.getLayout()).numColumns++;

        int widthHint = convertHorizontalDLUsToPixels(IDialogConstants.BUTTON_WIDTH);
        Button refreshButton = new Button(parent, SWT.PUSH);
        refreshButton.setText("Refresh");
        Dialog.applyDialogFont(refreshButton);

        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        Point minButtonSize = refreshButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        // The width is the larger of the standard dialog button width and the button's preferred
        // width. A long label widens the button, while a short one such as "Refresh" still gets
        // the standard width.
        data.widthHint = Math.max(widthHint, minButtonSize.x);
        refreshButton.setLayoutData(data);

        refreshButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e)
            {
                // A click delegates to performRefresh, which is public and can be overridden.
                performRefresh();
            }

        });
    }

    @Override
    protected Control createContents(Composite parent)
    {

        // Composite
        Composite prefComposite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        prefComposite.setLayout(gl);

        // Group 1
        Group generalGroup = new Group(prefComposite, SWT.SHADOW_ETCHED_IN);
        generalGroup.setText("Automatic discovery of devices");
        gl = new GridLayout(1, false);
        generalGroup.setLayout(gl);
        generalGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

        // In SWT, radio buttons with the same parent are mutually exclusive, so Enable/Disable
        // form one choice and the two interface buttons in deviceGroup form a separate one.
        Button enableButton = new Button(generalGroup, SWT.RADIO);
        enableButton.setText("Enable");
        enableButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
        Button disableButton = new Button(generalGroup, SWT.RADIO);
        disableButton.setText("Disable");
        disableButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));

        // Group 2
        Group deviceGroup = new Group(prefComposite, SWT.SHADOW_ETCHED_IN);
        deviceGroup.setText("Search for devices using");
        gl = new GridLayout(1, false);
        deviceGroup.setLayout(gl);
        // Only this group grabs extra vertical space, so added page height goes to the interface
        // group rather than to the discovery group.
        deviceGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

        Button selectAllButton = new Button(deviceGroup, SWT.RADIO);
        selectAllButton.setText("All network interfaces");
        selectAllButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
        Button selectSpecificButton = new Button(deviceGroup, SWT.RADIO);
        selectSpecificButton.setText("Selected network interface(s)");
        selectSpecificButton.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));

        // The returned outer composite becomes the page's content control.
        return prefComposite;
    }

    public void performRefresh()
    {

    }
}
