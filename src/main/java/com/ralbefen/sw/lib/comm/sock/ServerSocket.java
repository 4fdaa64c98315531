package com.ralbefen.sw.lib.comm.sock;

import com.ralbefen.common.io.IOUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A listening channel whose accept waits a bounded time.
 */
public class ServerSocket implements AutoCloseable {
	private ServerSocketChannel m_ssc;
	private Selector m_selector;

	public boolean open(String sIp, int iPort, boolean bBlocking, int iBufferSize) {
		try {
			m_ssc = ServerSocketChannel.open();
			m_ssc.socket().setReuseAddress(true);
			if (iBufferSize > 0) m_ssc.socket().setReceiveBufferSize(iBufferSize);
			m_ssc.bind(new InetSocketAddress(sIp, iPort));
			m_ssc.configureBlocking(false);
			m_selector = Selector.open();
			m_ssc.register(m_selector, SelectionKey.OP_ACCEPT);
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	/**
	 * Waits up to iWaitMs for a connection; the accepted channel is set to the given blocking mode.
	 *
	 * @return the channel, or null when none came
	 */
	public SocketChannel accept(int iWaitMs, boolean bBlocking) throws IOException {
		m_selector.select(Math.max(1, iWaitMs));
		m_selector.selectedKeys().clear();
		SocketChannel channel = m_ssc.accept();
		if (channel != null) channel.configureBlocking(bBlocking);
		return channel;
	}

	@Override
	public void close() {
		IOUtil.closeQuietly(m_selector);
		IOUtil.closeQuietly(m_ssc);
	}

	public static void closeQuietly(ServerSocket ss) {
		if (ss != null) ss.close();
	}
}
