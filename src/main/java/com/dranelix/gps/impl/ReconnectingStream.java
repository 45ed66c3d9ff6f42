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
						// A disabled delegate puts this stream in reconnecting, an enabled one
						// restores enabled. Both are ignored while this stream is disabled.
						if(device.getStatus() == STATUS_DISABLED) {
							setStatus(STATUS_RECONNECTING);
						} else if(device.getStatus() == STATUS_ENABLED) {
							setStatus(STATUS_ENABLED);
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
		setStatus(enabled ? STATUS_ENABLED : STATUS_DISABLED);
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
		// Reads block while reconnecting. setStatus wakes them when the status leaves reconnecting.
		if(getStatus() == STATUS_RECONNECTING) {
			synchronized(this) {
				while(getStatus() == STATUS_RECONNECTING) {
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
			// A failure while open enters reconnecting, which reconnects or waits for the
			// reconnecting thread, then retries the read. If closed meanwhile, it returns 0.
			if(open) {
				setStatus(STATUS_RECONNECTING);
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
		if(getStatus() == STATUS_RECONNECTING) {
			synchronized(this) {
				while(getStatus() == STATUS_RECONNECTING) {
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
				setStatus(STATUS_RECONNECTING);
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

	protected void setStatus(int status) {
		boolean changed = status != getStatus();
		super.setStatus(status);

		// Hook into this final callback of the setStatus method to wait for
		// reconnect if necessary...
		if(status == STATUS_RECONNECTING) {
			// One thread, the owner, performs reconnects while the others wait. A reentrant
			// setStatus(STATUS_RECONNECTING) from the owner, such as a delegate listener during
			// reopen, skips this block.
			Thread caller = Thread.currentThread();
			if(owner != caller) {
				synchronized(this) {
					while(owner != null && getStatus() == STATUS_RECONNECTING) {
						try {
							wait();
						} catch(InterruptedException ie) {
						}
					}
					owner = caller;
				}

				// Reconnect attempts repeat until one succeeds or the stream is disabled.
				// setStatus(STATUS_ENABLED) then ends the loop.
				while(getStatus() == STATUS_RECONNECTING && isEnabled()) {
					try {
						waitIdle();
						if(isEnabled()) {
							setStatus(STATUS_ENABLED);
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
		// 4000, so it waits 6000 more. It stops early if disabled or no longer reconnecting.
		while((remain = (idleTimeout - (now - lastActivity))) > 0
				&& isEnabled() && getStatus() == STATUS_RECONNECTING) {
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
	 * @see com.dranelix.gps.Device#getAttributes
	 */
	public AttributeMap getAttributes() {
		return stream.getAttributes();
	}

}
