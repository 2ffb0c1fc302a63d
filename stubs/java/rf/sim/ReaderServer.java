// Stand-in for a network UHF reader (the device behind the network reader SDK stand-ins): a TCP
// server on the simulated field.
package rf.sim;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * A network reader on the simulated field {@link RfField}. It listens where it is told (tests:
 * 127.0.0.1, port 0 for a free one) and speaks this project's own line protocol, one client at a
 * time:
 * <pre>
 *   (on connect)      READER &lt;antenna ports&gt;
 *   SET &lt;settings&gt;    OK              the client's settings, kept as they come
 *   GET               SETTINGS &lt;settings&gt; (empty until set)
 *   START &lt;p,p,..&gt;    OK, then each round "TAGS epc:port epc:port ..." for the field's tags on
 *                                     those antenna ports
 *   STOP              OK
 * </pre>
 * Anything else is answered with ERR.
 */
public final class ReaderServer implements Closeable {
    public static final int ANTENNAS = 8;
    private static final long ROUND_MS = 50;

    private final ServerSocket server;
    private volatile String settings = "";
    private volatile List<String> reading;

    public ReaderServer(String host, int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getByName(host));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket client = server.accept()) {
                    serve(client);
                } catch (IOException e) {
                    // the client went away or the server closed
                }
                reading = null;
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Whether an inventory is running. */
    public boolean isReading() {
        return reading != null;
    }

    private void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
        send(out, "READER " + ANTENNAS);
        for (String line; (line = in.readLine()) != null; ) {
            String[] cmd = line.split(" ", 2);
            String arg = cmd.length > 1 ? cmd[1] : "";
            if (cmd[0].equals("SET")) {
                settings = arg;
                send(out, "OK");
            } else if (cmd[0].equals("GET")) {
                send(out, "SETTINGS " + settings);
            } else if (cmd[0].equals("START") && reading == null) {
                List<String> ports = Arrays.asList(arg.split(","));
                reading = ports;
                send(out, "OK");
                Thread round = new Thread(() -> report(out, ports));
                round.setDaemon(true);
                round.start();
            } else if (cmd[0].equals("STOP")) {
                reading = null;
                send(out, "OK");
            } else {
                send(out, "ERR");
            }
        }
    }

    private void report(PrintWriter out, List<String> ports) {
        while (reading == ports && !out.checkError()) {
            StringBuilder line = new StringBuilder("TAGS");
            for (RfField.Tag tag : RfField.tags()) {
                if (ports.contains(String.valueOf(tag.antenna))) {
                    line.append(' ').append(tag.epcHex()).append(':').append(tag.antenna);
                }
            }
            if (line.length() > 4) {
                send(out, line.toString());
            }
            try {
                Thread.sleep(ROUND_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void send(PrintWriter out, String line) {
        synchronized (out) {
            out.println(line);
        }
    }

    @Override
    public void close() throws IOException {
        reading = null;
        server.close();
    }
}
