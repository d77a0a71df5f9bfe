/*
 * Keeps manually entered connection settings in memory, keyed by each entry's "node-id" setting.
 * When built with a file store, it writes them back to that store as XML after every add or
 * remove. Lookups and lists read only the in-memory map, so the forceRefresh variants behave like
 * the plain ones. Loading goes through restoreState, which rebuilds each child with
 * ConnectionSettingsPersistable, and saving goes through saveState, which writes only entries
 * marked to be remembered. As an IPersistableElement it names ManualConnectionFinderFactory as the
 * factory that rebuilds it from a memento.
 */
package com.tallarix.common.connection.rice.manualsettings;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.connection.IManualConnectionFinder;
import com.tallarix.common.connection.rice.util.ConnectionSettingsPersistable;
import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualConnectionFinder extends PlatformObject implements IManualConnectionFinder, IPersistableElement {
	private static Logger cat = LoggerFactory.getLogger(ManualConnectionFinder.class);
	/**
	 * Keyed by the "node-id" setting, so a later entry with the same id replaces the earlier one,
	 * and a null id is an allowed HashMap key.
	 */
	private Map<String, ConnectionSettings> connectionSettings = new HashMap<String, ConnectionSettings>();
	public final static String TAG_URI = "uri";
	public final static String TAG_CONNECTION_SETTINGS = "ConnectionSettings";
	public final static String TAG_MANUAL_CONNECTION_SETTIGNS_FINDER_ROOT = "ManualConnectionSettings";
	public final static String TAG_FACTORY_ID = "FactoryID";
	private IFileStore myFileStore = null; //Can be null --> Means don't store settings persistently

	public ManualConnectionFinder() {}

	/**
	 * Builds the map from a memento with no file store, so later adds and removes are not written
	 * anywhere.
	 */
	public ManualConnectionFinder(IMemento memento) throws URISyntaxException {
		restoreState(memento);
	}

	/**
	 * Loads from the store only when the file exists. A missing file, a null stream from
	 * openInputStreamSafe or unparsable XML leaves the map empty. Because myFileStore is already
	 * set when restoreState runs, a readable uri entry in the file replaces the store.
	 */
	public ManualConnectionFinder(IFileStore fileStore) throws IOException {
		myFileStore = fileStore;
		if (myFileStore.fetchInfo().exists()) {
			InputStream inStream = IOUtils.openInputStreamSafe(myFileStore);
			if (inStream != null) {
				try {
					XMLMemento memento = XMLMemento.createReadRoot(new InputStreamReader(inStream));
					// The reader has already consumed the stream, so it is closed before
					// restoring. If parsing throws, the catch closes it.
					inStream.close();
					restoreState(memento);
				}  catch (WorkbenchException e) {
					// Do nothing on persistence settings.
					inStream.close();
				}
			}
		}
	}
	
	/**
	 * The string is resolved through EFS, so a malformed URI throws URISyntaxException and an
	 * unsupported scheme throws CoreException before anything is read.
	 */
	public ManualConnectionFinder(String uri) throws URISyntaxException, IOException, CoreException {
		this(EFS.getStore(new URI(uri)));
	}

	/**
	 * Callers pass saveState false while restoring, so reading a file does not rewrite it.
	 */
	private void addConnectionSettingsInternal(ConnectionSettings settings, boolean saveState) {
		connectionSettings.put(settings.getSetting("node-id"), settings);
		
		if (saveState) {
			saveStateInternal();
		}
	}
	
	/**
	 * Drops any entry with the same node-id first, then stores this one. With a file store, the
	 * whole map is rewritten once, after the put.
	 */
	public void addConnectionSettings(ConnectionSettings settings) {
		removeConnectionSettingsInternal(settings, false);
		addConnectionSettingsInternal(settings, myFileStore != null);
	}

	/**
	 * Saves whenever a store is set, even if no entry had this key.
	 */
	public void removeConnectionSettings(String unique) {
		connectionSettings.remove(unique);
		if (myFileStore != null) {
			saveStateInternal();
		}
	}
	
	public void removeConnectionSettings(ConnectionSettings settings) {
		removeConnectionSettingsInternal(settings, myFileStore != null);
	}

	private void removeConnectionSettingsInternal(ConnectionSettings settings, boolean saveState) {
		connectionSettings.remove(settings.getSetting("node-id"));
		
		if (saveState) {
			saveStateInternal();
		}
	}

	@Override
	public ConnectionSettings getConnection(String unique) {
		return connectionSettings.get(unique);
	}
	@Override
	public ConnectionSettings getConnection(String unique, boolean forceRefresh) {
		// Nothing backs this finder but the map, so forceRefresh has no effect.
		return getConnection(unique);
	}

	@Override
	public List<ConnectionSettings> getConnections() {
		// Returns a fresh list, so callers can change it without touching the map. Its order
		// follows HashMap iteration and is not fixed.
		List<ConnectionSettings> retList = new LinkedList<ConnectionSettings>();
		for (Iterator<ConnectionSettings> settingsIterator = connectionSettings.values().iterator(); settingsIterator.hasNext();) {
			retList.add(settingsIterator.next());
		}
		return retList;
	}

	@Override
	public List<ConnectionSettings> getConnections(boolean forceRefresh) {
		return getConnections();
	}

	@Override
	public List<ConnectionSettings> getConnectionsForEquipmentType(String equipmentType) {
		List<ConnectionSettings> retList = new LinkedList<ConnectionSettings>();
		for (Iterator<ConnectionSettings> settingsIterator = connectionSettings.values().iterator(); settingsIterator.hasNext();) {
			ConnectionSettings settings = settingsIterator.next();
			// equals is called on the argument, so a null equipmentType throws
			// NullPointerException. Entries without an equipmentType setting never match.
			if (equipmentType.equals(settings.getSetting("equipmentType"))) {
				retList.add(settings);
			}
		}
		return retList;
	}
	@Override
	public String getFactoryId() {
		return ManualConnectionFinderFactory.ID;
	}

	private void saveStateInternal() {
		// add and remove return nothing, so a failed write is reported in the log.
		IStatus status = saveState();
		if (!status.isOK()) {
			cat.error(status.getMessage(), status.getException());
		}
	}
	
	/**
	 * Serialises the map into a new root memento and writes it to the store. The result is OK only
	 * when the stream opened and the write reported no error. No store, or a null stream, gives an
	 * error status that carries no exception.
	 */
	public IStatus saveState() {
		IStatus retStatus = null;
		XMLMemento memento = XMLMemento.createWriteRoot(TAG_MANUAL_CONNECTION_SETTIGNS_FINDER_ROOT);
		saveState(memento);
		if (myFileStore != null) {
			try {
				OutputStream stream = IOUtils.openOutputStreamSafe(myFileStore);
				if (stream != null) {
					PrintWriter writer = new PrintWriter(stream);
					memento.save(writer);
					stream.close();
					// PrintWriter keeps write errors to itself, so they are asked for here.
					if (writer.checkError()) {
						throw new IOException("Unable to write " + myFileStore);
					}
					retStatus = Status.OK_STATUS;
				}
			} catch (IOException ex) {
				retStatus = new Status(IStatus.ERROR, "com.tallarix.common.connection.rice", IStatus.ERROR, "Unable to save state.", ex);
			}
		}
		if (retStatus == null) {
			retStatus = new Status(IStatus.ERROR, "com.tallarix.common.connection.rice", IStatus.ERROR, "Unable to save state.  Unknown reason.", null);
		}
		return retStatus;
	}

	@Override
	public void saveState(IMemento memento) {
		if (myFileStore != null) {
			// The store URI is written first so that restoreState can point a finder back at the
			// same file.
			memento.putString(TAG_URI, myFileStore.toURI().toString());
		}
		for (Iterator<ConnectionSettings> settingsIterator = connectionSettings.values().iterator(); settingsIterator.hasNext();) {
			ConnectionSettings settings = settingsIterator.next();
			// Only entries whose rememberConnection setting is exactly "true" are persisted. All
			// others live only in memory.
			if (Boolean.TRUE.toString().equals(settings.getSetting("rememberConnection"))) {
				ConnectionSettingsPersistable persistent = new ConnectionSettingsPersistable(settings);
				persistent.saveState(memento.createChild(TAG_CONNECTION_SETTINGS));
			}
		}
	}

	public void restoreState(IMemento memento) {
		try {
			// The store is replaced only when one is already set. A missing or bad uri entry keeps
			// the current store, because every exception here is swallowed.
			if (myFileStore != null) {
				myFileStore = EFS.getStore(new URI(memento.getString(TAG_URI)));
			}
		} catch(Exception ex) {
			//Ignore and continue.
		}

		IMemento allSettings[] = memento.getChildren(TAG_CONNECTION_SETTINGS);
		for (int i = 0; i < allSettings.length; i++) {
			ConnectionSettingsPersistable persistent = new ConnectionSettingsPersistable();
			persistent.restoreState(allSettings[i]);
			// Each restored child goes through the same node-id keying as an addition, with saving
			// off so that restoring never writes.
			addConnectionSettingsInternal(persistent.getConnectionSettings(), false);
		}
	}
}
