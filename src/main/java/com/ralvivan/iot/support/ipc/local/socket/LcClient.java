/*
 * Makes request–reply calls over one client link to a named local socket. request numbers each
 * call, parks a future in pending under that id and writes a REQUEST packet. The link's reader
 * thread cuts incoming bytes into packets: it completes the matching future for each REPLY and
 * answers any other packet through the callback. Losing the link or detaching fails every parked
 * future with an IOException. attach must come before request, since a write on a link that is not
 * open throws.
 */
package com.ralvivan.iot.support.ipc.local.socket;

import android.util.Log;

import com.ralvivan.iot.support.lc.server.LcChannels.Connection;
import com.ralvivan.iot.support.lc.server.LcChannels.Connection.ConnectionListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Sends requests (action code and parameters) to the LcServer of one local socket name and waits
 * for each reply; the server's own requests go to the callback.
 */
public final class LcClient {

    private static final String TAG = "LcClient";

    public interface Callback {
        /**
         * The link was lost from the other side.
         */
        void onDisconnected();

        byte[] onRequest(int action, byte[] parameters);
    }

    public static LcClient create(String name, Callback callback) {
        if (name == null || callback == null) throw new IllegalArgumentException();
        return new LcClient(name, callback);
    }

    private final String name;

    private final Connection connection;

    /**
     * Futures awaiting replies, keyed by request id; guarded by its own lock, since request
     * threads and the link's reader thread both use it.
     */
    private final HashMap<Integer, CompletableFuture<byte[]>> pending = new HashMap<>();

    /**
     * Incremented only under pending's lock, so concurrent requests get distinct ids; it wraps
     * past Integer.MAX_VALUE to negative values.
     */
    private int lastId;

    /**
     * Replaced by each attach, so bytes left over from a lost link never join those of a new one;
     * only the link's reader thread feeds it.
     */
    private volatile Packet.Reader reader;

    private LcClient(String name, final Callback callback) {
        this.name = name;
        connection = new Connection(name, new ConnectionListener() {
            @Override
            public void onError(Exception exception) {
                // Waiting requests are failed before the callback hears of the loss, so callers
                // blocked in request wake with this IOException.
                failPending(new IOException(exception));
                callback.onDisconnected();
            }

            @Override
            public void onReceive(byte[] barray) {
                for (Packet packet : reader.feed(barray)) {
                    if (packet.type == Packet.REPLY) {
                        CompletableFuture<byte[]> reply;
                        synchronized (pending) {
                            // A reply whose request already timed out finds no entry here and is
                            // dropped.
                            reply = pending.remove(packet.id);
                        }
                        if (reply != null) reply.complete(packet.body);
                        continue;
                    }
                    try {
                        // Any packet that is not a REPLY is answered at once with the callback's
                        // result, under the same id and action.
                        connection.write(packet.reply(callback.onRequest(packet.action, packet.body)));
                    } catch (IOException e) {
                        Log.e(TAG, "reply: " + e);
                    }
                }
            }
        });
    }

    /**
     * Whether a server listens on the name: a probe link is opened and closed again.
     */
    public boolean detectServer() {
        // The probe is a separate link, so the main connection is untouched; the server accepts it
        // and then sees it end.
        Connection probe = new Connection(name, new ConnectionListener() {
            @Override
            public void onError(Exception exception) {
            }

            @Override
            public void onReceive(byte[] barray) {
            }
        });
        try {
            probe.open();
        } catch (IOException e) {
            return false;
        }
        probe.close();
        return true;
    }

    public synchronized boolean isAttached() {
        return connection.isReady();
    }

    /**
     * True after a loss or detach as well as before the first attach; attach can then open the
     * link again, while Connection.open refuses a link that is still open.
     */
    public synchronized boolean isReinitializable() {
        return !connection.isOpen();
    }

    public synchronized boolean attach() {
        reader = new Packet.Reader();
        try {
            connection.open();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "attach " + name + ": " + e);
            return false;
        }
    }

    public synchronized void detach() {
        // Closing first makes the reader thread find its socket already ended, so onDisconnected
        // is not called; waiting requests are failed here instead.
        connection.close();
        failPending(new IOException("detached"));
    }

    private void failPending(IOException error) {
        synchronized (pending) {
            for (CompletableFuture<byte[]> reply : pending.values()) reply.completeExceptionally(error);
            pending.clear();
        }
    }

    /**
     * @return the server's reply, which may be null
     * @throws IOException      when the link is not open or is lost before the reply
     * @throws TimeoutException when no reply comes within timeoutMs
     */
    public byte[] request(int action, byte[] parameters, int timeoutMs)
            throws IOException, InterruptedException, TimeoutException {
        CompletableFuture<byte[]> reply = new CompletableFuture<>();
        int id;
        synchronized (pending) {
            id = ++lastId;
            // Registered before the write, so a reply that arrives at once still finds its future.
            pending.put(id, reply);
        }
        try {
            connection.write(Packet.encode(Packet.REQUEST, id, action, parameters));
            return reply.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // The only exceptional completions come from failPending, which always passes an
            // IOException.
            throw (IOException) e.getCause();
        } finally {
            // Runs on every exit, including a timeout or a failed write, so entries do not pile up
            // in pending.
            synchronized (pending) {
                pending.remove(id);
            }
        }
    }
}
