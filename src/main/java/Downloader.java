/*
 * Fetches one URL's body over HTTP on a thread of its own: start spawns the thread that runs run,
 * which opens the connection and reads the stream into memory, but only on a 200 reply. Callers
 * poll isDone and then call getData. getData is null after a non-OK reply, after an exception, or
 * when close ran before the read finished. close is also run at the end of run, so done is true
 * after every run and the shared status line goes back to null.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// fetches one URL in its own thread and keeps the body
public final class Downloader implements Runnable {

    // a short line for the screens while a download works; null when idle
    public static String status = null;

    private String url;
    private HttpConnection connection = null;
    private byte[] data = null;
    /**
     * Set by close on either thread and read in the read loop and by isDone, so volatile makes
     * each side see the other's write.
     */
    private volatile boolean done = false;

    public Downloader(String u) {
        url = u;
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void run() {
        InputStream is = null;
        try {
            status = "Connecting";
            connection = (HttpConnection) Connector.open(url);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                status = "Loading";
                is = connection.openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int n;
                // Checking done before each read lets close from another thread end the download
                // after at most one more 512-byte chunk.
                while (!done && (n = is.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                // A download stopped by close keeps data null rather than storing a partial body.
                if (!done) {
                    data = out.toByteArray();
                }
            }
        } catch (Exception e) {
            System.err.println("Downloader: " + e.toString());
        }
        try {
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
        }
        close();
    }

    public final boolean isDone() {
        return done;
    }

    public final byte[] getData() {
        return data;
    }

    public final void close() {
        done = true;
        status = null;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        connection = null;
    }
}
