/*
 * Replaces Android's LocalSocket and LocalServerSocket under Robolectric with JDK Unix-domain
 * socket channels. Every name is turned into a file path in one temporary folder, so a server and
 * a client that use the same name meet at the same path. The server shadow binds when it is
 * constructed. Its accept wraps each accepted channel in a new LocalSocket by setting the channel
 * in that socket's shadow, while the client shadow opens its channel in connect. Both stream
 * getters are thin adapters over that channel, and closing the server deletes its socket file.
 */
package com.ralvivan.iot.support.lc.server;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Robolectric shadows for Android local sockets, which do not work under Robolectric: each socket
 * name is a JDK Unix-domain socket file in one temporary folder. Only what LcChannels uses.
 * Register both: {@code @Config(shadows = {ShadowLocalSockets.Socket.class,
 * ShadowLocalSockets.ServerSocket.class})}.
 */
public final class ShadowLocalSockets {

    /**
     * Shared by every socket in the JVM. It is created once, inside the synchronized address
     * method.
     */
    private static Path folder;

    private ShadowLocalSockets() {
    }

    /**
     * synchronized so that two sockets opened at the same moment cannot each create a separate
     * folder and miss each other.
     */
    private static synchronized UnixDomainSocketAddress address(String name) throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("lc");
            // deleteOnExit only removes the folder if it is empty at exit, which is why
            // ServerSocket.close deletes its socket file.
            folder.toFile().deleteOnExit();
        }
        return UnixDomainSocketAddress.of(folder.resolve(name));
    }

    @Implements(LocalSocket.class)
    public static class Socket {
        private SocketChannel channel;

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            // SocketChannel.open with an address connects in one step and takes the UNIX family
            // from the address. It fails with IOException when no server has bound that name yet.
            channel = SocketChannel.open(address(endpoint.getName()));
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            // The channel is set only by connect or by the server's accept. Before either has run
            // there is no stream to return.
            if (channel == null) throw new IOException("not connected");
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // The mask turns the signed byte into 0 to 255, so a byte 0xFF reads as 255
                    // and only end of stream returns -1.
                    return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // The channel is blocking, so this waits for at least one byte and returns -1
                    // once the peer has closed.
                    return channel.read(ByteBuffer.wrap(b, off, len));
                }
            };
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            if (channel == null) throw new IOException("not connected");
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Only the slice from off to off+len is wrapped. The loop that follows is
                    // needed because a single channel write may take fewer bytes than it was
                    // offered.
                    ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                    while (buffer.hasRemaining()) channel.write(buffer);
                }
            };
        }

        @Implementation
        protected void close() throws IOException {
            // Closing a socket that never connected does nothing.
            if (channel != null) channel.close();
        }
    }

    @Implements(LocalServerSocket.class)
    public static class ServerSocket {
        private ServerSocketChannel channel;
        /**
         * Kept so that close can delete the socket file at this path.
         */
        private UnixDomainSocketAddress address;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            address = address(name);
            // A server channel cannot take its family from the address the way SocketChannel.open
            // does, so UNIX is named explicitly.
            channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
            // Binding fails if the socket file already exists, for example when an earlier server
            // with the same name was not closed.
            channel.bind(address);
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            // Blocks until a client connects.
            SocketChannel accepted = channel.accept();
            // The new LocalSocket also gets the Socket shadow. Its channel is filled in directly,
            // because this socket never calls connect.
            LocalSocket socket = new LocalSocket();
            ((Socket) Shadow.extract(socket)).channel = accepted;
            return socket;
        }

        @Implementation
        protected void close() throws IOException {
            channel.close();
            // Deleting the file lets a later server bind the same name again.
            Files.deleteIfExists(address.getPath());
        }
    }
}
