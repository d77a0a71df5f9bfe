package com.tallarix.common.connection;

import java.util.List;

/**
 * Finds connections to equipment. Connections are identified by their "node-id" setting.
 */
public interface IConnectionFinder {
	/**
	 * @return The connection with the given node-id, or null; the last result is searched.
	 */
	public default ConnectionSettings getConnection(String unique) {
		// Does not force a refresh, so finders that keep a last result answer from it.
		return getConnection(unique, false);
	}

	/**
	 * @param forceRefresh True to look for connections again before searching.
	 * @return The connection with the given node-id, or null.
	 */
	public ConnectionSettings getConnection(String unique, boolean forceRefresh);

	/**
	 * @return The last result, looked for on the first call.
	 */
	public default List<ConnectionSettings> getConnections() {
		return getConnections(false);
	}

	/**
	 * @param forceRefresh True to look for connections again instead of giving the last result.
	 */
	public List<ConnectionSettings> getConnections(boolean forceRefresh);

	/**
	 * @return The connections whose "equipmentType" setting equals the given type.
	 */
	public List<ConnectionSettings> getConnectionsForEquipmentType(String equipmentType);
}
