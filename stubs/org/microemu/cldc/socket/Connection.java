/*
 * Stand-in for MicroEmulator's socket:// protocol, found ahead of its own class of this name. As
 * MIDP 2.0's SocketConnection says, closing the input stream shuts down only the input side;
 * MicroEmulator's own closes the whole socket, so the output stream fails after it.
 */
package org.microemu.cldc.socket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {
	/**
	 * Opens a client socket for a name of the form socket://host:port.
	 */
	public javax.microedition.io.Connection open(String name) throws IOException {
		int colon = name.lastIndexOf(':');
		String host = name.substring("socket://".length(), colon);
		return new SocketConnection(host, Integer.parseInt(name.substring(colon + 1))) {
			public InputStream openInputStream() throws IOException {
				return new FilterInputStream(socket.getInputStream()) {
					public void close() throws IOException {
						if(!socket.isClosed() && !socket.isInputShutdown()) {
							socket.shutdownInput();
						}
					}
				};
			}
		};
	}
}
