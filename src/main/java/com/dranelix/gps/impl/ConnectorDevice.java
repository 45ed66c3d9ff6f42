/*
 * Wraps a connection opened from a scheme and address as a duplex device. setEnabled opens or
 * closes the connection, and the input and output streams are opened on first read or write. When
 * a read fails and reconnecting is on, the streams are closed, run is scheduled on the timer queue
 * to reopen, and the reader waits for its notify before retrying. Byte totals are published as
 * attributes, and operation 16 closes only the input so the next failed read returns 0 instead of
 * throwing.
 */
package com.dranelix.gps.impl;

import com.dranelix.gps.AttributeMap;
import com.dranelix.gps.DeviceException;
import com.dranelix.gps.device.StreamDevice;
import com.dranelix.gps.device.TimerQueue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * A Connection wrapper which handles auto reconnection.
 */
public class ConnectorDevice extends StreamDevice implements Runnable {

	/**
	 * Address without the scheme; getFullUrl rejoins them.
	 */
	private String url;

	private Connection connection;

	private InputStream input;

	private OutputStream output;

	/**
	 * Enabled state set by setEnabled and required by read and write.
	 */
	private boolean open;

	private long bytesRead = 0;

	private long bytesWritten = 0;

	/**
	 * Set by closeInput; it blocks reconnecting and makes one failed read return 0 instead of
	 * throwing.
	 */
	private boolean closedByUser = false;

	private boolean reconnectEnabled = false;

	private String scheme;

	public ConnectorDevice(String url) {
		// Addresses given without a scheme use "socket".
		this("socket", url);
	}

	public ConnectorDevice(String scheme, String url) {
		super();
		this.scheme = scheme;
		this.url = url;
	}

	public void setReconnectEnabled(boolean reconnect) {
		reconnectEnabled = reconnect;
	}

	public boolean isReconnectEnabled() {
		return reconnectEnabled;
	}

	/**
	 * @see com.dranelix.gps.Device#setEnabled
	 */
	public void setEnabled(boolean enabled) throws IOException {
		int newStatus = 0;
		synchronized(this) {
			// Only a change acts; if opening throws, the exception leaves before open and the
			// status are updated.
			if(enabled != open) {
				if(enabled) {
					openConnection();
				} else {
					// Wakes a reader waiting for a reconnect; closeStreams then nulls the
					// connection, so that reader does not retry.
					notifyAll();
					closeStreams();
				}
			}
			open = enabled;
			newStatus = (enabled ? STATUS_ENABLED : STATUS_DISABLED);
		}
		setStatus(newStatus);
	}

	/**
	 * @see com.dranelix.gps.Device#isEnabled
	 */
	public boolean isEnabled() {
		return open;
	}

	/**
	 * @see com.dranelix.gps.Device#getName
	 */
	public String getName() {
		return "Socket Connection [url = " + url + "]";
	}

	public void run() {
		try {
			try {
				// Runs on the timer queue thread; a failure leaves the connection null and is only
				// printed.
				openConnection();
			} catch(IOException ex) {
				ex.printStackTrace();
			}
		} finally {
			synchronized(this) {
				// Wakes the reader waiting in read whether or not the reopen succeeded.
				notifyAll();
			}
		}
	}

	/**
	 * @see com.dranelix.gps.DuplexDevice#read
	 */
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int ret = -1;
		synchronized(this) {
			if(!open) {
				throw new IOException("Socket closed");
			}
			// The input stream is opened lazily, also after a reconnect nulled it.
			if(input == null) {
				input = ((InputConnection) connection).openInputStream();
			}

		}
		try {
			// Short requests read directly; longer ones block for one byte and then take only what
			// is already available.
			if(length <= 4) {
				ret = input.read(buffer, offset, length);
			} else {
				ret = input.read(buffer, offset, 1);
				if(ret != -1) {
					// With length 128 and 20 bytes available, the second read asks for min(127,
					// 20) = 20; with none available it still asks for 1.
					int r = input.available();
					// The request itself is kept, so a retry after a reconnect fills it from the
					// start.
					ret = ret + input.read(buffer, offset + 1, Math.max(Math.min(length - 1, r), 1));
				}
			}
		} catch(IOException ex) {
			ex.printStackTrace();
			ret = -1;
		}

		// -1 covers both end of stream and a caught read failure.
		if(ret == -1) {
			boolean reissue = false;
			synchronized(this) {
				if(reconnectEnabled && open && !closedByUser) {
					closeStreams();
					// The reopen runs 500 ms later on the timer thread; wait releases the lock so
					// run and setEnabled can proceed.
					TimerQueue.getInstance().schedule(500, this);
					try {
						wait();
					} catch(InterruptedException ex) {
					}
					// A retry happens only if run managed to reopen the connection.
					reissue = (connection != null);
				}
			}

			if(reissue) {
				System.gc();
				return read(buffer, offset, length);
			} else {
				if(!closedByUser) {
					throw new IOException("Connection lost");
				} else {
					// Cleared so only one read after closeInput returns 0.
					closedByUser = false;
					return 0;
				}
			}
		} else {
			// Running totals are published as the bytes read and bytes written attributes.
			bytesRead += ret;
			getAttributes().setAttribute(AttributeMap.BYTES_READ, new Long(bytesRead));
			return ret;
		}
	}

	/**
	 * @see com.dranelix.gps.DuplexDevice#write
	 */
	public void write(byte[] buffer, int offset, int length) throws IOException {
		synchronized(this) {
			if(!open) {
				throw new IOException("closed");
			}
			if(output == null) {
				output = ((OutputConnection) connection).openOutputStream();
			}
		}
		// Written outside the lock and flushed on every call.
		output.write(buffer, offset, length);
		output.flush();
		// Counts the requested length once the write and flush returned.
		bytesWritten += length;
		getAttributes().setAttribute(AttributeMap.BYTES_WRITTEN, new Long(bytesWritten));
	}

	public String getProtocol() {
		return scheme;
	}

	/**
	 * @return Returns the url.
	 */
	public String getAddress() {
		return url;
	}

	/**
	 * @return Returns the url, prefixed with the scheme if one is set.
	 */
	public String getFullUrl() {
		return (scheme != null ? scheme + "://" : "") + url;
	}

	/**
	 * @see com.dranelix.gps.Device#invoke
	 */
	public Object invoke(int operation, Object[] params) throws DeviceException {
		switch(operation) {
			case 16:
				closeInput();
				return null;
		}
		// Any other operation goes to BaseDevice, which throws.
		return super.invoke(operation, params);
	}

	protected void openConnection() throws IOException {
		// Any previous streams and connection are closed before opening a new one.
		closeStreams();
		connection = Connector.open(getFullUrl());
	}

	/**
	 * Close streams.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	protected void closeStreams() throws IOException {
		if(output != null) {
			output.close();
		}
		if(input != null) {
			input.close();
		}
		if(connection != null) {
			connection.close();
		}
		input = null;
		output = null;
		connection = null;
	}

	private void closeInput() {
		synchronized(this) {
			// Set before closing, so a read that fails because of this close sees it and skips
			// reconnecting.
			closedByUser = true;
			if(input != null) {
				try {
					input.close();
					input = null;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static ConnectorDevice fromUrl(String addr) {
		String delim = "://";

		// Remove protocol information, if any.
		int pos = addr.indexOf(delim);
		String scheme = null;
		if(pos != -1) {
			scheme = addr.substring(0, pos);
			addr = addr.substring(pos + delim.length());
		}
		return new ConnectorDevice(scheme, addr);
	}
}
