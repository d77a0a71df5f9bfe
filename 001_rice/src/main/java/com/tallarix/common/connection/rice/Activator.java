/*
 * On bundle start, records the shared instance and registers a translator that resolves "img:/"
 * URLs to image files. It then wires a manual finder, backed by an XML settings file, and an SLP
 * automatic finder into the default ConnectionManager, and passes the stored NIC selection to SLP
 * discovery. Finally it publishes the automatic, manual and total finders as IConnectionFinder
 * OSGi services, told apart by the PROP_CONNECTION_FINDER_TYPE property. getDefault returns null
 * before start and after stop.
 */
package com.tallarix.common.connection.rice;

import com.tallarix.common.connection.ConnectionManager;
import com.tallarix.common.connection.IConnectionFinder;
import com.tallarix.common.connection.rice.manualsettings.ManualConnectionFinder;
import com.tallarix.common.connection.slp.SlpConnectionFinder;
import com.tallarix.common.connection.slp.SlpConnectionFinderFactory;
import com.tallarix.common.connection.util.cache.IURLTranslator;
import com.tallarix.common.connection.util.cache.URLTranslatorRegistry;
import com.tallarix.rice.fileaccess.utils.IOUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Service property ({@value}).
	 */
	public static final String PROP_CONNECTION_FINDER_TYPE = "ConnectionFinder.type";
	/**
	 * Service property value ({@value}).
	 */
	public static final String VAL_CONNECTION_FINDER_MANUAL = "MANUAL";
	/**
	 * Service property value ({@value}).
	 */
	public static final String VAL_CONNECTION_FINDER_AUTOMATIC = "AUTOMATIC";
	/**
	 * Service property value ({@value}).
	 */
	public static final String VAL_CONNECTION_FINDER_TOTAL = "TOTAL";

	/** The plug-in ID */
	public static final String PLUGIN_ID = "com.tallarix.common.connection.rice";

	/** The shared instance */
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		// Set before any other work so getDefault works for code called from the rest of start.
		plugin = this;
		
		URLTranslatorRegistry.getDefault().registerTranslator("img:/", new IURLTranslator() {
			@Override
			public URL translateURL(String url) throws MalformedURLException {
				try {
					url = url.substring("img:/".length());
					// A dot after the first character means the name already carries an extension,
					// so it maps straight under platform:/base/images without checking the file
					// exists; "img:/icons/run.png" gives "platform:/base/images/icons/run.png".
					if (url.indexOf(".") > 0) {
						return new URL("platform:/base/images/"+url);
					}
					
					String tmpPath = null;
					// Without an extension, a leading folder path is split off: "icons/Run" gives
					// tmpPath "icons" and url "Run".
					if (url.indexOf('/') > 0) {
						tmpPath = url.substring(0, url.lastIndexOf('/'));
						url = url.substring(tmpPath.length() + 1);
					}
					
					// Lowercased here and in the filter so the file lookup ignores case.
					final String fileName = url.toLowerCase();
					
					Location location = Platform.getInstallLocation();
					if (location == null) {
						return null;
					}
					// Spaces are encoded because the URI constructor rejects raw spaces in the
					// install path.
					File file = new File(new URI(location.getURL().toString().replace(" ", "%20")));
					if (!file.exists()) {
						return null;
					}
					file = new File(file, "images");
					if (tmpPath != null) {
						file = new File(file, tmpPath);
					}
					if (!file.exists() || !file.isDirectory()) {
						return null;
					}
			
					// Only an exact "name.png", ".gif", ".jpg" or ".jpeg" passes; the startsWith
					// test just rejects other names early.
					final String[] files = file.list(new FilenameFilter() {
						@Override
						public boolean accept(final File dir, String name) {
							name = name.toLowerCase();
							if (!name.startsWith(fileName)) {
								return false;
							}
							if (name.equals(fileName + ".png") || 
								name.equals(fileName + ".gif") || 
								name.equals(fileName + ".jpg") || 
								name.equals(fileName + ".jpeg")) {
								return true;
							}
							return false;
						}
					});
					
					if (files == null || files.length <= 0) {
						return null;
					}
					
					// When several extensions match, the first name File.list returns wins, and
					// that order is not defined.
					File retFile = new File(file, files[0]);
					return retFile.toURI().toURL();
				} catch (Exception e) {
					// Any failure, such as a URISyntaxException, is rethrown as
					// MalformedURLException carrying the already prefix-stripped url.
					throw new MalformedURLException(url);
				}
			}
			
		});
		
		// The handler's stored preferences are read below to set the SLP network interfaces.
		SlpPreferenceStoreHandler handler = SlpPreferenceStoreHandler.getInstance();
		
		ConnectionManager.getDefault().setManualConnectionFinder(
				new ManualConnectionFinder(
						IOUtils.getUserApplicationFileStore("manualConnectionSettings.xml")));
		
		ConnectionManager.getDefault().addAutomaticConnections(
				SlpConnectionFinderFactory.getConnectionFinder("service:broadcast-equipment"));
		
		// All NICs are used unless the stored NIC-set flag is true, in which case the saved list
		// applies.
		SlpConnectionFinder.setListOfChosenNICs(handler.isAllNicsRequiredForSlp(),
                handler.getChosenNICsFromStorage());
		
		// Register the automatic connections service
		Hashtable<String, Object> serviceProps = new Hashtable<String, Object>();
		serviceProps.put(PROP_CONNECTION_FINDER_TYPE, VAL_CONNECTION_FINDER_AUTOMATIC);
		// The registered object is the instance held by ConnectionManager, so the service and the
		// manager share one finder.
		context.registerService(
				IConnectionFinder.class.getName(), 
				ConnectionManager.getDefault().getAutomaticConnections(), 
				serviceProps);
		

		// Register the manual connections service
		serviceProps = new Hashtable<String, Object>();
		serviceProps.put(PROP_CONNECTION_FINDER_TYPE, VAL_CONNECTION_FINDER_MANUAL);
		context.registerService(
				IConnectionFinder.class.getName(), 
				ConnectionManager.getDefault().getManualConnectionFinder(), 
				serviceProps);

		// Register the total connections service
		serviceProps = new Hashtable<String, Object>();
		serviceProps.put(PROP_CONNECTION_FINDER_TYPE, VAL_CONNECTION_FINDER_TOTAL);
		// Consumers pick one of the three registrations by filtering on the type property value.
		context.registerService(
				IConnectionFinder.class.getName(), 
				ConnectionManager.getDefault().getTotalConnectionFinder(),
				serviceProps);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop so getDefault returns null once shutdown begins.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
}
