/*
 * Keeps a map from each added activity's decor view to its title, plus the focused decor view, and
 * serves them over a socket from one daemon thread started by the first get. The activity-side
 * methods and the server thread share this state, so every read and write locks the map. Each
 * connection sends one command line and gets its answer before the socket closes; any other
 * command gets an empty reply.
 */
package com.telvator.lifeline;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The view server that Android's view-hierarchy tools talk to: on loopback port 4939 it answers
 * LIST (a line per window: its id and title, then "DONE.") and GET_FOCUS (the focused window).
 */
public class ViewServer implements Runnable {

    public static final int VIEW_SERVER_PORT = 4939;

    /**
     * Created lazily inside the synchronized get, so at most one server thread is started per
     * process.
     */
    private static ViewServer sServer;

    /**
     * Insertion order is kept, so LIST reports windows in the order they were added.
     */
    private final Map<View, String> mWindows = new LinkedHashMap<View, String>();
    private View mFocusedWindow;

    public static synchronized ViewServer get(Activity activity) {
        if (sServer == null) {
            sServer = new ViewServer();
            Thread thread = new Thread(sServer, "ViewServer");
            // A daemon thread, so the endless accept loop does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        }
        return sServer;
    }

    public void addWindow(Activity activity) {
        // Falls back to the class name when the title is null or empty, so every listed line has a
        // name.
        String title = TextUtils.isEmpty(activity.getTitle()) ? activity.getClass().getName() : activity.getTitle().toString();
        synchronized (mWindows) {
            mWindows.put(activity.getWindow().getDecorView(), title);
        }
    }

    public void removeWindow(Activity activity) {
        View window = activity.getWindow().getDecorView();
        synchronized (mWindows) {
            mWindows.remove(window);
            // Clears the focus so that GET_FOCUS does not report a removed window.
            if (mFocusedWindow == window) {
                mFocusedWindow = null;
            }
        }
    }

    public void setFocusedWindow(Activity activity) {
        synchronized (mWindows) {
            mFocusedWindow = activity.getWindow().getDecorView();
        }
    }

    @Override
    public void run() {
        // Binds to loopback only, with a backlog of 10. If the port is taken, the constructor
        // throws, the outer catch logs it, and the thread ends with no server.
        try (ServerSocket server = new ServerSocket(VIEW_SERVER_PORT, 10, InetAddress.getLoopbackAddress())) {
            while (true) {
                // Clients are served one at a time; a failure on one connection is logged and the
                // loop goes on to the next.
                try (Socket client = server.accept()) {
                    answer(client);
                } catch (IOException e) {
                    Log.w("ViewServer", "Connection error", e);
                }
            }
        } catch (IOException e) {
            Log.w("ViewServer", "Could not open port " + VIEW_SERVER_PORT, e);
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
        Writer out = new OutputStreamWriter(client.getOutputStream(), "UTF-8");
        String command = in.readLine();
        synchronized (mWindows) {
            if ("LIST".equalsIgnoreCase(command)) {
                for (Map.Entry<View, String> window : mWindows.entrySet()) {
                    out.write(line(window.getKey(), window.getValue()));
                }
                out.write("DONE.\n");
            } else if ("GET_FOCUS".equalsIgnoreCase(command)) {
                // The containsKey check also skips a focused view that was never added.
                if (mFocusedWindow != null && mWindows.containsKey(mFocusedWindow)) {
                    out.write(line(mFocusedWindow, mWindows.get(mFocusedWindow)));
                }
            }
        }
        out.flush();
    }

    private static String line(View window, String title) {
        // The id is the view's identity hash in hex: a hash of 255 gives "ff", then a space, the
        // title and a newline.
        return Integer.toHexString(System.identityHashCode(window)) + " " + title + "\n";
    }
}
