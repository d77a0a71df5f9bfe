import com.tallarix.common.rossfiles.IRFile;
import com.tallarix.common.rossfiles.file.FileAccessUtilitiesLocal;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Example of the local file library: lists the files of a folder whose names match a regex, then
 * writes a small file through the locking output stream and reads it back.
 * Usage: java -cp 002_rossfiles/target/classes 002_rossfiles/example/ListFilesExample.java FOLDER REGEX
 */
public class ListFilesExample {
    public static void main(String[] args) throws Exception {
        FileAccessUtilitiesLocal files = new FileAccessUtilitiesLocal(new File(args[0]));
        // The regex must match the whole name; false leaves folders out.
        for (IRFile file : files.listFiles(args[1], false)) {
            // %tF prints the date, and %<tT reuses that same argument for the time.
            System.out.printf("%-30s %10d bytes  %tF %<tT  %s%n", file.getName(), file.getSize(),
                    file.getDateModified(), file.isReadOnly() ? "read-only" : "writable");
        }

        IRFile note = files.getFile("rossfiles-example.txt");
        // The stream is closed before reading, so its exclusive lock is released; a shared lock on
        // the same file in this JVM would fail while it is held.
        try (OutputStream out = note.openWrite()) {
            out.write("Written and read back through the locking streams.".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = note.openRead()) {
            System.out.println(note.getName() + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
