/*
 * Callback given a log's name and the file it has just rotated away from.
 */
package arc.streams.log;

import java.io.File;
import java.io.IOException;

public interface LogFileRotateListener {
    public String type();
    public String description();

    public void rotatedAndNoLongCurrent(String name, File lastFile) throws IOException;
}
