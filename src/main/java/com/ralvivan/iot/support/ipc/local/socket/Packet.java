package com.ralvivan.iot.support.ipc.local.socket;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One request or reply on the stream: type(1) id(4) action(4) length(4) body, big-endian; length
 * -1 stands for a null body. A reply carries the id and action of its request.
 */
final class Packet {

    static final byte REQUEST = 0;
    static final byte REPLY = 1;

    /**
     * 1 (type) + 4 (id) + 4 (action) + 4 (length) = 13 bytes.
     */
    private static final int HEADER_LENGTH = 13;

    final byte type;
    final int id;
    final int action;
    final byte[] body;

    private Packet(byte type, int id, int action, byte[] body) {
        this.type = type;
        this.id = id;
        this.action = action;
        this.body = body;
    }

    static byte[] encode(byte type, int id, int action, byte[] body) {
        // For example, a 3-byte body gives 16 bytes with length 3, and a null body gives 13 bytes
        // with length -1.
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_LENGTH + (body == null ? 0 : body.length));
        buffer.put(type).putInt(id).putInt(action).putInt(body == null ? -1 : body.length);
        if (body != null) buffer.put(body);
        return buffer.array();
    }

    byte[] reply(byte[] body) {
        return encode(REPLY, id, action, body);
    }

    /**
     * Joins the pieces of one stream and cuts the whole packets out of it; used by one thread.
     */
    static final class Reader {
        private byte[] rest = new byte[0];

        List<Packet> feed(byte[] data) {
            // Bytes left over from the previous call come first.
            byte[] all = Arrays.copyOf(rest, rest.length + data.length);
            System.arraycopy(data, 0, all, rest.length, data.length);
            ByteBuffer buffer = ByteBuffer.wrap(all);
            List<Packet> packets = new ArrayList<>();
            while (buffer.remaining() >= HEADER_LENGTH) {
                int start = buffer.position();
                byte type = buffer.get();
                int id = buffer.getInt();
                int action = buffer.getInt();
                int length = buffer.getInt();
                // The body is incomplete: rewind to the packet's start and keep it for the next
                // feed. A length of -1 never stops here and yields a null body.
                if (buffer.remaining() < length) {
                    buffer.position(start);
                    break;
                }
                byte[] body = null;
                if (length >= 0) {
                    body = new byte[length];
                    buffer.get(body);
                }
                packets.add(new Packet(type, id, action, body));
            }
            // Everything after the last whole packet is kept, including a header shorter than 13
            // bytes.
            rest = Arrays.copyOfRange(all, buffer.position(), all.length);
            return packets;
        }
    }
}
