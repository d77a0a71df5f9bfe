package com.tallarix.common.rossfiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Represents a file.
 * 
 *
 */
public interface IRFile {
    /**
     * @return The name of the file without parent directories
     */
    public String getName();
    
    /**
     * Opens a stream to read this file.
     * @return An open stream to read this file.
     * @throws IOException If the file cannot be opened.
     */
    public InputStream openRead() throws IOException;
    
    /**
     * Opens a stream to write to this file.
     * @return An open stream to this file.
     * @throws IOException If the file cannot be opened.
     */
    public OutputStream openWrite() throws IOException;
    
    /**
     * @return True if this file exists.
     */
    public boolean exists();
    
    /**
     * Deletes this file.
     * @throws IOException If the delete did not succeed.
     */
    public void delete() throws IOException;
    
    /**
     * @return True if this file is actually a directory.
     */
    public boolean isDirectory();
    
    /**
     * @return The date the file was last modified.
     */
    public Date getDateModified();
    
    /**
     * @return The file's size in bytes.
     */
    public long getSize();
    
    /**
     * @return True if this file is read only.
     */
    public boolean isReadOnly();
    
    /**
     * Returns all contained children.
     * @return Files or null if this file does not exist or is not a directory.
     */
    public IRFile[] getAllChildren();
    
    /**
     * Returns a relative file.
     * @param fileName A file within this file.  If this file is not a directory, this will return null.
     */
    public IRFile getChildFile(String fileName);
    
    /**
     * @return A representation of the parent folder or null if it doesn't exist.
     */
    public IRFile getParent();
}
