package com.ralvivan.iot.support.power.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.ralvivan.iot.support.lc.server.ShadowLocalSockets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSockets.Socket.class, ShadowLocalSockets.ServerSocket.class,
        PowerControlTest.SleepingClock.class})
public class PowerControlTest {

    /**
     * The facade's reconnect thread waits with SystemClock.sleep, which Robolectric only counts on
     * its clock; here it waits for real, so the thread does not spin.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class SleepingClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                // Keeps the interrupt instead of swallowing it.
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Synchronized, since the server calls back on its own thread while the test reads the list.
    private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());

    // volatile because it is read on the server's thread.
    private volatile boolean dropOnRequest;

    private PowerControl.Server server;

    /** Allows "Uhf" only; when dropOnRequest is set it stops itself before it answers. */
    private void startServer() throws IOException {
        server = PowerControl.Server.create(new PowerControl.Server.ServerListener() {
            @Override
            public boolean notifyPower3(String name, boolean isOpenOrNotShut) {
                asked.add(name + ":" + isOpenOrNotShut);
                // Stopping before the answer means no reply reaches the client, whose power call
                // then returns false.
                if (dropOnRequest) server.stop();
                return name.equals("Uhf");
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** The facade attaches in the background (it retries once a second): ask for up to 10 s. */
    private static boolean powerOnceAttached(PowerControl.ClientFacade facade) throws InterruptedException {
        // 200 × 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            if (facade.power("Uhf", true)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void serverAllowsOneNameAndDeniesAnother() throws Exception {
        startServer();
        PowerControl.ClientFacade facade = PowerControl.ClientFacade.getInstance();

        assertTrue(powerOnceAttached(facade));
        // Denied, so false, but the request is still recorded in asked.
        assertFalse(facade.power("Scan", true));
        assertTrue(facade.power("Uhf", false));
        // The list starts with "Uhf:true": tries made before the facade attached never reached the
        // server.
        assertEquals(Arrays.asList("Uhf:true", "Scan:true", "Uhf:false"), asked);
    }

    @Test
    public void noServerOrLostLinkAnswersFalse() throws Exception {
        PowerControl.ClientFacade facade = PowerControl.ClientFacade.getInstance();
        // No server yet, so the call answers false at once.
        assertFalse(facade.power("Uhf", true));

        // the server goes away while it handles the request: no reply, false
        dropOnRequest = true;
        startServer();
        // Each try fails because the server drops it. Stop once one request has reached the
        // server, or after 10 s.
        for (int i = 0; i < 200 && asked.isEmpty(); i++) {
            assertFalse(facade.power("Uhf", true));
            Thread.sleep(50);
        }
        // Exactly one request got through before the server stopped itself.
        assertEquals(Arrays.asList("Uhf:true"), asked);
        assertFalse(facade.power("Uhf", true));

        // started again, it is found again
        dropOnRequest = false;
        // The same server object is started again after stop.
        server.start();
        assertTrue(powerOnceAttached(facade));
    }
}
