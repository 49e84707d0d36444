/*
 * Runs the example session as one JUnit test under Robolectric: main runs only the session method
 * through JUnitCore, and session starts the PlatformServer, publishes its base URL under the
 * caldaza.server property and reads standard input line by line. Leading server-set and deny lines
 * change server data or the overlay grant before any Host exists. The first other command creates
 * the Host, which builds the game activity, and that line and every later one go to Host.run.
 */
package com.caldaza.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.Test;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import platformserver.PlatformServer;

/**
 * Starts the example: the server stand-in, then the game activity under Robolectric, and reads
 * typed commands from standard input, one a line.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(ExampleHost.class, "session"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Host's exit trap lets this exit through, because no command is running at this point.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        // Leading `server set PATH VALUE` and `deny` lines apply before the game starts.
        Host.server = PlatformServer.start();
        System.setProperty("caldaza.server", Host.server.baseUrl());
        Host.print("server stand-in at " + Host.server.baseUrl() + "; type commands (see README), end with EOF");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        Host host = null;
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                Host.print("> " + line);
                String[] a = line.trim().split("\\s+");
                // These lines are handled here only before the Host exists: deny then only clears
                // overlayGrantedAtStart, which the Host constructor reads. Once the Host exists,
                // both kinds of line go to Host.run, where deny answers a pending system screen
                // instead.
                if (host == null && a.length == 4 && a[0].equals("server") && a[1].equals("set")) {
                    Host.serverSet(a[2], a[3]);
                } else if (host == null && a[0].equals("deny")) {
                    Host.overlayGrantedAtStart = false;
                } else {
                    if (host == null) {
                        host = new Host();
                    }
                    host.run(line);
                }
            }
        }
    }
}
