package com.tallarix.rice.fileaccess.utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers around the user application folder, a folder under the user's home that is
 * created when something is first written to it.
 */
public class IOUtils {
	private static Logger cat = LoggerFactory.getLogger(IOUtils.class);

	/**
	 * @return The user application folder; it may not exist yet.
	 */
	public static File getUserApplicationFolder() {
		// user.home is read at each call, and nothing is created here.
		return new File(System.getProperty("user.home"), ".rice");
	}

	/**
	 * @return A file store for the named file in the user application folder.
	 */
	public static IFileStore getUserApplicationFileStore(String name) {
		return EFS.getLocalFileSystem().fromLocalFile(new File(getUserApplicationFolder(), name));
	}

	/**
	 * @return A stream to read the store, or null when it cannot be opened.
	 */
	public static InputStream openInputStreamSafe(IFileStore store) {
		try {
			// EFS.NONE means no options, and there is no progress monitor. The caller closes the
			// stream.
			return store.openInputStream(EFS.NONE, null);
		} catch (CoreException e) {
			cat.error("Unable to read " + store, e);
			return null;
		}
	}

	/**
	 * Creates the store's folder when it is missing.
	 * @return A stream to write the store, or null when it cannot be opened.
	 */
	public static OutputStream openOutputStreamSafe(IFileStore store) {
		try {
			// Without EFS.SHALLOW, mkdir also makes missing ancestor folders. An existing folder
			// is left as it is.
			store.getParent().mkdir(EFS.NONE, null);
			return store.openOutputStream(EFS.NONE, null);
		} catch (CoreException e) {
			// Failing to make the folder and failing to open the stream both give null.
			cat.error("Unable to write " + store, e);
			return null;
		}
	}
}
