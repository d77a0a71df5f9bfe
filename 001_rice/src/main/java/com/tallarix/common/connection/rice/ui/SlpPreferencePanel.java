package com.tallarix.common.connection.rice.ui;

import com.tallarix.common.connection.rice.SlpPreferenceStoreHandler;
import com.tallarix.common.connection.slp.NetworkInterfaceInfo;
import com.tallarix.common.lnf.UIUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * This class is the main panel used by the SlpPreferencePage class
 * It provides the values that are saved to the preferences
 */
public class SlpPreferencePanel extends JPanel implements ActionListener {

    private static final long serialVersionUID = 1L;

    private JRadioButton defaultButton, selectedButton, disabledAutoDetectionButton,
    		enabledAutoDetectionButton;

    private JRadioButton chosenButton = null;
    private SavedNetworkInterfaceIDCheckList panel;

    public SlpPreferencePanel(SlpPreferenceStoreHandler handler) {

        super(new BorderLayout());

        add(layoutAutomaticPanel(), BorderLayout.NORTH);

        JPanel enabledPanel = layoutEnabledPanel(handler);

        add(enabledPanel, BorderLayout.CENTER);

        setSelectedJRadioButtonFromLastSave(handler.isAutoDetectEnabled(),
				handler.isAllNicsRequiredForSlp());

        // An empty border is the fallback when the look and feel does not format the panel.
        if (!UIUtils.formatBottomJPanel(this)) {
            setBorder(BorderFactory.createEmptyBorder());
        }

    }

    
    private JPanel layoutAutomaticPanel() {
        JPanel automaticPanel = new JPanel(new GridLayout(2,1));
        JLabel automaticLabel = new JLabel(
				"Automatic discovery of devices");
        automaticPanel.add(automaticLabel);
        
		JPanel radioPanel = new JPanel();
		radioPanel.setLayout(new BoxLayout(radioPanel, BoxLayout.LINE_AXIS));
		radioPanel.add(Box.createRigidArea(new Dimension(5, 0)));

		enabledAutoDetectionButton = new JRadioButton("Enable");
		enabledAutoDetectionButton.addActionListener(this);
		enabledAutoDetectionButton.setAlignmentY(Component.CENTER_ALIGNMENT);
		radioPanel.add(enabledAutoDetectionButton);

		disabledAutoDetectionButton = new JRadioButton("Disable");
		disabledAutoDetectionButton.addActionListener(this);

		radioPanel.add(disabledAutoDetectionButton);
		disabledAutoDetectionButton.setAlignmentY(Component.CENTER_ALIGNMENT);
		
		automaticPanel.add(radioPanel);
		
		ButtonGroup group = new ButtonGroup();

		group.add(enabledAutoDetectionButton);
		group.add(disabledAutoDetectionButton);
		if (!UIUtils.formatInsetJPanel(automaticPanel)) {

			automaticPanel.setBorder(BorderFactory.createEmptyBorder());
		}
        
        
        return automaticPanel;
    }
    /**
     * Returns the panel used to choose which network interfaces are used to
     * search for devices.
     * 
     * @return Network interface settings panel of Preference Page.
     */
    private JPanel layoutEnabledPanel(SlpPreferenceStoreHandler handler){
        JPanel enabledPane = new JPanel();

        // Layout the options panel using GridBag.
        enabledPane.setLayout(new GridBagLayout());

        // Set the Search for devices on the network using label
        JLabel searchDeviceLabel = new JLabel(
				"Search for devices using");

		defaultButton = new JRadioButton("All network interfaces");
		selectedButton = new JRadioButton("Selected network interface(s)");

        GridBagConstraints c1 = new GridBagConstraints();
        c1.gridx = 0; // first and only column
        c1.gridy = 0; // first row
        c1.insets = new Insets(0, 5, 0, 0);
        c1.anchor = GridBagConstraints.FIRST_LINE_START; // top left
        
        // we represen each radio buttons and label in rows of jpanel
		JPanel headerPanel = new JPanel(new GridLayout(3, 1));
		headerPanel.add(searchDeviceLabel);
		headerPanel.add(defaultButton);
		headerPanel.add(selectedButton);
		enabledPane.add(headerPanel, c1);
		
        GridBagConstraints c3 = new GridBagConstraints();
        c3.gridx = 0; // first and only column
        c3.gridy = 1; // second row
        c3.weightx = 1.0; // align the panel horizontally
        c3.weighty = 0.5; // align the panel vertically
        c3.fill = GridBagConstraints.BOTH; // expand to both sides
        c3.insets = new Insets(0,20,0,0); //first column is indented

        // panel is always null here when called from the constructor; a previous list would be
        // disposed before being replaced.
        if (panel != null) {
            panel.dispose();
        }
 
        panel = new SavedNetworkInterfaceIDCheckList(handler);

        // We create a textpane to force the scrollpane to resize on componentResized
        // The text pane gets no border
        JTextPane textPanel = new JTextPane();
        // The list sits inside a text pane so the scroll pane follows its size on resize.
        textPanel.insertComponent(panel);
        textPanel.setEditable(false);
        textPanel.setOpaque(false);
        textPanel.setBorder(BorderFactory.createEmptyBorder());
		
        final JScrollPane scrollPane = new JScrollPane(textPanel);
        scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
        textPanel.addComponentListener(new ComponentAdapter() {
        	
        	/**
        	 * If the component change size we reset the scrollpane's
        	 * vertical scrollbar to the top
        	 */
        	@Override
        	public void componentResized(ComponentEvent e) {
        	    // Each resize scrolls back to the top of the list.
        	    scrollPane.getVerticalScrollBar().setValue(0);
        	}
        });
        // Adding components to the main panel
        enabledPane.add(scrollPane, c3);

		ButtonGroup group = new ButtonGroup();

		group.add(defaultButton);
		group.add(selectedButton);

		defaultButton.addActionListener(this);
		selectedButton.addActionListener(this);
		
        if (!UIUtils.formatInsetJPanel(enabledPane)) {
            scrollPane.setBorder(BorderFactory.createEmptyBorder());
            enabledPane.setBorder(BorderFactory.createEmptyBorder());
        }

		return enabledPane;
    }

    /**
     * Two radio groups share chosenButton: it ends up pointing at the network-interface choice,
     * not at the auto-detection choice, because actionPerformed compares it against defaultButton
     * and selectedButton.
     */
    private void setSelectedJRadioButtonFromLastSave(boolean isAutoDetectionEnabled, boolean isDefaultChosen)	{ 
		if(isAutoDetectionEnabled) {
			chosenButton = enabledAutoDetectionButton; 
			chosenButton.setSelected(true);
		}else {
			chosenButton = disabledAutoDetectionButton; 
			chosenButton.setSelected(true);
		}
		if(isDefaultChosen) {
			chosenButton = defaultButton;
	        // The interface check list is only editable while specific interfaces are chosen.
	        panel.setEnabled(false);
		}else {
			chosenButton = selectedButton;
	        panel.setEnabled(true);
		}
		chosenButton.setSelected(true);
    }
    
    /**
     * Reset to default the panel value. Executes in EDT, invokes itself in EDT
     * as required.
     *
     */
    public void resetPanelToDefault(final SlpPreferenceStoreHandler handler) {
        // All Swing widgets are touched only on the EDT; calls from other threads re-queue
        // themselves there.
        if (SwingUtilities.isEventDispatchThread()) {
            // Reset the network interface list to its defaults
            panel.resetToDefault(handler);
            revalidate();
            
            // Cleared so the following doClick counts as a new choice in actionPerformed, which
            // sets the changed flag and disables the list.
            chosenButton = null;
            enabledAutoDetectionButton.setSelected(handler.getAutoDetectDefault());
            disabledAutoDetectionButton.setSelected(!handler.getAutoDetectDefault());
            if(!defaultButton.isEnabled()) {
            	defaultButton.setEnabled(true);
            }
            // doClick fires the action listener on the EDT, so the "All network interfaces" choice
            // goes through the same path as a user click.
            defaultButton.doClick();

        } else {
            // invokes itself in EventDispatchThread
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    resetPanelToDefault(handler);
                };
            });
        }
    }
    /**
     * This method is used to refresh the network interface list
     * without getting rid of previous settings
	 *  
     * @param handler 
     */
	public void refresh(final SlpPreferenceStoreHandler handler) {
		if (SwingUtilities.isEventDispatchThread()) {
			// refresh the network interface and do not reset the IDs
			panel.refresh(handler, false);
			// refresh may re-enable the list, so it is disabled again unless specific interfaces
			// are chosen.
			if (!selectedButton.isSelected()) {
				panel.setEnabled(false);
			}
			// Marked changed so OK writes the refreshed list even if the user touched nothing
			// else.
			setChanged(true);
		} else {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					refresh(handler);

				}
			});
		}
	}
    /**
     * Disposing all the listeners
     */
    public void dispose(){
        // chosenButton is null after a reset until a click sets it again; it is also always one of
        // the buttons below, so this removal repeats one of theirs.
        chosenButton.removeActionListener(this);
        defaultButton.removeActionListener(this);
        disabledAutoDetectionButton.removeActionListener(this);
        enabledAutoDetectionButton.removeActionListener(this);
        selectedButton.removeActionListener(this);
        panel.dispose();
    }
    /**
     * Retrieve the list of Network interfaces that is currently selected in the panel
     * If All network interfaces is selected, we will return an empty list
     * @return the list of Network Interfaces
     */
    public ArrayList<NetworkInterfaceInfo> getListOfChosenNetworkInterfaceID(){
     // Decided by the selection state, since chosenButton may be an auto-detection button; an
     // empty list stands for "all interfaces".
     if(defaultButton.isSelected()){
         return new ArrayList<NetworkInterfaceInfo>();
     }else{
         return panel.getSelectedNetworkInterfaceID();
     }
    }
    
	/**
	 * Checking if automatic discovery is enabled
	 * 
	 * @return true if enabled false other wise
	 */
	public boolean isAutoDetectionEnabled() {
		return enabledAutoDetectionButton.isSelected();
	}

	/**
	 * Checking if the default selected button is chosen
	 * 
	 * @return true if that button has been chosen, false other wise
	 */
    public boolean isDefaultChosen(){
        return defaultButton.isSelected();
    }

    public void actionPerformed(ActionEvent e) {
        // A click on the already-chosen button is ignored, so reselecting it does not mark the
        // panel changed.
        if(chosenButton != e.getSource()){
            chosenButton = (JRadioButton)e.getSource();
            if (chosenButton == selectedButton) {
                panel.setEnabled(true);
            }
            if (chosenButton == defaultButton) {
                panel.setEnabled(false);
            }
            setChanged(true);
        }
 }
    
    // A flag for the setChange()/isChange() method
    private boolean isChanged = false;
    /**
     * A flag used to monitor if changes occurs in the panel or not.
     * This will allow the preference page to know if it need to take action
     * to save the panel or not.
     * 
     * @param changed status of the panel
     */
    void setChanged(boolean changed){
    	this.isChanged = changed;
    	// Clearing also clears the check list's own flag, since isChanged reports a change if
    	// either flag is set.
    	if(!changed){
    		// We force the network interface panel to also turn of their change
    		// monitor since both panel needs to have a signal in order to 
    		// not save them
    		panel.setChange(changed);
    	}
    }
    /**
     * A flag used to monitor if changes occurs in the panel or not
     * This will allow the preference page to know if it need to take action
     * to save the panel or not.
     * @return true if changes occured, false other wise
     */
    boolean isChanged(){
    	// True when this panel or the interface check list has an unsaved change.
    	return isChanged || panel.isChange();
    }
}
