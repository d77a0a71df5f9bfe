package com.tallarix.common.connection.rice.host;

import java.net.URL;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Opens the plug-in's preference pages as the workbench does: a JFace preference dialog with one
 * node for each page that the plug-in's plugin.xml registers, made from its class, under its name.
 * Usage: java -cp host/target/rice-host-1.0.0.jar com.tallarix.common.connection.rice.host.PreferencePageHost
 */
public class PreferencePageHost {
	/**
	 * The display must exist on this thread before any dialog is made.
	 */
	public static void main(String[] args) throws Exception {
		Display display = new Display();
		PreferenceManager manager = new PreferenceManager();
		// Every plugin.xml on the class path is seen; only the one whose URL holds the plug-in's
		// id is used.
		for (URL url : Collections.list(PreferencePageHost.class.getClassLoader().getResources("plugin.xml"))) {
			if (!url.toString().contains(RiceHost.PLUGIN_ID)) {
				continue;
			}
			// parse takes the URL as a string, so a plugin.xml inside a jar can be read too.
			NodeList pages = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.toString())
					.getElementsByTagName("page");
			for (int i = 0; i < pages.getLength(); i++) {
				Element page = (Element) pages.item(i);
				// Only page elements of the preference page extension point count; other extension
				// points may use the same tag.
				if ("org.eclipse.ui.preferencePages".equals(((Element) page.getParentNode()).getAttribute("point"))) {
					// Given only the class name, the node makes the page the first time it is
					// shown.
					manager.addToRoot(new PreferenceNode(page.getAttribute("id"), page.getAttribute("name"), null,
							page.getAttribute("class")));
				}
			}
		}
		// open blocks until the dialog is closed.
		new PreferenceDialog(null, manager).open();
		display.dispose();
	}
}
