package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Loads a URL with a GET request, one request at a time. abort() may be called from another
 * thread: it closes the open connection, so the running fetch throws, and it leaves the client
 * aborted, so a task stopped between two requests does not start the next one. cancel() or
 * finish() clears that state again.
 *
 * Codes of the InetException (text INET_ERR_code): 1 aborted, 2 no connection, 3 network access
 * not permitted, 4 transfer broken off, 17 an https connection that could not be made (callers may
 * retry over http).
 */
public final class HttpClient {

    private static HttpConnection connection = null;
    private static InputStream input = null;
    private static boolean aborted = false;

    /**
     * Returns the whole body, also for an error status, and never null. The listener gets the
     * status as "code message", e.g. "200 OK", and one onByteRead() call per byte read.
     */
    public static byte[] fetch(String url, ResultListener l) throws InetException {
        String target = encode(url);
        boolean https = target.startsWith("https:");
        checkAborted(url);

        HttpConnection c;
        int status;
        String message;
        try {
            c = (HttpConnection) Connector.open(target);
        } catch (SecurityException e) {
            throw new InetException(3, e, url);
        } catch (Exception e) {
            // IOException, ConnectionNotFoundException, or IllegalArgumentException for a URL
            // the device cannot open.
            throw new InetException(https ? 17 : 2, e, url);
        }
        synchronized (HttpClient.class) {
            connection = c;
        }
        checkAborted(url);

        try {
            c.setRequestMethod(HttpConnection.GET);
            // Sends the request and waits for the status line.
            status = c.getResponseCode();
            message = c.getResponseMessage();
        } catch (SecurityException e) {
            release(c);
            throw new InetException(3, e, url);
        } catch (IOException e) {
            int code = isAborted() ? 1 : (https ? 17 : 2);
            release(c);
            throw new InetException(code, e, url);
        }
        l.onResult(status + " " + (message != null ? message : ""));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            InputStream in;
            try {
                in = c.openInputStream();
            } catch (IOException e) {
                // Some implementations give no stream for an error status; its body is then
                // empty.
                if (status >= 400 && !isAborted()) {
                    release(c);
                    return body.toByteArray();
                }
                throw e;
            }
            synchronized (HttpClient.class) {
                input = in;
            }
            checkAborted(url);
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
                for (int i = 0; i < n; i++) {
                    l.onByteRead();
                }
            }
        } catch (IOException e) {
            int code = isAborted() ? 1 : 4;
            release(c);
            throw new InetException(code, e, url);
        }
        release(c);
        // A stream closed by abort() may simply end instead of throwing.
        checkAborted(url);
        return body.toByteArray();
    }

    /**
     * Closes the open connection, so the running fetch throws, and makes every later fetch throw
     * until cancel() or finish() is called.
     */
    public static void abort() {
        synchronized (HttpClient.class) {
            aborted = true;
        }
        closeOpen();
    }

    /**
     * Closes whatever is still open and clears the aborted state.
     */
    public static void cancel() {
        closeOpen();
        synchronized (HttpClient.class) {
            aborted = false;
        }
    }

    /**
     * Called when a task has ended; like cancel().
     */
    public static void finish() {
        cancel();
    }

    private static synchronized boolean isAborted() {
        return aborted;
    }

    /**
     * Throws code 1 while aborted; what is open is closed first.
     */
    private static void checkAborted(String url) throws InetException {
        if (isAborted()) {
            closeOpen();
            throw new InetException(1, "aborted", url);
        }
    }

    /**
     * Closes c and its stream, unless abort() or cancel() already took them.
     */
    private static void release(HttpConnection c) {
        synchronized (HttpClient.class) {
            if (connection != c) {
                return;
            }
        }
        closeOpen();
    }

    private static void closeOpen() {
        InputStream in;
        HttpConnection c;
        synchronized (HttpClient.class) {
            in = input;
            c = connection;
            input = null;
            connection = null;
        }
        // Closed outside the lock, since closing may block while the other thread reads.
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) { }
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) { }
    }

    /**
     * Percent-encodes what a request line cannot carry: controls, space, '"', '#', '<', '>', '\',
     * '^', '`', '{', '|', '}' and everything from DEL on, the latter in the text encoding of
     * Codec.encodeText. Other characters, '%' included, stay as they are, so URLs built by
     * UrlBuilder pass unchanged, while raw text such as the XML query of MapResultScreen gets
     * encoded. Example: "?<a n=\"B\"/>" becomes "?%3ca%20n=%22B%22/%3e".
     */
    private static String encode(String url) {
        StringBuffer b = new StringBuffer(url.length());
        for (int i = 0; i < url.length(); i++) {
            char ch = url.charAt(i);
            if (ch <= ' ' || ch >= 0x7F || "\"#<>\\^`{|}".indexOf(ch) != -1) {
                byte[] bytes = Codec.encodeText(String.valueOf(ch));
                for (int j = 0; j < bytes.length; j++) {
                    int v = bytes[j] & 0xFF;
                    b.append(v < 16 ? "%0" : "%").append(Integer.toHexString(v));
                }
            } else {
                b.append(ch);
            }
        }
        return b.toString();
    }
}
