/*
 * Keeps pending tasks in a singly linked list sorted by absolute due time and runs them one at a
 * time on a single background thread. schedule inserts a node, starting the thread if needed, and
 * returns it as the handle that cancel unlinks. The worker sleeps until the head is due, unlinks
 * it, then runs it outside the lock.
 */
package com.dranelix.gps.device;

/**
 * Runs scheduled tasks on a single background thread, ordered by due time.
 */
public class TimerQueue implements Runnable {
	/**
	 * Created lazily by getInstance and cleared by shutdown, so a later getInstance builds a fresh
	 * queue and thread.
	 */
	private static TimerQueue instance = null;

	public static synchronized TimerQueue getInstance() {
		if(instance == null) {
			instance = new TimerQueue();
		}
		return instance;
	}

	public static synchronized void shutdown() {
		if(instance != null) {
			instance.stop();
		}
		instance = null;
	}

	private boolean running = false;

	/**
	 * Earliest due first; null when nothing is pending.
	 */
	private TimerQueue.Task head = null;

	private Thread thread;

	public Object schedule(long delay, Runnable action) {
		if(delay < 0 || action == null) {
			throw new IllegalArgumentException();
		}

		TimerQueue.Task ins = null;
		synchronized(this) {
			TimerQueue.Task cur = head;
			TimerQueue.Task prev = null;

			if(!isRunning()) {
				start();
			}

			ins = new Task(System.currentTimeMillis() + delay, action);
			// Passes only tasks due strictly later than none, i.e. earlier ones, so a new task
			// goes before any with an equal due time; with tasks due at 100 and 200, one due at
			// 150 lands between them.
			while(cur != null && ins.getDueTime() > cur.getDueTime()) {
				prev = cur;
				cur = cur.getNext();
			}

			if(prev != null) {
				prev.setNext(ins);
			} else {
				head = ins;
			}
			ins.setNext(cur);
			// Wakes the worker so it recomputes its wait when the new task became the head.
			this.notifyAll();
		}
		return ins;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean cancel(Object handle) {
		if(!(handle instanceof TimerQueue.Task)) {
			throw new IllegalArgumentException();
		}

		TimerQueue.Task task = (TimerQueue.Task) handle;

		synchronized(this) {
			TimerQueue.Task cur = head;
			TimerQueue.Task prev = null;

			// Matched by identity; a task that already ran was unlinked first, so cancelling it
			// returns false.
			while(cur != task && cur != null) {
				prev = cur;
				cur = cur.getNext();
			}

			if(cur != null) {
				if(prev == null) {
					head = cur.getNext();
				} else {
					prev.setNext(cur.getNext());
				}

				return true;
			}
		}

		return false;
	}

	public synchronized void start() {
		if(!this.running) {
			this.running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public synchronized void stop() {
		if(this.running) {
			this.running = false;
			// Pending tasks are discarded, and notifyAll lets a waiting worker see running false
			// and exit.
			thread = null;
			head = null;
			this.notifyAll();
		}
	}

	public synchronized boolean isEmpty() {
		return head == null;
	}

	public void run() {
		try {
			while(this.running) {
				synchronized(this) {
					while(head == null && this.running) {
						try {
							this.wait();
						} catch(InterruptedException e) {
						}
					}
				}
				if(!this.running) {
					break;
				} else {
					long now = System.currentTimeMillis();
					TimerQueue.Task task = null;

					synchronized(this) {
						// A head cancelled or cleared since the first block leaves nothing to run.
						if(head == null) {
							continue;
						}
						long diff = head.getDueTime() - now;
						if(diff <= 0) {
							task = head;
							head = head.getNext();
						} else {
							try {
								// Sleeps until the head is due, then loops to recheck, since a
								// schedule or cancel may have changed the head meanwhile.
								this.wait(diff);
							} catch(InterruptedException e) {
							}
						}
					}

					if(task != null) {
						try {
							// Runs outside the lock so an action may schedule or cancel; a
							// throwing action is printed and the loop continues.
							task.getAction().run();
						} catch(Throwable t) {
							t.printStackTrace();
						}
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	private class Task {
		private long dueTime;

		private Runnable action;

		private TimerQueue.Task next;

		public Task(long dueTime, Runnable action) {
			super();
			this.dueTime = dueTime;
			this.action = action;
		}

		public long getDueTime() {
			return dueTime;
		}

		public Runnable getAction() {
			return action;
		}

		public TimerQueue.Task getNext() {
			return next;
		}

		public void setNext(TimerQueue.Task next) {
			this.next = next;
		}

	}
}
