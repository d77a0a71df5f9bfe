package com.tallarix.common.connection.util.cache;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the {@link IURLTranslator}s by the URL prefix they translate.
 */
public class URLTranslatorRegistry {
	private static final URLTranslatorRegistry instance = new URLTranslatorRegistry();

	private final Map<String, IURLTranslator> translators = new ConcurrentHashMap<String, IURLTranslator>();

	public static URLTranslatorRegistry getDefault() {
		return instance;
	}

	public void registerTranslator(String prefix, IURLTranslator translator) {
		// A prefix registered again replaces its translator.
		translators.put(prefix, translator);
	}

	/**
	 * Translates the URL with the translator whose prefix it starts with. A URL that no
	 * translator's prefix matches is taken as it is.
	 */
	public URL translateURL(String url) throws MalformedURLException {
		// The map has no order, so when several prefixes match, e.g. "img:" and "img:/", which
		// translator wins is not fixed.
		for (Map.Entry<String, IURLTranslator> entry : translators.entrySet()) {
			if (url.startsWith(entry.getKey())) {
				// The translator's answer is returned as is, null included.
				return entry.getValue().translateURL(url);
			}
		}
		return new URL(url);
	}
}
