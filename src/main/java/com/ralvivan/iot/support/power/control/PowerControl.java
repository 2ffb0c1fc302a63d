/*
 * Carries power on/off notifications between processes over a local socket named SERVER_NAME. A
 * client sends a PowerAction code with the power name and a flag byte, and the server passes them
 * to a ServerListener whose boolean answer returns as one byte. ClientFacade is the public entry
 * point for senders: its singleton runs a daemon thread that keeps one attached Client and
 * reattaches after each disconnect, and power() uses whichever client is attached at that moment.
 * Server is built from a listener, start refuses to run twice, and stop acts only while the server
 * is running.
 */
package com.ralvivan.iot.support.power.control;

import android.os.RemoteException;
import android.os.SystemClock;

import com.ralvivan.iot.support.ipc.local.socket.LcClient;
import com.ralvivan.iot.support.ipc.local.socket.LcServer;
import com.ralvivan.iot.support.util.Log2;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class PowerControl {

    private static final String SERVER_NAME = "com.ralvivan.iot.support.framework.power.control";

    public static abstract class Server {

        public static final Server create(ServerListener listener) {
            return new ServerImpl(listener);
        }

        public abstract void start() throws IOException;

        public abstract void stop();

        public static abstract class ServerListener {

            /**
             * @param name            电源名称
             * @param isOpenOrNotShut 是否开启
             * @return true：允许操作，false：不允许操作
             */
            public abstract boolean notifyPower3(String name, boolean isOpenOrNotShut);
        }
    }

    private static class ServerImpl extends Server {

        private static final String TAG = "PowerControlServerConcreate";

        public ServerImpl(final ServerListener listener) {

            // A listener is required because every notifyPower request is answered by it.
            if (listener == null) throw new IllegalArgumentException();
            this.listener = listener;

        }

        private final ServerListener listener;





        @Override
        public void start() throws IOException {

            // Starting a server that is already running, or one that cannot be reinitialized,
            // throws IllegalStateException instead of starting it twice.
            if (server.isRunning()) throw new IllegalStateException();
            if (!server.isReinitializable()) throw new IllegalStateException();

            server.start();

        }

        @Override
        public void stop() {
            if (server.isRunning()) server.stop();
        }

        /**
         * Set by a field initializer, which runs before the constructor body assigns listener; the
         * callback reads listener only when a request arrives.
         */
        LcServer server = LcServer.create(SERVER_NAME, new LcServer.Callback() {
            @Override
            public void onNewClientAccepted(int clientId) {

                if (Log2.isEnabled()) Log2.info(TAG, "onNewClientAccepted:" + clientId);


            }

            @Override
            public void onClientLeaving(int clientId) {

                if (Log2.isEnabled()) Log2.info(TAG, "onClientLeaving:" + clientId);


            }

            @Override
            public byte[] onRequest(int clientId, int action, byte[] parameters) {


                PowerAction powerAction = PowerAction.fromCode(action);

                // Unknown action codes map to null and get a null reply.
                if (powerAction == null) return null;


                switch (powerAction) {


                    case notifyPower:

                        if (parameters == null) return null;


                        // The last byte is the on/off flag and every byte before it is the name;
                        // "Uhf" plus a flag arrives as 4 bytes and yields a 3-byte name.
                        byte[] nameBuff = new byte[parameters.length - 1];

                        for (int i = 0; i < nameBuff.length; i += 1) {
                            nameBuff[i] = parameters[i];
                        }

                        // Decoded with the platform default charset, the same charset the client's
                        // getBytes() uses.
                        String name = new String(nameBuff);


                        // Only the byte value 1 means on; any other value is treated as off.
                        boolean isOn = parameters[parameters.length - 1] == (byte) 1;


                        // The listener's answer is sent back as a single byte: 1 for allowed, 0
                        // for refused.
                        if (listener.notifyPower3(name, isOn)) return new byte[]{1};
                        else return new byte[]{0};


                    default:
                        return null;

                }


            }
        });


    }

    private static abstract class Client {
        public static final Client create() {
            return new ClientImpl();
        }


        public abstract boolean tryAttach();


        public abstract boolean isAttached();


        public abstract void detach();

        /**
         * @param name            电源名称
         * @param isOpenOrNotShut 是否开启
         * @return true：允许操作，false：不允许操作
         */
        public abstract boolean notifyPower(String name, boolean isOpenOrNotShut)
                throws RemoteException, IOException, InterruptedException,
                TimeoutException;


    }

    private static final class ClientImpl extends Client {


        @Override
        public synchronized boolean tryAttach() {

            if (Log2.isEnabled()) Log2.info(TAG, "tryAttach:");

            // A missing server is an ordinary false. An already attached or non-reinitializable
            // client throws instead, and ClientFacade's loop catches that, logs it, and starts
            // again with a new client.
            if (!client.detectServer()) {

                if (Log2.isEnabled()) Log2.info(TAG, "tryAttach:detectServer == flase");


                return false;
            }


            if (client.isAttached()) {

                if (Log2.isEnabled()) Log2.info(TAG, "tryAttach:isAttached == true?");

                throw new IllegalStateException();
            }


            if (!client.isReinitializable()) {
                if (Log2.isEnabled()) Log2.info(TAG, "tryAttach:reinitializable == false");
                throw new IllegalStateException();
            }


            if (!client.attach()) {
                if (Log2.isEnabled()) Log2.info(TAG, "tryAttach:attach == false");
                return false;
            }


            if (Log2.isEnabled()) Log2.info(TAG, "barcode client tryAttach ok");
            return true;
        }

        @Override
        public synchronized boolean isAttached() {
            return client.isAttached();
        }


        @Override
        public synchronized void detach() {
            if (client.isAttached()) client.detach();
        }


        @Override
        public boolean notifyPower(String name, boolean isOpenOrNotShut) throws RemoteException, IOException, InterruptedException, TimeoutException {


            // The layout is the name's bytes followed by one flag byte; "Uhf" with true becomes
            // four bytes ending in 1.
            byte[] powerName = name.getBytes();

            byte[] data = new byte[powerName.length + 1];

            for (int i = 0; i < powerName.length; i += 1) {
                data[i] = powerName[i];
            }


            data[data.length - 1] = isOpenOrNotShut ? (byte) 1 : (byte) 0;

            // Waits for the server's reply, limited by TIMEOUT_MS.
            byte[] result = client.request(PowerAction.notifyPower.getCode(), data, TIMEOUT_MS);


            // Any reply other than one whose first byte is 1 counts as refused, including a null
            // or empty reply.
            if (result == null) return false;
            if (result.length <= 0) return false;
            if (result[0] != (byte) 1) return false;

            return true;

        }


        private static final int TIMEOUT_MS = 1000;

        private static final String TAG="PowerControlClientConcreate";

        LcClient client = LcClient.create(SERVER_NAME, new LcClient.Callback() {
            @Override
            public void onDisconnected() {

                if (Log2.isEnabled()) Log2.debug(TAG, "lpcSenterLcClient:onDisconnected");

            }

            @Override
            public byte[] onRequest(int action, byte[] parameters) {
                // Requests started by the server are never answered on this side.
                return null;
            }
        });


    }

    public static final class ClientFacade {


        /**
         * Written by the background thread and read by power(), hence volatile; it is null
         * whenever no attached client is current.
         */
        private volatile Client client;


        private Thread thread;

        private ClientFacade() {
        }

        private synchronized void connect() {

            if (thread != null) throw new IllegalStateException();


            // Set and notified only when a client attaches on the first tryAttach of a round;
            // connect waits on it briefly.
            final AtomicBoolean triedLock = new AtomicBoolean();

            thread = new Thread() {
                @Override
                public void run() {
                    // Each round creates a fresh Client, so a detached client is never reused.
                    while (true) {
                        final Client client = Client.create();
                        try {

                            if (client.tryAttach()) {
                                if (Log2.isEnabled()) Log2.info(TAG, "tryAttach: connected");
                                ClientFacade.this.client = client;
                                synchronized (triedLock) {
                                    triedLock.set(true);
                                    triedLock.notifyAll();
                                }
                            } else {
                                // While the server is absent this retries once per second; this
                                // path never notifies triedLock, so connect may already have
                                // returned.
                                while (!client.tryAttach()) {
                                    if (Log2.isEnabled()) Log2.info(TAG, "tryAttach: failed");
                                    SystemClock.sleep(1000L);
                                }
                                ClientFacade.this.client = client;
                            }

                            if (Log2.isEnabled()) Log2.info(TAG, "tryAttach: ok");

                            // Polls attachment once per second; a detach, whether by the peer or
                            // by power() after an IOException, ends the round.
                            while (true) {

                                if (client.isAttached()) {

                                    SystemClock.sleep(1000L);
                                } else {
                                    if (Log2.isEnabled()) Log2.info(TAG, "disattached");
                                    break;
                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        } finally {
                            // Cleared before detach so power() stops picking up this client; the
                            // outer loop then starts a new round, also after a caught exception.
                            ClientFacade.this.client = null;
                            client.detach();
                        }
                    }
                }


            };
            // Daemon, so the endless reconnect loop does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
            if (Log2.isEnabled()) Log2.info(TAG, "start");


            // Waits at most 100 ms for the first attach. getInstance then returns whether or not a
            // client is attached, and power() returns false until one is.
            synchronized (triedLock) {
                if (!triedLock.get()) {
                    try {
                        triedLock.wait(100);
                    } catch (InterruptedException e) {
                        if (Log2.isEnabled()) e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if (Log2.isEnabled()) Log2.info(TAG, "start:tried" + triedLock.get() + "  isAttached:" + (client != null));

        }

        private static ClientFacade instance;

        /**
         * The first call creates the singleton and starts its connection thread; later calls
         * return that same instance.
         */
        public static final synchronized ClientFacade getInstance() {

            if (instance == null) {
                instance = new ClientFacade();
                instance.connect();
            }


            return instance;

        }



        private final static String TAG = "PowerControlClientFacade";


        public synchronized boolean power(String name, boolean isOpenOrNotShut) {

            // Read once into a local, so the background thread clearing the field mid-call does
            // not change which client this call uses.
            final Client client = this.client;

            boolean result;


            if (client == null || !client.isAttached()) {

                if (Log2.isEnabled()) Log2.info(TAG, "power:powerControlClient==null");
                return false;
            }

            try {
                result = client.notifyPower(name, isOpenOrNotShut);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = false;
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
                // Detaching on I/O failure lets the background loop see the client as unattached
                // and start a new connection.
                client.detach();
            } catch (InterruptedException e) {
                if (Log2.isEnabled()) e.printStackTrace();
                // Restores the interrupt flag so the caller can still observe the interruption.
                Thread.currentThread().interrupt();
                result = false;
            } catch (TimeoutException e) {
                e.printStackTrace();
                result = false;
            }

            if (Log2.isEnabled()) Log2.info(TAG, "power:" + result);
            return result;

        }


    }


    private enum PowerAction {

        notifyPower(0),


        ;

        /**
         * Filled once in the static block from every constant's code; fromCode returns null for
         * any code not listed.
         */
        private static final HashMap<Integer, PowerAction> byCode = new HashMap<Integer, PowerAction>();


        static {
            for (PowerAction item : values()) {
                byCode.put(item.code, item);
            }
        }

        private final int code;

        PowerAction(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private static final PowerAction fromCode(int code) {
            return byCode.get(code);
        }
    }


}
