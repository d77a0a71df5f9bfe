package com.tallarix.common.rossfiles.file;

import com.tallarix.common.rossfiles.IFileAccessUtilities;
import com.tallarix.common.rossfiles.IRFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.regex.Pattern;

/**
 * This class is a {@link IFileAccessUtilities} implementation for ordinary local file IO.
 *
 */
public class FileAccessUtilitiesLocal implements IFileAccessUtilities {
    private File baseDir;

    /**
     * Initializes the class.
     * @param baseDirectory The base directory this class accesses.
     * @throws FileNotFoundException Throws if the directory does not exist or is not a directory.
     */
    public FileAccessUtilitiesLocal(File baseDirectory) throws FileNotFoundException {
        this.baseDir = baseDirectory;

        // The directory is only checked here; later removal of it is not detected by the other
        // methods, and listFiles then gives an empty list.
        if (!(this.baseDir.exists() && this.baseDir.isDirectory())) {
            throw new FileNotFoundException("\"" + this.baseDir.getName() + "\" either does not exist or is not a directory.");
        }
    }

    @Override
    public IRFile[] listFiles(final String regex, final boolean includeFolders) {
        final Pattern pattern = Pattern.compile(regex);
        File[] files = baseDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // matches() must cover the whole name, so "txt" rejects "a.txt" while ".*\\.txt"
                // accepts it. Directories are kept only when includeFolders is true.
                if (!pattern.matcher(pathname.getName()).matches() ||
                        (pathname.isDirectory() && !includeFolders)) {
                    return false;
                }
                return true;
            }
        });

        IRFile[] rkFiles = new IRFile[files == null ? 0 : files.length];
        for (int i = 0; i < rkFiles.length; i++) {
            rkFiles[i] = new RKFileLocal(files[i]);
        }

        return rkFiles;
    }

    @Override
    public IRFile getFile(String fileName) {
        // The name is resolved against the base directory, and the result may not exist yet.
        return new RKFileLocal(new File(baseDir, fileName));
    }

}
