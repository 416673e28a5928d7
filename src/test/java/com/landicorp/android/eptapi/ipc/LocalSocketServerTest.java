/*
 * Runs a LocalSocketServer over a shadowed local socket and checks that it answers clients one at
 * a time and removes its socket file on shutdown. The server echoes each client's bytes back after
 * "re:" and then closes that client. The helpers retry connecting until the server listens, then
 * wait for the full answer and for the close. Every wait is bounded at about 5 seconds.
 */
package com.landicorp.android.eptapi.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import terminal.ShadowLocalSocketImpl;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowLocalSocketImpl.class)
public class LocalSocketServerTest {
    /**
     * The process id and nanosecond time make the socket name unique, so separate runs do not
     * share a socket file.
     */
    private final String name = "LocalSocketServerTest-" + ProcessHandle.current().pid() + "-" + System.nanoTime();

    /** Answers the bytes a client sent with "re:" before them, then waits for the next client. */
    private final LocalSocketServer server = new LocalSocketServer(name, false) {
        @Override
        protected boolean handleStream(InputStream in, OutputStream out) {
            try {
                out.write(("re:" + new String(in.readNBytes(in.available()))).getBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return false;
        }
    };

    @After
    public void tearDown() {
        server.shutdown();
    }

    /** A client accepted by the server, waiting at most 5 s for it to listen. */
    private LocalSocket connect() throws Exception {
        // Up to 501 attempts, 10 ms apart. A refused connect means the server is not listening
        // yet, so the socket is closed and the connect retried; the last failure is rethrown.
        for (int i = 0; ; i++) {
            LocalSocket client = new LocalSocket();
            try {
                client.connect(new LocalSocketAddress(name));
                return client;
            } catch (IOException notListeningYet) {
                client.close();
                if (i == 500) throw notListeningYet;
                Thread.sleep(10);
            }
        }
    }

    /** One client: sends the text and returns the answer, waiting at most 5 s for it. */
    private String ask(String text) throws Exception {
        try (LocalSocket client = connect()) {
            client.getOutputStream().write(text.getBytes());
            InputStream in = client.getInputStream();
            // Waits until the full answer is available: the text plus the three bytes of "re:",
            // e.g. 7 bytes for "ping".
            for (int i = 0; i < 500 && in.available() < text.length() + 3; i++) Thread.sleep(10);
            String answer = new String(in.readNBytes(in.available()));
            // read blocks until the server closes or sends more, so it runs on its own thread, and
            // get bounds the wait to 5 seconds.
            FutureTask<Integer> end = new FutureTask<>(in::read);
            new Thread(end).start();
            assertEquals(-1, (int) end.get(5, TimeUnit.SECONDS)); // the server closed this client
            return answer;
        }
    }

    @Test
    public void answersClientsOneAfterAnotherUntilShutdown() throws Exception {
        server.start();
        assertEquals("re:ping", ask("ping"));
        assertEquals("re:second", ask("second"));
        server.shutdown();
        // shutdown may finish after it returns, so isRunning is polled for up to about 5 s.
        for (int i = 0; i < 500 && server.isRunning(); i++) Thread.sleep(10);
        assertFalse(server.isRunning());
        // The socket file the shadow created for this name is gone after shutdown.
        assertFalse(Files.exists(ShadowLocalSocketImpl.file(name)));
    }
}
