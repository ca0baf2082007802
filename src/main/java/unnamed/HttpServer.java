package unnamed;

import fi.iki.elonen.NanoHTTPD;

/**
 * NanoHTTPD server on a port of all interfaces.
 */
public class HttpServer extends NanoHTTPD {
    public HttpServer(int port) {
        super(port);
    }

    /** A response with a fixed-length text body. */
    public static Response newResponse(Response.IStatus status, String mimeType, String text) {
        return newFixedLengthResponse(status, mimeType, text);
    }
}
