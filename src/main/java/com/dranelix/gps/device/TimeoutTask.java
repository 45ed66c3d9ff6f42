/*
 * Marks itself cancelled and disables its device when run, so a read loop polling either condition
 * stops; ResponseReader schedules one per read.
 */
package com.dranelix.gps.device;

import com.dranelix.gps.Device;

import java.io.IOException;

public class TimeoutTask implements Runnable {
	private Device device;

	private boolean cancelled;

	public TimeoutTask(Device device) {
		this.device = device;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	public void run() {
		// The flag is set first, so the loop stops even if disabling the device fails.
		this.cancelled = true;
		try {
			device.setEnabled(false);
		} catch(IOException e) {
		}
	}

}
