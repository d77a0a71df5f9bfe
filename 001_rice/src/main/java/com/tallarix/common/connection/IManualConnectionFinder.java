package com.tallarix.common.connection;

/**
 * A connection finder whose connections are added and removed by hand.
 */
public interface IManualConnectionFinder extends IConnectionFinder {
	public void addConnectionSettings(ConnectionSettings settings);

	/**
	 * Removes by node-id, the key that connections are identified by.
	 */
	public void removeConnectionSettings(String unique);

	public void removeConnectionSettings(ConnectionSettings settings);
}
