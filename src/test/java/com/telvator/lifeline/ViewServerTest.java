/*
 * Talks to the app's ViewServer over a loopback socket on its fixed port. Each request sends one
 * command line and reads the reply until the server closes the connection. LIST must end with
 * "DONE." and include a story-window line, made of a hex id and then the activity name. GET_FOCUS
 * must answer with that same line alone.
 */
package com.telvator.lifeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ViewServerTest extends AppTest {

    @Test
    public void listAndGetFocusNameTheStoryWindow() throws Exception {
        launch(StoryActivity.class);
        idle(Duration.ofSeconds(2));

        List<String> list = ask("LIST");
        assertEquals("DONE.", list.get(list.size() - 1));
        String storyWindow = null;
        for (String line : list) {
            // If several lines end with the activity name, the last one is kept.
            if (line.endsWith(StoryActivity.class.getName())) {
                storyWindow = line;
            }
        }
        assertTrue(list.toString(), storyWindow != null && storyWindow.matches("[0-9a-f]+ .+"));
        assertEquals(List.of(storyWindow), ask("GET_FOCUS"));
    }

    /**
     * Opens one connection per command. The reply is read to end of stream, so readLine blocks
     * unless the server closes the socket after answering.
     */
    private static List<String> ask(String command) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), ViewServer.VIEW_SERVER_PORT)) {
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write(command + "\n");
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            List<String> lines = new ArrayList<>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            return lines;
        }
    }
}
