package com.dranelix.gps.impl;

import com.dranelix.gps.AttributeMap;
import com.dranelix.gps.DelegatingDevice;
import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceException;
import com.dranelix.gps.DeviceListener;
import com.dranelix.gps.DuplexDevice;
import com.dranelix.gps.device.StreamDevice;

import java.io.IOException;

/**
 * Provides automatic reconnection behavior in case of connection failures. Read
 * and write requests block until the connection is back up; a pending write is
 * dropped when a reset is requested.
 */
public class ReconnectingStream extends StreamDevice implements DelegatingDevice {
	private DuplexDevice stream = null;

	private boolean open = false;

	private boolean resetRequested = false;

	private long lastActivity = 0;

	private long idleTimeout = 10000;

	private Thread owner;

	public ReconnectingStream(DuplexDevice stream) {
		this(stream, true);
	}

	public ReconnectingStream(DuplexDevice stream, boolean autoReconnect) {
		super();
		if(stream == null) {
			throw new IllegalArgumentException();
		}
		this.stream = stream;

		if(autoReconnect) {
			stream.setListener(new DeviceListener() {
				public void onDeviceChanged(Device device) {
					if(isEnabled()) {
						// Delegate type 1 puts this stream in 3, waiting for reconnect. Delegate
						// type 2 restores 2. Both are ignored while this stream is disabled.
						if(device.getType() == 1) {
							setState(3);
						} else if(device.getType() == 2) {
							setState(2);
						}
					}
				}
			});
		}
	}

	public long getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(long idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	public Device getDelegate() {
		return stream;
	}

	/**
	 * @see com.dranelix.gps.Device#setEnabled
	 */
	public void setEnabled(boolean enabled) throws IOException {
		if(enabled == this.open) {
			return;
		}

		boolean oldOpen = this.open;
		// Try to set the enabledness of the child device.
		this.open = enabled;

		try {
			stream.setEnabled(enabled);
		} catch(IOException ex) {
			this.open = oldOpen;
			throw ex;
		}
		setState(enabled ? 2 : 1);
	}

	/**
	 * @see com.dranelix.gps.Device#isEnabled
	 */
	public boolean isEnabled() {
		return this.open;
	}

	/**
	 * @see com.dranelix.gps.Device#getName
	 */
	public String getName() {
		return stream.getName();
	}

	/**
	 * @see com.dranelix.gps.DuplexDevice#read
	 */
	public int read(byte[] tmp, int offset, int len) throws IOException {
		if(!open) {
			throw new IOException("closed");
		}
		// Reads block while reconnecting. setState wakes them when the type leaves 3.
		if(getType() == 3) {
			synchronized(this) {
				while(getType() == 3) {
					try {
						wait();
					} catch(InterruptedException ex) {
					}
				}
			}
		}

		try {
			return stream.read(tmp, offset, len);
		} catch(IOException ex) {
			// A failure while open enters 3, which reconnects or waits for the reconnecting
			// thread, then retries the read. If closed meanwhile, it returns 0.
			if(open) {
				setState(3);
				return read(tmp, offset, len);
			} else {
				return 0;
			}
		}
	}

	/**
	 * @see com.dranelix.gps.DuplexDevice#write
	 */
	public void write(byte[] tmp, int offset, int len) throws IOException {
		if(!open) {
			throw new IOException("closed");
		}
		if(getType() == 3) {
			synchronized(this) {
				while(getType() == 3) {
					try {
						wait();
					} catch(InterruptedException ex) {
					}
					// A reset requested during the wait drops this write: len becomes 0, so the
					// retry sends nothing.
					if(resetRequested) {
						resetRequested = false;
						len = 0;
					}
				}
			}

			this.write(tmp, offset, len);
		} else {
			try {
				stream.write(tmp, offset, len);
			} catch(IOException ex) {
				boolean reissue = false;
				// After reconnecting, a failed write is repeated unless a reset was requested.
				setState(3);
				synchronized(this) {
					if(resetRequested) {
						resetRequested = false;
					} else {
						reissue = true;
					}
				}
				if(reissue) {
					this.write(tmp, offset, len);
				}
			}
		}
	}

	/**
	 * @see com.dranelix.gps.Device#invoke
	 */
	public Object invoke(int operation, Object[] params) throws DeviceException {
		boolean success = true;
		switch(operation) {
			// Operation 8 marks a reset and wakes waiters. It is still forwarded, and a delegate
			// failure is swallowed only for this operation.
			case 8:
				synchronized(this) {
					this.resetRequested = true;
					notifyAll();
				}
				break;
			default:
				success = false;
				break;
		}
		try {
			return stream.invoke(operation, params);
		} catch(DeviceException ex) {
			if(success) {
				return null;
			} else {
				throw ex;
			}
		}

	}

	protected void setState(int type) {
		boolean changed = type != getType();
		super.setState(type);

		// Hook into this final callback of the setState method to wait for
		// reconnect if necessary...
		if(type == 3) {
			// One thread, the owner, performs reconnects while the others wait. A reentrant
			// setState(3) from the owner, such as a delegate listener during reopen, skips this
			// block.
			Thread caller = Thread.currentThread();
			if(owner != caller) {
				synchronized(this) {
					while(owner != null && getType() == 3) {
						try {
							wait();
						} catch(InterruptedException ie) {
						}
					}
					owner = caller;
				}

				// Reconnect attempts repeat until one succeeds or the stream is disabled. setState(2)
				// then ends the loop.
				while(getType() == 3 && isEnabled()) {
					try {
						waitIdle();
						if(isEnabled()) {
							setState(2);
						}
					} catch(IOException ex) {
					}
				}

				synchronized(this) {
					owner = null;
					notifyAll();
				}
			}
		} else if(changed) {
			synchronized(this) {
				notifyAll();
			}
		}
	}

	private void waitIdle() throws IOException {
		long now = System.currentTimeMillis();
		long remain = 0;
		// Attempts are spaced idleTimeout ms apart. Example: timeout 10000, last attempt at 0, now
		// 4000, so it waits 6000 more. It stops early if disabled or no longer in state 3.
		while((remain = (idleTimeout - (now - lastActivity))) > 0
				&& isEnabled() && getType() == 3) {
			synchronized(this) {
				try {
					wait(remain);
				} catch(InterruptedException ex) {
				}
			}
			now = System.currentTimeMillis();
		}
		lastActivity = now;
		if(isEnabled()) {
			try {
				// Close errors are ignored. A reopen failure propagates so the caller retries.
				stream.setEnabled(false);
			} catch(IOException ex) {
			}
			stream.setEnabled(true);
		}
	}

	/**
	 * @see com.dranelix.gps.Device#getSentence
	 */
	public AttributeMap getSentence() {
		return stream.getSentence();
	}

}
