/*
 * Checks that a ConnectorDevice with reconnection enabled, whose first connection breaks after
 * sending one byte, returns only bytes from the second connection.
 */
package com.dranelix.gps.impl;

import static org.junit.Assert.*;

import com.dranelix.gps.device.TimerQueue;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ConnectorDeviceTest {
	@Test
	public void aReadThatBreaksAfterItsFirstByteIsRetriedWholeOnTheNewConnection() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					Socket first = server.accept();
					first.getOutputStream().write('x');
					Thread.sleep(500);
					// A zero linger makes close reset the TCP connection instead of ending it
					// normally, so the reader gets an error rather than end of stream.
					first.setSoLinger(true, 0);
					first.close();
					server.accept().getOutputStream().write("abcdef".getBytes());
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
		ConnectorDevice device = new ConnectorDevice("localhost:" + server.getLocalPort());
		device.setReconnectEnabled(true);
		device.setEnabled(true);
		byte[] buffer = new byte[8];
		int count = device.read(buffer, 0, buffer.length);
		// Whatever count the read returns, its bytes must be a prefix of the second connection's
		// data, so the stray 'x' must not appear.
		assertEquals("abcdef".substring(0, count), new String(buffer, 0, count));
		device.setEnabled(false);
		server.close();
		TimerQueue.shutdown();
	}
}
