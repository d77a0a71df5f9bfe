package com.tallarix.common.rossfiles;

/**
 * This interface represents the stateful utility functions around managing {@link IRFile}.<br>
 * <br>
 * For example, an implementation may provide a set base directory and access to files in that directory.
 *
 */
public interface IFileAccessUtilities {
    /**
     * List files matching a regex.
     * @param regex The regex to filter the list of files with; must not be null.
     * @param allowDirectories True to allow directories in the search results
     * @return A list of files.
     */
    public IRFile[] listFiles(String regex, boolean allowDirectories);
    
    /**
     * Returns an {@link IRFile} withing the state of this utility.
     * @param fileName File path local to the state of this utility  the fileName must represent a valid file and must not be null
     */
    public IRFile getFile(String fileName);
}
