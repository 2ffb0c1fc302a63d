/*
 * Serves request–reply calls from up to ten clients of one local socket name through a Transport.
 * Each client id gets its own Packet.Reader, created on connect and dropped on disconnect, so
 * partial packets of different clients never mix. Each REQUEST packet is answered on the same
 * client's stream with the callback's result; packets of other types are ignored. Transport
 * threads of different clients call in concurrently.
 */
package com.ralvivan.iot.support.ipc.local.socket;

import android.util.Log;

import com.ralvivan.iot.support.lc.server.LcChannels.Transport;
import com.ralvivan.iot.support.lc.server.LcChannels.Transport.TransportListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Answers the requests of the clients of one local socket name: each request's action code and
 * parameters go to the callback, whose result (null allowed) is the reply.
 */
public final class LcServer {

    private static final String TAG = "LcServer";

    private static final int MAX_CLIENTS = 10;

    public interface Callback {
        void onNewClientAccepted(int clientId);

        void onClientLeaving(int clientId);

        byte[] onRequest(int clientId, int action, byte[] parameters);
    }

    public static LcServer create(String name, Callback callback) {
        if (name == null || callback == null) throw new IllegalArgumentException();
        return new LcServer(name, callback);
    }

    /**
     * Guarded by its own lock, as the accept thread and each client's reader thread reach it.
     */
    private final HashMap<Integer, Packet.Reader> readers = new HashMap<>();

    private final Transport transport;

    private LcServer(String name, final Callback callback) {
        transport = new Transport(name, MAX_CLIENTS, new TransportListener() {
            @Override
            public void onError(Exception exception) {
                Log.e(TAG, "transport: " + exception);
            }

            @Override
            public void onConnected(int id) {
                synchronized (readers) {
                    // onConnected runs on the accept thread before that client's reader thread
                    // starts, so its Reader is in place before any bytes reach onReceive.
                    readers.put(id, new Packet.Reader());
                }
                callback.onNewClientAccepted(id);
            }

            @Override
            public void onDisconnected(int id) {
                synchronized (readers) {
                    readers.remove(id);
                }
                callback.onClientLeaving(id);
            }

            @Override
            public void onReceive(int id, byte[] barray) {
                Packet.Reader reader;
                synchronized (readers) {
                    reader = readers.get(id);
                }
                for (Packet packet : reader.feed(barray)) {
                    if (packet.type != Packet.REQUEST) continue;
                    byte[] result = null;
                    try {
                        // A callback that throws still yields a reply, with a null body, so the
                        // client's request is answered and does not wait out its timeout.
                        result = callback.onRequest(id, packet.action, packet.body);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "onRequest " + packet.action + ": " + e);
                    }
                    try {
                        // Null when the client has already left; the reply is then skipped.
                        OutputStream out = transport.connections.outputStream(id);
                        if (out != null) out.write(packet.reply(result));
                    } catch (IOException e) {
                        Log.e(TAG, "reply to " + id + ": " + e);
                    }
                }
            }
        });
    }

    public boolean isRunning() {
        return transport.isReady();
    }

    /**
     * True when the socket is closed, so that start may bind it again.
     */
    public boolean isReinitializable() {
        return !transport.isOpen();
    }

    /**
     * Throws IOException when the name is already bound, and IllegalStateException when already
     * started without a stop in between.
     */
    public void start() throws IOException {
        transport.start();
    }

    /**
     * Closes the socket and drops every client.
     */
    public void stop() {
        // After this, isReinitializable is true and start binds the name anew; connection ids keep
        // counting up from where they stopped.
        transport.reset();
    }
}
