package com.tallarix.common.rossfiles.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * A {@link FileInputStream} that holds a shared lock on the whole file from open until
 * {@link #close()}, so no writer can lock the file while it is read.
 */
public class AutoLockingFileInputStream extends FileInputStream {
    private FileLock lock;

    /**
     * Opens the file and takes a shared lock on it.
     * @param file The file to read.
     * @throws IOException If the file cannot be opened or locked.
     */
    public AutoLockingFileInputStream(File file) throws IOException {
        super(file);
        try {
            // A FileInputStream channel is read-only, so the lock must be shared; 0 to
            // Long.MAX_VALUE covers the file even if it grows.
            lock = getChannel().lock(0, Long.MAX_VALUE, true);
        } catch (IOException | OverlappingFileLockException e) {
            // The file is closed when locking fails, so no descriptor is left open; an overlapping
            // lock means this JVM already holds one on the file.
            super.close();
            throw new IOException("Unable to lock \"" + file.getName() + "\"", e);
        }
    }

    /**
     * Releases the lock and closes the file.
     */
    @Override
    public void close() throws IOException {
        try {
            // A released lock, or one whose channel is closed, is invalid, so a second close does
            // not release again.
            if (lock != null && lock.isValid()) {
                lock.release();
            }
        } finally {
            // The file is closed even when releasing the lock throws.
            super.close();
        }
    }
}
