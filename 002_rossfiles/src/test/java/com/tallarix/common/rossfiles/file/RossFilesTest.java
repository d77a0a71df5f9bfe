/*
 * Tests the local file library in a temporary folder: regex listing through
 * FileAccessUtilitiesLocal, a write and read round trip through the locking streams, that a write
 * lock lasts only until the stream is closed, and what RKFileLocal does for a missing file and for
 * a plain file.
 */
package com.tallarix.common.rossfiles.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tallarix.common.rossfiles.IRFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RossFilesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sorted, so the assertions do not depend on the order of the listing.
     */
    private static String[] names(IRFile[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        Arrays.sort(names);
        return names;
    }

    @Test
    public void listFilesMatchesWholeNameAndKeepsFoldersOnlyWhenAsked() throws IOException {
        folder.newFile("a.txt");
        folder.newFile("b.log");
        folder.newFolder("c.txt");
        FileAccessUtilitiesLocal files = new FileAccessUtilitiesLocal(folder.getRoot());

        // "txt" is part of both names but matches neither one as a whole, so the regex must match
        // the entire name.
        assertEquals(0, files.listFiles("txt", true).length);
        assertArrayEquals(new String[] {"a.txt"}, names(files.listFiles(".*\\.txt", false)));
        // With the second argument true, the folder c.txt is listed too.
        assertArrayEquals(new String[] {"a.txt", "c.txt"}, names(files.listFiles(".*\\.txt", true)));
    }

    @Test
    public void writeThenReadRoundTrip() throws IOException {
        IRFile file = new FileAccessUtilitiesLocal(folder.getRoot()).getFile("note.txt");
        try (OutputStream out = file.openWrite()) {
            out.write(new byte[] {1, 2, 3});
        }
        try (InputStream in = file.openRead()) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        // The size reflects the three bytes just written.
        assertEquals(3, file.getSize());
    }

    @Test
    public void lockIsHeldWhileStreamIsOpen() throws IOException {
        File file = folder.newFile("locked.txt");
        OutputStream out = new RKFileLocal(file).openWrite();
        // A second channel on the same file, opened in the same JVM as the stream.
        try (FileChannel channel = new RandomAccessFile(file, "rw").getChannel()) {
            try {
                // In one JVM, tryLock on a region that another channel already holds throws
                // OverlappingFileLockException instead of returning null.
                channel.tryLock();
                fail("the file was not locked while its stream was open");
            } catch (OverlappingFileLockException expected) {
                // held by the open stream
            }
            // Closing the stream releases its lock, so the next tryLock succeeds.
            out.close();
            FileLock lock = channel.tryLock();
            assertNotNull(lock);
            lock.release();
        }
    }

    @Test(expected = IOException.class)
    public void deletingAMissingFileThrows() throws IOException {
        // Deleting a file that does not exist must throw IOException.
        new RKFileLocal(new File(folder.getRoot(), "missing")).delete();
    }

    @Test
    public void plainFileHasNoChildren() throws IOException {
        IRFile file = new RKFileLocal(folder.newFile("plain.txt"));
        // A plain file gives null for both calls, not an empty result.
        assertNull(file.getChildFile("x"));
        assertNull(file.getAllChildren());
    }
}
