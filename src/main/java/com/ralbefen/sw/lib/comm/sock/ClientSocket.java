package com.ralbefen.sw.lib.comm.sock;

import com.ralbefen.common.io.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/**
 * A socket channel carrying short text messages, each ended by a line feed, so two messages never
 * run together.
 */
public class ClientSocket implements AutoCloseable {
	/** null until connected, and again after closeQuietly */
	public SocketChannel socketChannel;

	private int m_iBufferSize = 1024;
	private final ByteArrayOutputStream m_baosPending = new ByteArrayOutputStream();

	public ClientSocket() {
	}

	public ClientSocket(SocketChannel channel, int iBufferSize) {
		socketChannel = channel;
		if (iBufferSize > 0) m_iBufferSize = iBufferSize;
	}

	/**
	 * Connects to ip:port; on failure socketChannel stays null.
	 */
	public void connect(String sIp, int iPort, boolean bBlocking, int iBufferSize) {
		if (iBufferSize > 0) m_iBufferSize = iBufferSize;
		SocketChannel channel = null;
		try {
			channel = SocketChannel.open();
			channel.socket().connect(new InetSocketAddress(sIp, iPort), 5000);
			channel.configureBlocking(bBlocking);
			socketChannel = channel;
		} catch (IOException e) {
			IOUtil.closeQuietly(channel);
			socketChannel = null;
		}
	}

	/**
	 * Sends one message, waiting at most iWaitMs for the channel to take it.
	 *
	 * @return the bytes written, or -1 on failure
	 */
	public int write(String sMsg, int iWaitMs) {
		if (socketChannel == null) return -1;
		ByteBuffer bb = ByteBuffer.wrap((sMsg + "\n").getBytes(StandardCharsets.UTF_8));
		int iTotal = 0;
		long lEnd = System.currentTimeMillis() + iWaitMs;
		try (Selector selector = socketChannel.isBlocking() ? null : Selector.open()) {
			if (selector != null) socketChannel.register(selector, SelectionKey.OP_WRITE);
			while (bb.hasRemaining()) {
				iTotal += socketChannel.write(bb);
				if (!bb.hasRemaining()) break;
				long lLeft = lEnd - System.currentTimeMillis();
				if (lLeft <= 0 || selector == null) return -1;
				selector.select(lLeft);
			}
			return iTotal;
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * The next message, or null when nothing came within iWaitMs.
	 *
	 * @throws EOFException when the peer closed the link
	 */
	public String read(int iWaitMs) throws IOException {
		if (socketChannel == null) return null;
		long lEnd = System.currentTimeMillis() + iWaitMs;
		// the channel stays non-blocking from here on; write waits with a selector then
		if (socketChannel.isBlocking()) socketChannel.configureBlocking(false);
		try (Selector selector = Selector.open()) {
			socketChannel.register(selector, SelectionKey.OP_READ);
			ByteBuffer bb = ByteBuffer.allocate(m_iBufferSize);
			while (true) {
				String sMsg = nextMessage();
				if (sMsg != null) return sMsg;
				long lLeft = lEnd - System.currentTimeMillis();
				if (lLeft <= 0) return null;
				selector.select(lLeft);
				bb.clear();
				int iRead = socketChannel.read(bb);
				if (iRead < 0) throw new EOFException("link closed by the peer");
				m_baosPending.write(bb.array(), 0, iRead);
			}
		}
	}

	private String nextMessage() {
		byte[] ba = m_baosPending.toByteArray();
		for (int i = 0; i < ba.length; i++) {
			if (ba[i] == '\n') {
				m_baosPending.reset();
				m_baosPending.write(ba, i + 1, ba.length - i - 1);
				return new String(ba, 0, i, StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	@Override
	public void close() {
		IOUtil.closeQuietly(socketChannel);
		socketChannel = null;
		m_baosPending.reset();
	}

	public static void closeQuietly(ClientSocket cs) {
		if (cs != null) cs.close();
	}
}
