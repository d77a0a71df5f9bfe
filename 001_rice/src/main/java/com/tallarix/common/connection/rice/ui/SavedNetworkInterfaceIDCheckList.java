/*
 * Shows the network interfaces known to an SlpPreferenceStoreHandler as a vertical list of
 * SavedNetworkInterfaceIDItem check boxes and reports which ones are ticked. Each refresh shows a
 * progress bar, cancels any running load and starts a SwingWorker that fetches the available and
 * chosen interfaces off the event thread. done() then builds one box per available interface,
 * ticks those matching a chosen one, and adds ticked boxes for chosen interfaces with no match.
 * The changed flag is raised after each load and on every toggle, and the enabled state is
 * remembered so that boxes built later pick it up.
 */
package com.tallarix.common.connection.rice.ui;

import com.tallarix.common.connection.rice.SlpPreferenceStoreHandler;
import com.tallarix.common.connection.slp.NetworkInterfaceInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class SavedNetworkInterfaceIDCheckList extends JPanel implements ItemListener
{
	private static final long serialVersionUID = 1L;
	/**
	 * Holds every box currently in the panel, in layout order; getSelectedNetworkInterfaceID and
	 * setEnabled walk it.
	 */
	private ArrayList<SavedNetworkInterfaceIDItem> listOfCheckBoxes = new ArrayList<SavedNetworkInterfaceIDItem>();
	private SwingWorker<ArrayList<NetworkInterfaceInfo>, Object> worker = null;
	/**
	 * Remembered so that done() can apply it to boxes created after setEnabled was called.
	 */
	private boolean enabledState = true;
	// Set once done() has laid out the boxes of the current load.
	private volatile boolean laidOut = false;
	
	public SavedNetworkInterfaceIDCheckList(final SlpPreferenceStoreHandler handler)
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		refresh(handler, false);
	}
	
	/**
	 * Sorts in place by NetworkInterfaceInfo ordering and adds each box followed by a 5-pixel gap.
	 * Interfaces not found or not up get a red note.
	 */
	private void sortAndLayoutAvailableList(ArrayList<NetworkInterfaceInfo> availableNetworkInterfaceID)
	{
		Collections.sort(availableNetworkInterfaceID);
		for (Iterator<NetworkInterfaceInfo> it = availableNetworkInterfaceID.iterator(); it.hasNext();)
		{
			NetworkInterfaceInfo id = it.next();
			SavedNetworkInterfaceIDItem check = new SavedNetworkInterfaceIDItem(id);
			check.addItemListener(this);
			if (!check.getNetworkInterfaceInfo().isFound() || !check.getNetworkInterfaceInfo().isUp())
			{
				check.addNoteToDisplayName(" (No connection found)", SavedNetworkInterfaceIDItem.BOLD_RED_COLOR_STYLE);
			}
			listOfCheckBoxes.add(check);
			check.setAlignmentX(Component.LEFT_ALIGNMENT);
			add(check);
			add(Box.createRigidArea(new Dimension(0, 5)));
		}
	} 
	
	/**
	 * Runs after the available boxes exist, so each chosen interface either ticks its matching box
	 * or, when none matches, gets its own ticked box with a red note. With available A and B and
	 * chosen B and C, box B is ticked and a new ticked C box is appended, giving A, B, C.
	 */
	private void sortAndLayoutChosenList(ArrayList<NetworkInterfaceInfo> chosenList)
	{
		if (chosenList == null || chosenList.isEmpty()) { return; }
		Collections.sort(chosenList);
		for (Iterator<NetworkInterfaceInfo> iter = chosenList.iterator(); iter.hasNext();)
		{
			NetworkInterfaceInfo chosenID = iter.next();
			boolean found = false;
			for (Iterator<SavedNetworkInterfaceIDItem> iterator = listOfCheckBoxes.iterator(); iterator.hasNext();)
			{
				SavedNetworkInterfaceIDItem checkboxID = iterator.next();
				if (NetworkInterfaceInfo.isRepresentTheSameNetworkInterface(chosenID, checkboxID.getNetworkInterfaceInfo()))
				{
					checkboxID.setSelected(true);
					found = true;
					break;
				}
			}
			/*
			 * Create a new check box if the chosenID does not match any of the existing check boxes.
			 */
			if (!found)
			{
				SavedNetworkInterfaceIDItem nonExistCheckBoxID = new SavedNetworkInterfaceIDItem(chosenID);
				nonExistCheckBoxID.setSelected(true);
				nonExistCheckBoxID.addNoteToDisplayName(" (Adapter not found)", SavedNetworkInterfaceIDItem.BOLD_RED_COLOR_STYLE);
				nonExistCheckBoxID.addItemListener(this);
				listOfCheckBoxes.add(nonExistCheckBoxID);
				nonExistCheckBoxID.setAlignmentX(Component.LEFT_ALIGNMENT);
				add(nonExistCheckBoxID);
				add(Box.createRigidArea(new Dimension(0, 5)));
			}
		}
	} 
	
	public void resetToDefault(SlpPreferenceStoreHandler handler) {
		refresh(handler, true);
	}

	/**
	 * Clears the boxes before starting the worker, so until done() runs the panel holds only the
	 * progress bar and label. With defaults true the saved choices are not read, so no box starts
	 * ticked.
	 */
	public void refresh(final SlpPreferenceStoreHandler handler, final boolean defaults)
	{
		this.removeAll();
		JProgressBar jpb = new JProgressBar();
		jpb.setIndeterminate(true);
		add(jpb);
		add(new JLabel("Loading network interface list..."));
		listOfCheckBoxes.clear();
		laidOut = false;
		
		// Cancelling makes the old worker's done() return early, so a stale load never lays out
		// over the new one.
		if (worker != null && !worker.isDone()) {
			worker.cancel(true);
		}

		worker = new SwingWorker<ArrayList<NetworkInterfaceInfo>, Object>() {
			
			private ArrayList<NetworkInterfaceInfo> finalAvailableList;
			private ArrayList<NetworkInterfaceInfo> finalChosenList;
			
			@Override
			protected ArrayList<NetworkInterfaceInfo> doInBackground() throws Exception {
				ArrayList<NetworkInterfaceInfo> newAvailableList = handler.getListOfSavedNetworkInterfaceIDsAvailableNow();
				ArrayList<NetworkInterfaceInfo> chosenList = (defaults?null:handler.getChosenNICsFromStorage());
				if (newAvailableList == null) {
					newAvailableList = new ArrayList<NetworkInterfaceInfo>();
				}
				if (chosenList == null) {
					chosenList = new ArrayList<NetworkInterfaceInfo>();
				}
				//Give the found stuff a chance to cache the IP address.
				finalAvailableList = newAvailableList;
				finalChosenList = chosenList;
				for (NetworkInterfaceInfo info : finalAvailableList) {
					info.updateCache();
				}
				for (NetworkInterfaceInfo info : finalChosenList) {
					info.updateCache();
				}
				// A copy, since done() sorts the chosen list while a caller may read the result.
				return new ArrayList<NetworkInterfaceInfo>(finalChosenList);
			}
			
			@Override
			protected void done() {
				// A cancelled worker leaves the panel as the newer refresh set it up.
				if (isCancelled()) {
					return;
				}
				// Removes the progress bar and label before any box is added.
				SavedNetworkInterfaceIDCheckList.this.removeAll();
				sortAndLayoutAvailableList(finalAvailableList);
				sortAndLayoutChosenList(finalChosenList);
				SavedNetworkInterfaceIDCheckList.this.setSize(getPreferredSize());
				// Marks the panel changed after every load, including the first one started by the
				// constructor.
				setChange(true);
				setEnabled(enabledState);
				laidOut = true;
			}
			
		};
		worker.execute();
	}
	
	/**
	 * Cancels any load and detaches this panel from every box. The boxes stay in the panel, but
	 * their toggles no longer set the changed flag.
	 */
	public void dispose()
	{
		if (worker != null) {
			worker.cancel(true);
		}
		for (int i = 0; i < listOfCheckBoxes.size(); i ++)
		{
			SavedNetworkInterfaceIDItem checkBox = listOfCheckBoxes.get(i);
			checkBox.removeItemListener(this);
		}
		listOfCheckBoxes.clear();
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		setChange(true);
	}
	
	/**
	 * Read and written only through the synchronized setChange and isChange.
	 */
	private boolean changed = false;
	
	public synchronized void setChange(boolean changed)
	{
		this.changed = changed;
	}
	
	public synchronized boolean isChange()
	{
		return changed;
	}
	
	public ArrayList<NetworkInterfaceInfo> getSelectedNetworkInterfaceID()
	{
		// Blocks the caller until loading finishes. Until done() has laid out the boxes, which it
		// does later on the event thread, the selections are the saved ones that it will check.
		// Interruption or failure is ignored and yields whatever boxes exist.
		if (worker != null && !worker.isCancelled() && !laidOut) {
			try {
				return new ArrayList<NetworkInterfaceInfo>(worker.get());
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		}
		// After layout, the result follows the boxes in layout order, including those added for
		// missing adapters.
		ArrayList<NetworkInterfaceInfo> listOfChosenNetworkInterfaceIDs = new ArrayList<NetworkInterfaceInfo>();
		for (Iterator<SavedNetworkInterfaceIDItem> it = listOfCheckBoxes.iterator(); it.hasNext();)
		{
			SavedNetworkInterfaceIDItem box = it.next();
			if (box.isSelected())
			{
				listOfChosenNetworkInterfaceIDs.add(box.getNetworkInterfaceInfo());
			}
		}
		return listOfChosenNetworkInterfaceIDs;
	}
	
	@Override
	public void setEnabled(boolean enable)
	{
		// Overrides JComponent.setEnabled without calling it, so only the boxes change and the
		// panel's own enabled property does not.
		enabledState = enable;
		for (Iterator<SavedNetworkInterfaceIDItem> it = listOfCheckBoxes.iterator(); it.hasNext();)
		{
			SavedNetworkInterfaceIDItem box = it.next();
			box.setEnabled(enable);
		}
	}
}
