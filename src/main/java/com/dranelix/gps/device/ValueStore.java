package com.dranelix.gps.device;

import com.dranelix.gps.Consumer;
import com.dranelix.gps.DataSource;
import com.dranelix.gps.Request;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A device implementation which aggregates data arriving in time series into
 * predefined sets. The data elements are sorted into a fixed set of identifiers
 * and are associated with timestamps when storaged as values. A single
 * identifier only stores one value.
 */
public abstract class ValueStore extends BaseDevice implements DataSource {
	/** The list of registered listeners. */
	private Vector listeners = new Vector();

	/** The index of values. All known identifiers are referenced here. */
	private Hashtable entries = new Hashtable();

	/** The batch that is currently being sent. */
	private Request pendingBatch = null;

	/** The current value of the suspense flag of this {@link ValueStore}. */
	private boolean suspended = false;

	/**
	 * Creates a new, empty {@link ValueStore}.
	 */
	protected ValueStore() {
	}

	/**
	 * @see com.dranelix.gps.DataSource#getValue
	 */
	public synchronized Object getValue(int id) {
		ValueEntry entry = (ValueEntry) entries.get(new Integer(id));
		if(entry == null) {
			return null;
		}
		return entry.getValue();
	}

	/**
	 * @see com.dranelix.gps.DataSource#isSupported
	 */
	public boolean isSupported(int id) {
		return entries.containsKey(new Integer(id));
	}

	/**
	 * 
	 * @see com.dranelix.gps.DataSource#getLongValue
	 */
	public long getLongValue(int id) {
		ValueEntry entry = (ValueEntry) entries.get(new Integer(id));
		if(entry == null) {
			return -1;
		} else {
			// Age in milliseconds of the stored value, or -1 if the id was never stored. Example:
			// stored at 1000, read at 1250, gives 250.
			return System.currentTimeMillis() - entry.getTimestamp();
		}
	}

	/**
	 * @see com.dranelix.gps.DataSource#addConsumer
	 */
	public void addConsumer(Consumer consumer) {
		if(consumer == null) {
			throw new IllegalArgumentException();
		}

		synchronized(this) {
			// A consumer already registered is not added again. A null consumer is rejected with
			// IllegalArgumentException.
			if(!listeners.contains(consumer)) {
				listeners.addElement(consumer);
			}
		}
	}

	/**
	 * @see com.dranelix.gps.DataSource#removeConsumer
	 */
	public synchronized void removeConsumer(Consumer consumer) {
		listeners.removeElement(consumer);
	}

	/**
	 * Stores a new value for an identifier.
	 * 
	 * @param id
	 *            the fixed id of the data
	 * @param value
	 *            the value to store.
	 */
	protected void setValue(int id, Object value) {
		boolean modified = false;

		synchronized(this) {
			// Find the value entry and update it.
			Integer key = new Integer(id);
			ValueEntry entry = (ValueEntry)entries.get(key);
			Object oldVal = null;
			if(entry == null) {
				entry = new ValueEntry(id);
				entries.put(key, entry);
			}
			// The timestamp is refreshed on every store, even when the value is equal, so the age
			// restarts.
			entry.setTimestamp(System.currentTimeMillis());

			oldVal = entry.getValue();
			entry.setValue(value);

			// A change means null became non-null, non-null became null, or equals() reports a
			// difference. Storing an equal value sends no notification.
			modified = (oldVal == null && value != null)
					|| (value == null && oldVal != null)
					|| (value != null && oldVal != null && !oldVal
							.equals(value));
		}

		// Listeners are notified outside the lock.
		if(modified) {
			// Only send out update if the data has change.
			notifyChanged(new int[] { id });
		}
	}

	/**
	 * Suspends or resumes notifications; resuming sends any ids collected
	 * meanwhile.
	 */
	protected void setUpdating(boolean suspended) {
		boolean fire = false;
		synchronized(this) {
			// Only a real transition counts, so calling with the current value does nothing. Only
			// a resume can fire.
			if(suspended != this.suspended) {
				this.suspended = suspended;
				fire = !suspended;
			}
		}
		// On resume, the batch is sent only if ids were collected while suspended.
		if(fire && pendingBatch != null && pendingBatch.getIdCount() != 0) {
			notifyAllChanged();
		}
	}

	/**
	 * Internal method used to create an array with all listeners.
	 */
	protected synchronized Consumer[] getListeners() {
		// Listeners get a snapshot, so they can add or remove consumers during dispatch without
		// disturbing the loop.
		Consumer[] listenerArr = new Consumer[listeners.size()];
		for(int i = 0; i < listeners.size(); i++) {
			listenerArr[i] = (Consumer) listeners.elementAt(i);
		}
		return listenerArr;
	}

	protected void notifyAllChanged() {
		// An empty array adds no ids. It only sends whatever the current batch already holds.
		notifyChanged(new int[0]);
	}

	/**
	 * Notifies the listeners via a batch that the specified identifiers has
	 * changed.
	 */
	protected void notifyChanged(int[] ids) {
		Request batch = null;

		synchronized(this) {
			if(pendingBatch == null) {
				pendingBatch = new Request(this);
			}

			for(int i = 0; i < ids.length; i++) {
				pendingBatch.addId(ids[i]);
			}

			// While suspended, ids keep accumulating in the same batch until resume. A batch that
			// is sent is taken, so ids stored meanwhile go into a new one.
			if(!suspended) {
				batch = pendingBatch;
				pendingBatch = null;
			}
		}

		if(batch != null) {
			// Now let them all know about it.
			fireBatch(batch);

			synchronized(this) {
				// A consumed batch is dropped so the next notification creates a new Request.
				// Otherwise the same Request is reused with its ids cleared, unless a new one
				// was started meanwhile.
				if(!batch.isConsumed() && pendingBatch == null) {
					batch.clearIds();
					pendingBatch = batch;
				}
			}
		}
	}

	protected void fireBatch(Request batch) {
		// Suspension is checked again here, because it may have been set after notifyChanged
		// released the lock.
		if(!suspended) {
			Consumer[] listeners = getListeners();
			for(int i = 0; i < listeners.length; i++) {
				listeners[i].consume(batch);
			}
		}
	}

	private class ValueEntry {
		private int id;
		private Object value;
		private long timestamp;

		public ValueEntry(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
	}
}
