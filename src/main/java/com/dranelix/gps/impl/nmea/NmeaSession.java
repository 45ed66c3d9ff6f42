package com.dranelix.gps.impl.nmea;

import com.dranelix.gps.Connection;
import com.dranelix.gps.ConnectionHandler;
import com.dranelix.gps.DataSource;
import com.dranelix.gps.Device;
import com.dranelix.gps.DeviceException;
import com.dranelix.gps.DeviceListener;
import com.dranelix.gps.DuplexDevice;
import com.dranelix.nmea.NmeaSentence;

import java.io.IOException;

/**
 * NMEA extension session.
 * 
 */
public class NmeaSession extends NmeaDispatcher implements ConnectionHandler, DeviceListener {

	private DuplexDevice connection = null;
	private String user;
	private String password;
	private String sessionId;
	private Connection loginConnection = null;
	private String errorMessage;

	/**
	 * Constructor.
	 * 
	 * @param source
	 *            position source
	 * @param connection
	 *            device connection
	 * @param loginConnection
	 *            login connection
	 * @param user
	 *            user
	 * @param password
	 *            password
	 */
	public NmeaSession(DataSource source, DuplexDevice connection, Connection loginConnection, String user, String password) {
		super(source, connection);
		this.connection = connection;
		this.loginConnection = loginConnection;
		this.user = user;
		this.password = password;
	}

	public void setEnabled(boolean active) throws IOException {
		if (active != this.isEnabled()) {
			// Login is needed only when no session identifier exists yet; an existing session just
			// re-enables dispatching.
			if (active && this.sessionId == null) {
				setStatus(STATUS_CONNECTING);

				this.getSecondary().setListener(this);
				this.getPrimary().setListener(this);

				// Enabled is the status onDeviceChanged also treats as "log in now"; otherwise
				// enabling the connection leads there through the device listener.
				if (this.connection.getStatus() == STATUS_ENABLED && this.sessionId == null) {
					this.sendLogin();

				} else
					this.connection.setEnabled(active);

			} else {
				// A passive login connection keeps its session identifier across disable, so
				// re-enabling skips login.
				if (!active && !this.loginConnection.isPassive())
					this.sessionId = null;

				super.setEnabled(active);
			}
		}
	}

	/**
	 * Get session identifier.
	 * 
	 * @return identifier
	 */
	public String getSessionId() {
		return this.sessionId;
	}

	/**
	 * Get the device connection to the server.
	 * 
	 * @return connection
	 */
	public DuplexDevice getTransport() {
		return this.connection;
	}

	public void onMessage(Connection conn, String identifier) {
		NmeaSentence sentence = new NmeaSentence("$FRWDT");
		// Stored before the $FRWDT reply so a device change during the write sees the session as
		// open.
		this.sessionId = identifier;

		sentence.addField("NMEA");

		try {
			byte[] buff = (sentence.toString() + "\r\n").getBytes();
			this.connection.write(buff, 0, buff.length);

			super.setEnabled(true);
			setStatus(STATUS_ENABLED);

			// Undoes the pause set in sendLogin so positions flow again, once the listeners have
			// taken the session up and see the first one.
			this.setPaused(false);

		} catch (IOException e) {
			// A failed reply ends the session as a login error does.
			this.onStatus(conn, e.getMessage());
		}
	}

	public void onStatus(Connection conn, String status) {
		this.errorMessage = status;

		try {
			// A login error or timeout closes the device connection; the message stays readable
			// through invoke(9).
			this.connection.setEnabled(false);

		} catch (IOException e) {
		}
		setStatus(STATUS_DISABLED);
	}

	public void onDeviceChanged(Device device) {
		if (device == this.connection) {
			switch (device.getStatus()) {
			case STATUS_DISABLED:
			case STATUS_RECONNECTING:
				this.setPaused(true);

				// Dropping the identifier forces a new login the next time the device is enabled.
				if (!this.loginConnection.isPassive())
					this.sessionId = null;
				break;

			case STATUS_ENABLED:
				if (this.sessionId == null)
					try {
						this.sendLogin();
					} catch (IOException e) {
						// A login that cannot be sent fails the session as a refused one does.
						this.onStatus(this.loginConnection, e.getMessage());
					}

				else
					this.setPaused(false);
				break;
			}
		}

		if (this.getListener() != null)
			getListener().onDeviceChanged(this);
	}

	public Object invoke(int operation, Object[] params) throws DeviceException {
		switch (operation) {
		case 9:
			return this.errorMessage;

		default:
			return super.invoke(operation, params);
		}
	}

	protected void sendLogin() throws IOException {
		// Pause outgoing sentences during login
		this.setPaused(true);
		try {
			this.connection.invoke(8, null);
		} catch (DeviceException e) {
		}

		this.loginConnection.setHandler(this);
		this.loginConnection.login(this.user, this.password);
	}

}
