// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): the reader, reached over TCP at
// the address the caller gives ("host[:port]"); it talks to the simulated reader rf.sim.ReaderServer,
// which reads the simulated field rf.sim.RfField.
package com.impinj.octane;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ImpinjReader {
    /** the port of the reader protocol when the address names none */
    private static final int DEFAULT_PORT = 5084;
    private static final int TIMEOUT_MS = 3000;

    private Socket socket;
    private PrintWriter out;
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    private int ports;
    private volatile boolean includePort;
    private volatile TagReportListener listener;

    /**
     * Unlike the Octane SDK, which talks LLRP to the reader, this stub opens a plain TCP socket,
     * expects a greeting line "READER n" that gives the port count, and then exchanges one-line
     * text commands and replies.
     */
    public void connect(String address) throws OctaneSdkException {
        if (address == null || address.isEmpty()) {
            throw new OctaneSdkException("no reader address");
        }
        int colon = address.lastIndexOf(':');
        try {
            String host = colon < 0 ? address : address.substring(0, colon);
            int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String hello = in.readLine();
            if (hello == null || !hello.startsWith("READER ")) {
                throw new IOException("not a reader: " + hello);
            }
            ports = Integer.parseInt(hello.substring(7));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread receiver = new Thread(() -> receive(in));
            receiver.setDaemon(true);
            receiver.start();
        } catch (IOException | RuntimeException e) {
            disconnect();
            throw new OctaneSdkException("cannot connect to " + address + ": " + e.getMessage());
        }
    }

    public void disconnect() {
        out = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    public void setTagReportListener(TagReportListener listener) {
        this.listener = listener;
    }

    public Settings queryDefaultSettings() {
        return new Settings(ports);
    }

    public Settings querySettings() throws OctaneSdkException {
        String line = command("GET").substring("SETTINGS".length()).trim();
        return line.isEmpty() ? queryDefaultSettings() : Settings.fromLine(line);
    }

    public void applySettings(Settings settings) throws OctaneSdkException {
        command("SET " + settings.toLine());
    }

    /** Starts the inventory on the enabled ports of the reader's settings. */
    public void start() throws OctaneSdkException {
        Settings settings = querySettings();
        StringBuilder enabled = new StringBuilder();
        for (AntennaConfig antenna : settings.getAntennas().antennas) {
            if (antenna.enabled) {
                enabled.append(enabled.length() > 0 ? "," : "").append(antenna.port);
            }
        }
        if (enabled.length() == 0) {
            throw new OctaneSdkException("no antenna enabled");
        }
        includePort = settings.getReport().includeAntennaPortNumber;
        command("START " + enabled);
    }

    public void stop() throws OctaneSdkException {
        command("STOP");
    }

    private synchronized String command(String line) throws OctaneSdkException {
        PrintWriter writer = out;
        if (writer == null) {
            throw new OctaneSdkException("not connected");
        }
        replies.clear();
        writer.println(line);
        String reply;
        try {
            reply = replies.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            reply = null;
        }
        if (reply == null || reply.equals("ERR") || reply.equals("CLOSED")) {
            throw new OctaneSdkException(line.split(" ")[0] + " failed: " + reply);
        }
        return reply;
    }

    private void receive(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.startsWith("TAGS ")) {
                    replies.add(line);
                    continue;
                }
                // These reports give only each tag's EPC and, when the port number is included,
                // its port; nothing else the SDK's report settings can add, such as the channel,
                // is read.
                List<Tag> tags = new ArrayList<>();
                for (String seen : line.substring(5).split(" ")) {
                    String[] f = seen.split(":");
                    tags.add(new Tag(f[0], includePort ? Short.parseShort(f[1]) : 0));
                }
                TagReportListener l = listener;
                if (l != null) {
                    l.onTagReported(this, new TagReport(tags));
                }
            }
        } catch (IOException e) {
            // the connection closed
        }
        replies.add("CLOSED");
    }
}
