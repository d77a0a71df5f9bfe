package com.tallarix.common.connection.rice.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts the plug-in in its host: an embedded Equinox holding the plug-in and the bundles it
 * needs. Prints each connection finder service's type and the node-id of each of its connections,
 * then leaves the OSGi console open until "exit".
 * Usage: java -jar host/target/rice-host-1.0.0.jar [AREA]; AREA holds the install area (with its
 * images folder), the instance area and the framework storage.
 */
public class RiceHost {
	public static final String PLUGIN_ID = "com.tallarix.common.connection.rice";
	public static final String CONNECTION_FINDER = "com.tallarix.common.connection.IConnectionFinder";
	/**
	 * Started in this order, the plug-in last, after SCR and the runtime.
	 */
	private static final String[] STARTED = {"org.apache.felix.scr", "org.eclipse.equinox.common",
			"org.eclipse.core.runtime", PLUGIN_ID};
	private static final String[] CONSOLE = {"org.apache.felix.gogo.runtime", "org.apache.felix.gogo.command",
			"org.eclipse.equinox.console"};

	public static void main(String[] args) throws Exception {
		// Home is the folder of the jar holding this class; the bundles folder and the default
		// area lie beside it.
		File home = new File(RiceHost.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		File area = args.length > 0 ? new File(args[0]) : new File(home, "area");
		Framework framework = start(new File(home, "bundles"), area, true);
		BundleContext context = framework.getBundleContext();
		Bundle plugin = bundle(context, PLUGIN_ID);
		System.out.println(PLUGIN_ID + " is " + (plugin.getState() == Bundle.ACTIVE ? "ACTIVE" : "not active"));

		// The interface is loaded through the plug-in bundle, so the method is the one the
		// services implement; the host itself has no such class.
		Method getConnections = plugin.loadClass(CONNECTION_FINDER).getMethod("getConnections");
		// getAllServiceReferences does not check that the caller sees the same interface class.
		for (ServiceReference<?> reference : context.getAllServiceReferences(CONNECTION_FINDER, null)) {
			System.out.println(CONNECTION_FINDER + " " + reference.getProperty("ConnectionFinder.type") + ":");
			for (Object settings : (List<?>) getConnections.invoke(context.getService(reference))) {
				// Settings objects come from the plug-in's class loader as well, so they are read
				// by reflection.
				System.out.println("  " + settings.getClass().getMethod("getSetting", String.class).invoke(settings, "node-id"));
			}
		}
		console(context);
		// Waits for the bundles to stop; exit then ends the threads the framework and bundles
		// leave running.
		framework.stop();
		framework.waitForStop(0);
		System.exit(0);
	}

	/**
	 * The OSGi console: reads commands from standard input and runs them in a Gogo session, whose
	 * commands the Equinox console bundle adds, until "exit" or the end of the input.
	 */
	private static void console(BundleContext context) throws Exception {
		Bundle gogo = bundle(context, "org.apache.felix.gogo.runtime");
		Class<?> processor = gogo.loadClass("org.apache.felix.service.command.CommandProcessor");
		Method execute = gogo.loadClass("org.apache.felix.service.command.CommandSession").getMethod("execute", CharSequence.class);
		// Gogo replaces System.out and System.err, so the session writes to the plain descriptors.
		PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true);
		// The first command processor service makes the session.
		Object session = processor.getMethod("createSession", InputStream.class, OutputStream.class, OutputStream.class)
				.invoke(context.getService(context.getAllServiceReferences(processor.getName(), null)[0]), System.in, out,
						new FileOutputStream(FileDescriptor.err));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		out.print("osgi> ");
		for (String line = in.readLine(); line != null && !line.trim().equals("exit"); line = in.readLine()) {
			try {
				// Blank lines are not run; a failing command arrives wrapped, and only its cause
				// is printed before the next prompt.
				Object result = line.isBlank() ? null : execute.invoke(session, line);
				if (result != null) {
					out.println(result);
				}
			} catch (InvocationTargetException e) {
				out.println(e.getCause());
			}
			out.print("osgi> ");
		}
	}

	/**
	 * Starts Equinox with every bundle in the bundles folder installed, and starts SCR, the
	 * runtime and the plug-in (and the console, when asked).
	 */
	public static Framework start(File bundles, File area, boolean console) throws Exception {
		File install = new File(area, "install");
		// mkdirs also makes the area and install folders.
		new File(install, "images").mkdirs();
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Constants.FRAMEWORK_STORAGE, new File(area, "configuration").getAbsolutePath());
		// The storage is cleaned when this framework is first initialized, so each launch installs
		// the bundles afresh.
		properties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// The area properties are given as URIs.
		properties.put("osgi.install.area", install.toURI().toString());
		properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		// The first framework factory on the class path is used.
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(properties);
		framework.start();
		BundleContext context = framework.getBundleContext();
		File[] jars = bundles.listFiles((dir, name) -> name.endsWith(".jar"));
		// Sorted so bundles install in the same order on every run.
		Arrays.sort(jars);
		for (File jar : jars) {
			String name;
			try (JarFile file = new JarFile(jar)) {
				// The symbolic name may carry directives after ";", such as singleton.
				name = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			}
			// Plain jars are no bundles, and the framework itself is the system bundle.
			if (name != null && !name.startsWith("org.eclipse.osgi;") && !name.equals("org.eclipse.osgi")) {
				context.installBundle(jar.toURI().toString());
			}
		}
		// Resolved bundles are read by the extension registry, such as org.eclipse.ui with its
		// extension points.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		if (console) {
			// The console bundles start before the plug-in when asked.
			for (String name : CONSOLE) {
				bundle(context, name).start();
			}
		}
		for (String name : STARTED) {
			bundle(context, name).start();
		}
		return framework;
	}

	/**
	 * @return The installed bundle of that symbolic name.
	 */
	public static Bundle bundle(BundleContext context, String symbolicName) {
		// The first bundle of that name is returned, whatever its version.
		for (Bundle bundle : context.getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		throw new IllegalStateException(symbolicName + " is not installed");
	}
}
