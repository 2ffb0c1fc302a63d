/*
 * Carries raw bytes over Android local sockets, for both sides of a named socket. A Transport
 * binds the name, runs one accept thread plus one reader thread per accepted socket, and numbers
 * connections through Connections; its listener is called from those threads. A Connection opens
 * one client socket and runs one reader thread. Both read through readAll, which hands on each
 * chunk as a fresh copy. The accept loop and the Connection reader each check whether their socket
 * is still the current one, so a close made on purpose ends quietly while a failure reaches
 * onError.
 */
package com.ralvivan.iot.support.lc.server;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * Byte channels over Android local sockets. A Transport serves one name and numbers each accepted
 * connection; a Connection is one client link to such a name. Bytes reach the listeners as they
 * arrive, in pieces of any size.
 */
public final class LcChannels {

    private static final String TAG = "LcChannels";

    private LcChannels() {
    }

    private interface Receiver {
        void onReceive(byte[] barray);
    }

    /**
     * Reads until the end of the stream or an error; returns the error, or null at a clean end.
     */
    private static IOException readAll(LocalSocket socket, Receiver receiver) {
        // Chunks are at most 1024 bytes; each is copied to an array of exactly count bytes, since
        // buffer is reused by the next read.
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int count;
            while ((count = in.read(buffer)) >= 0) {
                // A zero-byte read is skipped, so receivers never get an empty array.
                if (count > 0) receiver.onReceive(Arrays.copyOf(buffer, count));
            }
            // read returned -1: the other side ended the stream.
            return null;
        } catch (IOException e) {
            return e;
        }
    }

    /**
     * Close errors are only logged, so the cleanup paths that call this never throw.
     */
    private static void closeQuietly(LocalSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
    }

    public static final class Transport {

        public interface TransportListener {
            void onError(Exception exception);

            void onConnected(int id);

            void onDisconnected(int id);

            void onReceive(int id, byte[] barray);
        }

        /**
         * The accepted connections by id; ids start at 1 and are not reused.
         */
        public final class Connections {
            /**
             * A TreeMap keeps ids sorted, so ids() returns them in ascending order.
             */
            private final TreeMap<Integer, LocalSocket> sockets = new TreeMap<>();
            /**
             * Never reset, so ids keep rising across reset and start and are never handed out
             * twice.
             */
            private int lastId;

            /**
             * @return the stream to the connection, null when there is no such connection
             */
            public synchronized OutputStream outputStream(int id) throws IOException {
                LocalSocket socket = sockets.get(id);
                // Callers write to the returned stream outside this lock.
                return socket == null ? null : socket.getOutputStream();
            }

            private synchronized int add(LocalSocket socket) {
                // With maxConnections 10 and 10 entries, the 11th socket gets -1 and acceptLoop
                // closes it; a slot frees only when a reader thread removes its id.
                if (sockets.size() >= maxConnections) return -1;
                lastId += 1;
                sockets.put(lastId, socket);
                return lastId;
            }

            private synchronized void remove(int id) {
                sockets.remove(id);
            }

            private synchronized int[] ids() {
                int[] ids = new int[sockets.size()];
                int i = 0;
                for (Integer id : sockets.keySet()) ids[i++] = id;
                return ids;
            }

            private synchronized void closeAll() {
                // Sockets are closed but left in the map; each stays until its reader thread ends
                // and removes it.
                for (LocalSocket socket : sockets.values()) closeQuietly(socket);
            }
        }

        public final Connections connections = new Connections();

        private final String name;
        private final int maxConnections;
        private final TransportListener listener;

        private LocalServerSocket server;
        private Thread acceptor;

        public Transport(String name, int maxConnections, TransportListener listener) {
            if (name == null || listener == null || maxConnections <= 0) {
                throw new IllegalArgumentException();
            }
            this.name = name;
            this.maxConnections = maxConnections;
            this.listener = listener;
        }

        /**
         * Binds the name and starts accepting; throws when the name is taken.
         */
        public synchronized void start() throws IOException {
            // A second start without a reset in between throws; reset sets server back to null.
            if (server != null) throw new IllegalStateException();
            final LocalServerSocket socket = new LocalServerSocket(name);
            // The thread is also handed this socket, so acceptLoop can later tell whether it is
            // still the current server.
            server = socket;
            acceptor = new Thread("LcTransport-" + name) {
                @Override
                public void run() {
                    acceptLoop(socket);
                }
            };
            // Daemon threads do not keep the process alive.
            acceptor.setDaemon(true);
            acceptor.start();
        }

        private void acceptLoop(LocalServerSocket socket) {
            while (true) {
                final LocalSocket client;
                try {
                    client = socket.accept();
                } catch (IOException e) {
                    // an error of a server still in use ends it; after reset it is the close
                    synchronized (this) {
                        if (server != socket) return;
                    }
                    // The listener hears of the failure before reset closes the server and every
                    // accepted socket.
                    listener.onError(e);
                    reset();
                    return;
                }
                // Registered before onConnected and before the reader thread starts, so
                // outputStream finds the socket as soon as the listener learns of the id.
                final int id = connections.add(client);
                if (id < 0) {
                    Log.e(TAG, name + ": too many connections");
                    closeQuietly(client);
                    continue;
                }
                // Runs on the accept thread before this client's reader thread exists, so the
                // listener can set up per-id state before any onReceive for that id.
                listener.onConnected(id);
                Thread reader = new Thread("LcTransport-" + name + "-" + id) {
                    @Override
                    public void run() {
                        readAll(client, new Receiver() {
                            @Override
                            public void onReceive(byte[] barray) {
                                listener.onReceive(id, barray);
                            }
                        });
                        // After the stream ends or fails, the id is removed before onDisconnected
                        // runs, so by then outputStream returns null for it.
                        connections.remove(id);
                        closeQuietly(client);
                        listener.onDisconnected(id);
                    }
                };
                reader.setDaemon(true);
                reader.start();
            }
        }

        public int[] getIds() {
            return connections.ids();
        }

        public boolean isConnected() {
            // Also true while sockets closed by reset are still listed, until their reader threads
            // remove them.
            return connections.ids().length > 0;
        }

        public synchronized boolean isReady() {
            // Needs both a bound server and a live accept thread; isOpen checks only the server.
            return server != null && acceptor.isAlive();
        }

        public synchronized boolean isOpen() {
            return server != null;
        }

        /**
         * Closes the server and every connection; the transport may be started again.
         */
        public synchronized void reset() {
            if (server != null) {
                try {
                    server.close();
                } catch (IOException e) {
                    Log.e(TAG, "reset: " + e);
                }
                // Cleared under the lock, so an accept error seen afterwards is taken as this
                // close and not reported.
                server = null;
                acceptor = null;
            }
            // Runs even when no server is bound, so accepted sockets are closed either way.
            connections.closeAll();
        }
    }

    public static final class Connection {

        public interface ConnectionListener {
            /**
             * Also reports the end of the link from the other side (EOFException).
             */
            void onError(Exception exception);

            void onReceive(byte[] barray);
        }

        private final String name;
        private final ConnectionListener listener;

        private LocalSocket socket;
        private Thread reader;
        private boolean closed;

        public Connection(String name, ConnectionListener listener) {
            if (name == null || listener == null) throw new IllegalArgumentException();
            this.name = name;
            this.listener = listener;
        }

        public synchronized void open() throws IOException {
            // One open per link: a second open throws until the socket is ended by close or by
            // loss.
            if (socket != null) throw new IllegalStateException();
            final LocalSocket s = new LocalSocket();
            try {
                s.connect(new LocalSocketAddress(name));
            } catch (IOException e) {
                // A failed connect leaves socket null and closed unchanged, so open may be tried
                // again.
                closeQuietly(s);
                throw e;
            }
            socket = s;
            closed = false;
            reader = new Thread("LcConnection-" + name) {
                @Override
                public void run() {
                    // The reader keeps s rather than the field, so end can tell whether this
                    // socket is still the current one.
                    IOException error = readAll(s, new Receiver() {
                        @Override
                        public void onReceive(byte[] barray) {
                            listener.onReceive(barray);
                        }
                    });
                    // a link closed here is not reported; one lost otherwise is
                    if (end(s)) listener.onError(error != null ? error : new EOFException(name));
                }
            };
            reader.setDaemon(true);
            reader.start();
        }

        /**
         * @return true when the socket was still the open one
         */
        private synchronized boolean end(LocalSocket s) {
            // Called by close and by the reader thread; only the first call for a given socket
            // closes it and returns true, so a loss is reported at most once and never after
            // close.
            if (socket != s) return false;
            socket = null;
            closed = true;
            closeQuietly(s);
            return true;
        }

        public synchronized boolean isOpen() {
            return socket != null;
        }

        public synchronized boolean isReady() {
            // False when the reader thread has ended but end has not yet cleared the socket.
            return socket != null && reader.isAlive();
        }

        /**
         * True once an opened link is closed or lost, until it is opened again.
         */
        public synchronized boolean isClosed() {
            return closed;
        }

        public void write(byte[] data) throws IOException {
            OutputStream out;
            synchronized (this) {
                // The stream is taken under the lock and written outside it, so a blocking write
                // does not hold up close or end.
                if (socket == null) throw new IOException("not open: " + name);
                out = socket.getOutputStream();
            }
            out.write(data);
        }

        public synchronized void close() {
            // Ending the socket here first makes the reader's later end return false, so a
            // deliberate close calls no onError.
            if (socket != null) end(socket);
        }
    }
}
