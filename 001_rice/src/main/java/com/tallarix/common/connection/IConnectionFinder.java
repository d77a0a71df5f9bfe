package com.tallarix.common.connection;

import java.util.List;

/**
 * Finds connections to equipment. Connections are identified by their "node-id" setting.
 */
public interface IConnectionFinder {
	/**
	 * @return The connection with the given node-id, or null.
	 */
	public ConnectionSettings getConnection(String unique);

	/**
	 * @param forceRefresh True to look for connections again before searching.
	 * @return The connection with the given node-id, or null.
	 */
	public ConnectionSettings getConnection(String unique, boolean forceRefresh);

	public List<ConnectionSettings> getConnections();

	/**
	 * @param forceRefresh True to look for connections again instead of giving the last result.
	 */
	public List<ConnectionSettings> getConnections(boolean forceRefresh);

	/**
	 * @return The connections whose "equipmentType" setting equals the given type.
	 */
	public List<ConnectionSettings> getConnectionsForEquipmentType(String equipmentType);
}
