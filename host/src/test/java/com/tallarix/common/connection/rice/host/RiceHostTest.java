/*
 * Starts the plug-in once for the whole class in an embedded Equinox through RiceHost.start, with
 * user.home and the install area inside a temporary folder, then checks it through the bundle: the
 * connection finder services it registers, that a remembered manual connection survives a bundle
 * restart, and how img: URLs map to files under the install area. Plug-in classes are loaded
 * through the bundle and reached by reflection through call. The manual test stops and restarts
 * the plug-in bundle.
 */
package com.tallarix.common.connection.rice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/**
 * The plug-in started in Equinox by the host; its classes are reached through the bundle.
 */
public class RiceHostTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static Framework framework;
	private static BundleContext context;
	private static Bundle plugin;
	private static File icons;

	@BeforeClass
	public static void startHost() throws Exception {
		// Set before the framework starts, so the plug-in's files land in the temporary folder
		// where the manual test looks for them.
		System.setProperty("user.home", folder.newFolder("home").getPath());
		File area = folder.newFolder("area");
		icons = new File(area, "install/images/icons");
		icons.mkdirs();
		// The upper-case name and extension let the translation test check a lookup that ignores
		// case and adds the extension.
		new File(icons, "Play.PNG").createNewFile();
		// No console; the bundles are read from target/bundles, relative to the working directory.
		framework = RiceHost.start(new File("target/bundles"), area, false);
		context = framework.getBundleContext();
		plugin = RiceHost.bundle(context, RiceHost.PLUGIN_ID);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		framework.stop();
		// Waits at most 10 seconds for the framework to stop.
		framework.waitForStop(10000);
	}

	private static Object finder(String type) throws Exception {
		// An LDAP filter on the service property, which must match exactly one service.
		ServiceReference<?>[] references = context.getAllServiceReferences(RiceHost.CONNECTION_FINDER,
				"(ConnectionFinder.type=" + type + ")");
		assertEquals(1, references.length);
		return context.getService(references[0]);
	}

	/** Calls the public method of that name and argument count that the class declares. */
	private static Object call(String className, Object target, String name, Object... args) throws Exception {
		// Takes the first public method with a matching name and argument count, inherited methods
		// included, so overloads with the same count are not told apart.
		for (Method method : plugin.loadClass(className).getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object settings(String nodeId, String remember) throws Exception {
		String className = "com.tallarix.common.connection.ConnectionSettings";
		Object settings = plugin.loadClass(className).getConstructor().newInstance();
		call(className, settings, "setPersistentSetting", "node-id", nodeId);
		call(className, settings, "setPersistentSetting", "rememberConnection", remember);
		return settings;
	}

	@Test
	public void startRegistersOneFinderServiceOfEachType() throws Exception {
		assertEquals(Bundle.ACTIVE, plugin.getState());
		Set<Object> types = new TreeSet<Object>();
		for (ServiceReference<?> reference : context.getAllServiceReferences(RiceHost.CONNECTION_FINDER, null)) {
			types.add(reference.getProperty("ConnectionFinder.type"));
		}
		assertEquals(new TreeSet<Object>(java.util.Arrays.asList("AUTOMATIC", "MANUAL", "TOTAL")), types);
		// Three references for three distinct types, so no type is registered twice.
		assertEquals(3, context.getAllServiceReferences(RiceHost.CONNECTION_FINDER, null).length);
	}

	@Test
	public void rememberedManualConnectionComesBackAfterARestart() throws Exception {
		String manual = "com.tallarix.common.connection.IManualConnectionFinder";
		Object finder = finder("MANUAL");
		call(manual, finder, "addConnectionSettings", settings("kept", "true"));
		call(manual, finder, "addConnectionSettings", settings("dropped", "false"));
		// The file already exists after the adds, before any restart.
		assertTrue(new File(System.getProperty("user.home"), ".rice/manualConnectionSettings.xml").isFile());

		plugin.stop();
		// Restarting the bundle makes the finder reload from the file, so the service is fetched
		// again.
		plugin.start();
		finder = finder("MANUAL");
		assertNotNull(call(manual, finder, "getConnection", "kept"));
		// Only the connection stored with rememberConnection "true" comes back.
		assertNull(call(manual, finder, "getConnection", "dropped"));
	}

	@Test
	public void imgUrlsAreTranslatedToImagesOfTheInstall() throws Exception {
		String registryClass = "com.tallarix.common.connection.util.cache.URLTranslatorRegistry";
		Object registry = call(registryClass, null, "getDefault");

		// "img:/icons/play" has no extension and is lower case, yet it resolves to the file
		// Play.PNG.
		assertEquals(new File(icons, "Play.PNG").toURI().toURL(), call(registryClass, registry, "translateURL", "img:/icons/play"));
		// A name that carries an extension maps to the platform base images folder, although no
		// logo.png was created.
		assertEquals(new URL("platform:/base/images/logo.png"), call(registryClass, registry, "translateURL", "img:/logo.png"));
		// With no extension and no matching file, the result is null.
		assertNull(call(registryClass, registry, "translateURL", "img:/icons/missing"));
	}
}
