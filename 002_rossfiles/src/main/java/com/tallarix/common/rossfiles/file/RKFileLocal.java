/*
 * Wraps one java.io.File and maps each IRFile call onto it, turning File's false or null results
 * into IOException or null returns. Directory listings and parent lookups hand back fresh
 * RKFileLocal wrappers around the related File objects, and the read and write streams come from
 * the auto-locking stream classes.
 */
package com.tallarix.common.rossfiles.file;

import com.tallarix.common.rossfiles.IRFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * This class is a {@link IRFile} implementation for dealing with ordinary local file IO.
 *
 */
public class RKFileLocal implements IRFile {
    private File file;
    
    /**
     * Keeps the delete error message from reading "null" when getName gives no value.
     */
    private String repNull(String value) {
        if (value != null) {
            return value;
        }
        return "";
    }
    
    /**
     * Initializes the class.
     * @param file The file or directory this class represents.
     */
    public RKFileLocal(File file) {
        this.file = file;
    }

    @Override
    public void delete() throws IOException {
        // File.delete reports failure by returning false instead of throwing, so a missing file or
        // a non-empty directory ends up here.
        if (!file.delete()) {
            throw new IOException("Unable to delete \"" + repNull(getName()) + "\"");
        }
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public InputStream openRead() throws IOException {
        return new AutoLockingFileInputStream(file);
    }

    @Override
    public OutputStream openWrite() throws IOException {
        return new AutoLockingFileOutputStream(file);
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public Date getDateModified() {
        // lastModified gives 0 for a missing file, which yields a Date at the epoch.
        return new Date(file.lastModified());
    }

    @Override
    public long getSize() {
        return file.length();
    }
    
    @Override
    public boolean isReadOnly() {
        // A missing file would fail canWrite, so it is checked first and reported as not
        // read-only.
        if (!exists()) {
            return false;
        } else if (!file.canWrite()) {
            return true;
        }

        return false;
    }

    @Override
    public IRFile[] getAllChildren() {
        if (!exists() || !isDirectory()) {
            return null;
        }
        
        File[] files = file.listFiles();
        // listFiles can still return null after the checks above, for example on an I/O error or
        // if the directory was removed meanwhile.
        if (files == null) {
            return null;
        }

        IRFile[] retFiles = new IRFile[files.length];
        for (int i = 0; i < files.length; i++) {
            retFiles[i] = new RKFileLocal(files[i]);
        }

        return retFiles;
    }

    @Override
    public IRFile getChildFile(String name) {
        if (!exists() || !isDirectory()) {
            return null;
        }

        // The child is not checked for existence, so it can be used to create a new file.
        return new RKFileLocal(new File(file, name));
    }

    @Override
    public IRFile getParent() {
        // getParentFile only looks at the path text, so a bare relative name such as "a.txt" has
        // no parent here.
        if (file.getParentFile() == null) {
            return null;
        } else {
            return new RKFileLocal(file.getParentFile());
        }
    }
    
}
