/*
 * Wraps byte messages in a framed format and recovers them from a byte stream. Outgoing data goes
 * through toFrame and LcFrame.encode, which produce a header, then little-endian type and length,
 * then the payload, a CRC16 and a trailer. Incoming bytes are appended to a buffer, and parseAll
 * extracts every complete frame from it, so listeners receive only payloads. LcServerChannel
 * serves many connections keyed by id over a Transport, while LcConnection handles one Connection.
 * Both prefix the service name with SERVICE_HEADER.
 */
package com.ralvivan.iot.support.lcserver;

import com.ralvivan.iot.support.lc.server.LcChannels.Connection;
import com.ralvivan.iot.support.lc.server.LcChannels.Connection.ConnectionListener;
import com.ralvivan.iot.support.lc.server.LcChannels.Transport;
import com.ralvivan.iot.support.lc.server.LcChannels.Transport.TransportListener;
import com.ralvivan.iot.support.utils.ByteUtils;
import com.ralvivan.iot.support.utils.Log2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class LcServer {

	/* Constants */

	// --------------- --------------- --------------- --------------- --------------- --------------- 服务 (系统)
	/**
	 * lc服务前缀
	 */
	private static final String SERVICE_HEADER = "com.ralvivan.lc.services";

	// --------------- --------------- --------------- --------------- --------------- --------------- 帧 (系统|应用)
	// 帧头与帧尾用于帧同步

	/**
	 * 帧头 , 数据帧的开始标识, 已此为准在数据流中同步
	 */
	private static final byte[] FRAME_HEADER = {0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, (byte) 0xFF};

	/**
	 * 4个byte的帧类型
	 */
	private static final byte[] FRAME_TYPE = {0x00, 0x00, 0x00, 0x00};

	/**
	 * 帧数据长度,不包括FRAME_HEADER FRAME_TYPE FRAME_LENGTH, FRAME_CRC16, FRAME_TRAILER
	 */
	private static final byte[] FRAME_LENGTH = {0x00, 0x00, 0x00, 0x00};

	/**
	 * 校验, 帧数据的2字节校验, 可省略
	 */
	private static final byte[] FRAME_CRC16 = new byte[2];

	/**
	 * 帧尾, 数据帧的结束标识, 结合帧头用于数据同步
	 */
	private static final byte[] FRAME_TRAILER = {(byte) 0xFF, 0x7F, 0x3F, 0x1F, 0x0F, 0x07, 0x03, 0x01};

	/**
	 * LC帧定义与管理
	 */
	private static class LcFrame {
		/**
		 * tryParse outputs only frames of code Normal (0); Unknown stands for any code not listed
		 * here.
		 */
		public enum FrameType {
			Normal(0x00),
			Unknown(-1);

			FrameType(int code) {
				this.code = code;
			}

			public final int getCode() {
				return code;
			}

			/**
			 * Linear search over the constants, so a code such as 5 yields Unknown, and so does -1
			 * because it is Unknown's own code.
			 */
			public static FrameType fromCode(int code) {
				for (int i = 0; i < FrameType.values().length; i++) {
					if (code == FrameType.values()[i].getCode()) {
						return FrameType.values()[i];
					}
				}

				return FrameType.Unknown;
			}

			private final int code;
		}

		/**
		 * Little-endian: byte i holds bits 8i to 8i+7, so 0x01020304 becomes {0x04, 0x03, 0x02,
		 * 0x01}.
		 */
		static final byte[] intToBytes(int int32) {
			byte[] bytes = new byte[4];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = (byte) (int32 >> (8 * i));
			}

			return bytes;
		}

		/**
		 * Inverse of intToBytes and needs at least four bytes. The masks strip the sign extension
		 * of Java byte promotion, so {(byte) 0xFF, 0, 0, 0} gives 255 rather than -1.
		 */
		static final int bytesToInt(byte... bytes) {
			int low2Bytes = (bytes[0] & 0x00FF) | ((bytes[1] << 8) & 0xFFFF);
			int high2Bytes = ((bytes[2] << 16) & 0x00FFFFFF) | ((bytes[3] << 24) & 0xFFFFFFFF);
			return low2Bytes | high2Bytes;
		}

		/**
		 * The check is the ByteUtils.cyclicCheck result truncated to FRAME_CRC16.length, which is
		 * two bytes.
		 */
		public static byte[] crc16(byte[] data) {
			byte[] cyclic = ByteUtils.cyclicCheck(data);
			return ByteUtils.truncate(cyclic, FRAME_CRC16.length);
		}

		/**
		 * Consumes at most one frame from the front of buffer. It returns true only when a Normal
		 * frame was appended to output. It returns false when no header is found, when more bytes
		 * are needed, or when the consumed frame has another type.
		 */
		static final boolean tryParse(List<Byte> buffer, List<LcFrame> output) {
			int frameType;
			int trailerIdx;
			byte[] body;
			while (true) {
				byte[] data = ByteUtils.toArray(buffer);

				// find FrameHeader
				int FrameHeaderIdx = ByteUtils.indexOf(data, FRAME_HEADER);
				// With no header anywhere, the buffer is left as it is and parsing waits for more
				// bytes.
				if (FrameHeaderIdx < 0) {
					return false;
				}
				// Bytes before the header can never belong to a frame, so they are discarded and
				// data is rebuilt to match the buffer.
				if (FrameHeaderIdx != 0) {
					// clean data before frame header
					buffer.subList(0, FrameHeaderIdx).clear();
					data = ByteUtils.toArray(buffer);
				}

				// FrameType and FrameLength must exist completely
				if (data.length < FRAME_HEADER.length + FRAME_TYPE.length + FRAME_LENGTH.length) {
					return false;
				}

				int typeStartIdx = FRAME_HEADER.length;
				int lengthStartIdx = FRAME_HEADER.length + FRAME_TYPE.length;

				// 1 read FrameType
				frameType = LcFrame.bytesToInt(
						new byte[]{data[typeStartIdx], data[typeStartIdx + 1],
								data[typeStartIdx + 2], data[typeStartIdx + 3]});

				// 2 read FrameLength
				int frameLength = LcFrame.bytesToInt(new byte[]{data[lengthStartIdx],
						data[lengthStartIdx + 1], data[lengthStartIdx + 2],
						data[lengthStartIdx + 3]});

				// parsed payload index
				int payloadStartIdx = FRAME_HEADER.length + FRAME_TYPE.length + FRAME_LENGTH.length;
				// A negative length, which happens when the fourth length byte has its high bit
				// set, or a length too large to index without int overflow, marks a false header.
				// Dropping one byte makes the next pass search for a later header.
				if (frameLength < 0 || frameLength > Integer.MAX_VALUE - payloadStartIdx - FRAME_TRAILER.length
						- FRAME_CRC16.length) {
					// next frame
					buffer.remove(0);
					continue;
				}
				// Example: length 3 puts the payload at 16..18, so payloadEndIdx is 19, and a
				// trailer without CRC ends at 27.
				int payloadEndIdx = frameLength + payloadStartIdx;

				// end of a frame without crc16
				trailerIdx = FRAME_TRAILER.length + payloadEndIdx;
				if (data.length < trailerIdx) {
					return false;
				}

				// The payload is copied now because both the CRC and no-CRC branches below need
				// it.
				body = ByteUtils.toArray(buffer.subList(payloadStartIdx, payloadEndIdx));

				// the trailer follows the payload directly (0) or after the crc16 (2)
				int checkResult = ByteUtils.indexOf(ByteUtils.subArray(data, payloadEndIdx, payloadEndIdx + 8),
						ByteUtils.subArray(FRAME_TRAILER, 0, 6));

				// The 8 bytes after the payload are searched for the first 6 trailer bytes. A
				// match at 0 means the frame has no CRC and is accepted without any check.
				if (checkResult == 0) {
					break;
				}
				// A match at 2 means a CRC sits before the trailer. Any other position means the
				// header was false, so the parser resynchronises.
				if (checkResult != FRAME_CRC16.length) {
					// next frame
					buffer.remove(0);
					continue;
				}

				// check whether buffer is enough
				trailerIdx += FRAME_CRC16.length;
				if (data.length < trailerIdx) {
					return false;
				}

				// has crc16
				byte[] calculatedBodyCrc = crc16(body);
				int crcEndIdx = payloadEndIdx + FRAME_CRC16.length;
				if (!ByteUtils.isEqual(calculatedBodyCrc, ByteUtils.copyRange(buffer, payloadEndIdx, crcEndIdx))) {
					// next frame
					buffer.remove(0);
					continue;
				}

				// correct data with frame trailer
				if (ByteUtils.isEqual(ByteUtils.subArray(data, crcEndIdx, crcEndIdx + FRAME_TRAILER.length),
						FRAME_TRAILER)) {
					break;
				}

				// next frame
				buffer.remove(0);
			}

			// frame is complete, so remove frame in buffer
			buffer.subList(0, trailerIdx).clear();

			// check frame type
			if (frameType != FrameType.Normal.getCode()) {
				return false;
			}

			// return corrected payload
			output.add(new LcFrame(frameType, body));
			return true;
		}

		/**
		 * Repeats tryParse until it reports no Normal frame, so one call can deliver several
		 * frames.
		 */
		public static final void parseAll(List<Byte> buffer, List<LcFrame> output) {
			while (LcFrame.tryParse(buffer, output))
				;
		}

		/**
		 * Returns null if writing to the stream throws IOException.
		 */
		static byte[] concat(byte[]... ba) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				for (int i = 0; i < ba.length; i++) {
					baos.write(ba[i]);
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return baos.toByteArray();
		}

		private LcFrame(int type, byte[] payload) {
			this.type = FrameType.fromCode(type);
			// Cloning keeps later changes to the caller's array out of the frame.
			this.payload = payload.clone();
		}

		private final FrameType type;

		private final byte[] payload;

		/**
		 * The CRC is always written, so a 3-byte payload encodes to 8+4+4+3+2+8 = 29 bytes.
		 */
		public byte[] encode() {
			// encode: FRAME_HEADER, intToBytes(frameType), intToBytes(payload.length), payload, crc16(payload), FRAME_TRAILER;
			return concat(FRAME_HEADER, LcFrame.intToBytes(type.getCode()),
					LcFrame.intToBytes(payload.length), payload, crc16(payload), FRAME_TRAILER);
		}

	}

	/**
	 * For example, "abc" becomes "com.ralvivan.lc.services.abc".
	 */
	private static final String serviceName(String rawName) {
		return SERVICE_HEADER + "." + rawName;
	}

	/**
	 * Every outgoing frame is of type Normal, the only type tryParse delivers.
	 */
	private static final LcFrame toFrame(byte[] payload) {
		return new LcFrame(LcFrame.FrameType.Normal.getCode(), payload);
	}

	public static final class LcServerChannel {
		private static final String TAG = "LcServerAbstract";

		/**
		 * One buffer per connection id, kept between receives so a frame split across reads
		 * completes later.
		 */
		private final HashMap<Integer, ArrayList<Byte>> buffers = new HashMap<>();

		private TransportListener listener;

		/**
		 * Error and connection events pass through unchanged; only onReceive reassembles frames.
		 */
		private TransportListener innerListener = new TransportListener() {

			@Override
			public void onError(Exception exception) {
				listener.onError(exception);
			}

			@Override
			public void onConnected(int id) {
				listener.onConnected(id);
			}

			@Override
			public void onDisconnected(int id) {
				listener.onDisconnected(id);
			}

			@Override
			public void onReceive(int id, byte[] barray) {
				if (Log2.isEnabled()) {
					Log2.log(TAG, "读到一些数：" + ByteUtils.toHexString(barray));
				}
				List<LcFrame> frames = new ArrayList<>();
				// Bytes are appended before parsing so a tail left from earlier reads joins the
				// new data.
				bufferFor(id).addAll(ByteUtils.toList(barray));
				LcFrame.parseAll(bufferFor(id), frames);
				for (int i = 0; i < frames.size(); i++) {
					listener.onReceive(id, frames.get(i).payload);
				}
			}

		};

		/**
		 * Synchronized so two callers cannot each create a buffer for the same id.
		 */
		private synchronized List<Byte> bufferFor(int id) {
			ArrayList<Byte> cache = buffers.get(id);
			if (cache == null) {
				cache = new ArrayList<>();
				buffers.put(id, cache);
			}
			return cache;
		}

		private Transport transport;

		LcServerChannel(String serviceName, TransportListener listener) {
			if (serviceName == null) {
				throw new IllegalArgumentException();
			}

			if (listener == null) {
				throw new IllegalArgumentException();
			}

			this.listener = listener;
			// The Transport is given the prefixed name and innerListener, so the caller's listener
			// sees only decoded payloads.
			transport = new Transport(LcServer.serviceName(serviceName), 10, innerListener);
		}

		public static final LcServerChannel create(String serviceName, TransportListener listener) {
			if (serviceName == null) {
				throw new IllegalArgumentException();
			}

			if (listener == null) {
				throw new IllegalArgumentException();
			}

			return new LcServerChannel(serviceName, listener);
		}

		/**
		 * Throws IllegalStateException when the transport has no output stream for connectionId.
		 * Each call writes exactly one encoded frame.
		 */
		public final synchronized void write(int connectionId, byte[] data) throws IOException {
			OutputStream stream = transport.connections.outputStream(connectionId);
			if (stream == null) {
				throw new IllegalStateException();
			}
			stream.write(LcServer.toFrame(data).encode());
		}

		public final synchronized void connect() throws IOException {
			transport.start();
		}

		public int[] getIds() {
			return transport.getIds();
		}

		public synchronized boolean isConnected() {
			return transport.isConnected();
		}

		public final synchronized boolean isReady() {
			return transport.isReady();
		}

		public final synchronized boolean isOpen() {
			return transport.isOpen();
		}

		public final synchronized void reset() {
			transport.reset();
		}

	}

	public static final class LcConnection {
		private final Connection connection;

		protected final boolean isClosed() {
			return connection.isClosed();
		}

		LcConnection(String serviceName, ConnectionListener listener) {
			if (serviceName == null) {
				throw new IllegalArgumentException();
			}

			if (listener == null) {
				throw new IllegalArgumentException();
			}

			// The anonymous listener owns the only reassembly buffer of this connection, kept
			// across onReceive calls.
			connection = new Connection(LcServer.serviceName(serviceName), new ConnectionListener() {

				@Override
				public void onError(Exception exception) {
					listener.onError(exception);
				}

				ArrayList<Byte> buffer = new ArrayList<>();

				@Override
				public void onReceive(byte[] barray) {
					buffer.addAll(ByteUtils.toList(barray));

					List<LcFrame> frames = new ArrayList<>();
					LcFrame.parseAll(buffer, frames);
					for (int i = 0; i < frames.size(); i++) {
						listener.onReceive(frames.get(i).payload);
					}
				}
			});
		}

		public static final LcConnection create(String serviceName, ConnectionListener listener) {
			if (serviceName == null) {
				throw new IllegalArgumentException();
			}

			if (listener == null) {
				throw new IllegalArgumentException();
			}

			return new LcConnection(serviceName, listener);
		}

		public final synchronized void open() throws IOException {
			connection.open();
		}

		public synchronized boolean isOpen() {
			return connection.isOpen();
		}

		public boolean isReady() {
			return connection.isReady();
		}

		/**
		 * Each call sends data as one Normal frame.
		 */
		public final synchronized void send(byte[] data) throws IOException {
			connection.write(LcServer.toFrame(data).encode());
		}

		public final synchronized void close() {
			connection.close();
		}

	}

}
