package arc.utils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class URLUtil {

    /**
     * Opens an unconnected connection to the URL; the caller sets the method and headers.
     */
    public static URLConnection open(URL url) throws IOException {
        return url.openConnection();
    }
}
