/*
 * Recreates a ManualConnectionFinder from a memento when the workbench calls the factory
 * registered under ID, and holds one process-wide default finder that other code sets and reads.
 */
package com.tallarix.common.connection.rice.manualsettings;

import java.net.URISyntaxException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IElementFactory;
import org.eclipse.ui.IMemento;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManualConnectionFinderFactory implements IElementFactory {
	private static Logger cat = LoggerFactory.getLogger(ManualConnectionFinderFactory.class);
	/**
	 * ManualConnectionFinder.getFactoryId returns this, so the mementos it writes are routed back
	 * here.
	 */
	public static final String ID = "com.tallarix.rice.dashboardsuite.connection.ManualConnectionFinderFactory";
	/**
	 * Null until setDefaultConnectionFinder is called.
	 */
	private static ManualConnectionFinder defaultFinder;
	
	public static ManualConnectionFinder getDefaultConnectionFinder() {
		return defaultFinder;
	}
	
	public static void setDefaultConnectionFinder(ManualConnectionFinder finder) {
		defaultFinder = finder;
	}

	@Override
	public IAdaptable createElement(IMemento memento) {
		ManualConnectionFinder finder = null;
		try {
			finder = new ManualConnectionFinder(memento);
		} catch (URISyntaxException ex) {
			cat.error("Unable to restore manual connections.", ex);
		}
		return finder;
	}
}
