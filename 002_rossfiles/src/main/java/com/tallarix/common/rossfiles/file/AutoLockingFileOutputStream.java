package com.tallarix.common.rossfiles.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * A {@link FileOutputStream} that holds an exclusive lock on the whole file from open until
 * {@link #close()}, so no other reader or writer can lock the file while it is written.
 */
public class AutoLockingFileOutputStream extends FileOutputStream {
    private FileLock lock;

    /**
     * Opens the file and takes an exclusive lock on it.
     * @param file The file to write; it is created or emptied.
     * @throws IOException If the file cannot be opened or locked.
     */
    public AutoLockingFileOutputStream(File file) throws IOException {
        // This empties the file before the lock is taken, so it is emptied even when locking then
        // fails.
        super(file);
        try {
            // Exclusive lock on the whole file; it waits for other processes, but an overlapping
            // lock in this JVM throws at once.
            lock = getChannel().lock();
        } catch (IOException | OverlappingFileLockException e) {
            // The file is closed when locking fails, so no descriptor is left open.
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
