/*
 * Builds a compact SWT row that describes one network interface. A checkbox spans two rows on the
 * left. On the right, a bold name label sits above a label listing the interface's IP addresses.
 * The constructor stores info and then calls createControls, which creates every widget once from
 * that info. An interface that is not found or not up shows its name in red with a no-connection
 * suffix.
 */
package com.tallarix.common.connection.rice.ui.swt;

import com.tallarix.common.connection.slp.NetworkInterfaceInfo;

import java.net.InetAddress;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * A UI item for a single network interface.
 */
public class NetworkInterfaceItem extends Composite
{

    private NetworkInterfaceInfo info;
    private Button checkbox = null;

    public NetworkInterfaceItem(Composite parent, int style, NetworkInterfaceInfo info)
    {
        super(parent, style);
        // info must be assigned before createControls runs, because createControls reads the
        // display name, status flags and addresses from it.
        this.info = info;
        createControls();
    }

    protected void createControls()
    {
        GridLayout gl = new GridLayout(2, false);
        // Zero margins and spacing pack the checkbox and labels tightly, so several items can be
        // stacked as a dense list.
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0;

        setLayout(gl);

        checkbox = new Button(this, SWT.CHECK);
        // A vertical span of 2 lets the checkbox sit beside both labels, so the name and IP labels
        // stack in the second column.
        checkbox.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 2));

        Label nameLabel = new Label(this, SWT.NONE);
        nameLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
        nameLabel.setText(info.getDisplayName());

        // Either condition alone marks the interface as unconnected; for example, an interface
        // that is found but down is still shown in red.
        if (!info.isFound() || !info.isUp())
        {

            nameLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_RED));
            nameLabel.setText(nameLabel.getText() + " (No connection found)");
        }

        nameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));

        Label ipLabel = new Label(this, SWT.NONE);

        // create a display for all the IP address (could be ipv4 and ipv6 or
        // multiple ipv6).
        StringBuffer ipAddressText = new StringBuffer();

        InetAddress[] ipAddresses = info.getIPAddresses();

        // With zero addresses neither prefix is added and the loop appends nothing, so the IP
        // label ends up empty.
        if (ipAddresses.length == 1)
        {
            ipAddressText.append("IP Address:");

        }
        else if (ipAddresses.length > 1)
        {
            ipAddressText.append("IP Addresses:");
        }

        boolean first = true;
        // For two addresses A and B the text becomes "IP Addresses:A, B"; the first flag keeps the
        // separator off the front of the first address.
        for (InetAddress address : ipAddresses)
        {
            if (!first)
            {
                ipAddressText.append(", ");
            }

            ipAddressText.append(address.getHostAddress());
            first = false;
        }

        ipLabel.setText(ipAddressText.toString());
        ipLabel.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false, 1, 1));
    }
}
