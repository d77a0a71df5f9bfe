package com.tallarix.common.connection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the manual connection finder and the automatic ones, and offers them joined: all
 * automatic finders as one, and the manual finder together with the automatic ones.
 */
public class ConnectionManager {
	/**
	 * Shared by the whole process. The joined finders read the manual finder and the automatic
	 * list at each call, so later changes show in them.
	 */
	private static final ConnectionManager instance = new ConnectionManager();

	private IManualConnectionFinder manualConnectionFinder;
	/**
	 * Copy-on-write, so a joined finder can copy the list while another thread adds to it.
	 * addIfAbsent keeps the same finder out of it twice.
	 */
	private final CopyOnWriteArrayList<IConnectionFinder> automaticFinders = new CopyOnWriteArrayList<IConnectionFinder>();
	private final IConnectionFinder automaticConnections = new JoinedConnectionFinder(false);
	private final IConnectionFinder totalConnections = new JoinedConnectionFinder(true);

	public static ConnectionManager getDefault() {
		return instance;
	}

	public IManualConnectionFinder getManualConnectionFinder() {
		return manualConnectionFinder;
	}

	public void setManualConnectionFinder(IManualConnectionFinder finder) {
		manualConnectionFinder = finder;
	}

	/**
	 * Adds a finder to the automatic ones; a finder that is already there is not added twice.
	 */
	public void addAutomaticConnections(IConnectionFinder finder) {
		automaticFinders.addIfAbsent(finder);
	}

	/**
	 * @return One finder over all automatic finders.
	 */
	public IConnectionFinder getAutomaticConnections() {
		return automaticConnections;
	}

	/**
	 * @return One finder over the manual finder (as it is set at the time of each call) and all
	 *         automatic finders.
	 */
	public IConnectionFinder getTotalConnectionFinder() {
		return totalConnections;
	}

	/**
	 * Asks each joined finder in turn and puts their answers together.
	 */
	private class JoinedConnectionFinder implements IConnectionFinder {
		private final boolean withManual;

		JoinedConnectionFinder(boolean withManual) {
			this.withManual = withManual;
		}

		private List<IConnectionFinder> finders() {
			List<IConnectionFinder> finders = new ArrayList<IConnectionFinder>();
			// Read once, so a concurrent change of the manual finder cannot slip between the null
			// check and the add.
			IManualConnectionFinder manual = manualConnectionFinder;
			// The manual finder goes first, so getConnection prefers a manual connection over a
			// discovered one with the same node-id.
			if (withManual && manual != null) {
				finders.add(manual);
			}
			finders.addAll(automaticFinders);
			return finders;
		}

		@Override
		public ConnectionSettings getConnection(String unique, boolean forceRefresh) {
			for (IConnectionFinder finder : finders()) {
				ConnectionSettings settings = finder.getConnection(unique, forceRefresh);
				if (settings != null) {
					return settings;
				}
			}
			return null;
		}

		@Override
		public List<ConnectionSettings> getConnections(boolean forceRefresh) {
			List<ConnectionSettings> connections = new ArrayList<ConnectionSettings>();
			for (IConnectionFinder finder : finders()) {
				// Connections are not merged: a node-id that two finders know appears twice.
				connections.addAll(finder.getConnections(forceRefresh));
			}
			return connections;
		}

		@Override
		public List<ConnectionSettings> getConnectionsForEquipmentType(String equipmentType) {
			List<ConnectionSettings> connections = new ArrayList<ConnectionSettings>();
			for (IConnectionFinder finder : finders()) {
				connections.addAll(finder.getConnectionsForEquipmentType(equipmentType));
			}
			return connections;
		}
	}
}
