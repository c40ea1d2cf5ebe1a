/*
 * Checks the app-update check against a tiny store page served by a local HTTP server, with the
 * running version fixed at 1.0. A page listing a higher version must raise the new-version toast.
 * An older version, text that is not a version, and an address where nothing listens must raise
 * none. Each page() call stops any earlier server before starting a new one, and tearDown stops
 * the last one after every test.
 */
package com.fennonex.bleheadlight.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;

import com.fennonex.bleheadlight.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import host.Phone;

/** The update check LocalService runs on start, against a store page served here. */
@RunWith(RobolectricTestRunner.class)
public class CheckVersionAsyncTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 stops the server at once, so its port is released between tests.
            server.stop(0);
        }
    }

    @Test
    public void newerVersionOnThePageIsTold() throws Exception {
        check(page("1.2"));
        assertEquals(context.getString(R.string.text_new_app_version, "1.2"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void olderOrNoVersionOrNoAnswerShowsNothing() throws Exception {
        check(page("0.9"));
        check(page("Varies with device"));
        int closed;
        // Port 0 binds a free port, and closing the socket at once leaves an address where, at
        // that moment, nothing listens, so the check meets a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        check("http://127.0.0.1:" + closed + "/store");
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Serves a store page that lists the given version, and gives its address. */
    private String page(String version) throws Exception {
        // Stops the previous page's server, so each test runs at most one server at a time.
        tearDown();
        byte[] body = ("<html><div class=\"hAyfc\"><div class=\"BgcNfc\">Current Version</div><span class=\"htlgb\">"
                + "<div><span class=\"htlgb\">" + version + "</span></div></span></div></html>").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back when the address is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The length is sent up front, so the client reads exactly the page body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/store";
    }

    /** Runs the check as LocalService does, for the running version 1.0, until it has finished. */
    private void check(String url) {
        AsyncTask<String, Void, String> task = new CheckVersionAsyncTask(context, "1.0").execute(url);
        // The task runs in the background, so toast assertions only hold once it reports FINISHED;
        // a wait that times out fails here instead of passing too early.
        assertTrue(Phone.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, 15));
    }
}
