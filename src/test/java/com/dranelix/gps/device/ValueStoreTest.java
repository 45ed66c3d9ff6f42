/*
 * Checks that a value set from inside a consumer, while the batch holding an earlier value is
 * being handled, reaches the consumer in a batch of its own. The store is an anonymous ValueStore
 * whose isEnabled always returns true, so every setValue is eligible for delivery.
 */
package com.dranelix.gps.device;

import static org.junit.Assert.*;

import com.dranelix.gps.Consumer;
import com.dranelix.gps.Request;

import java.util.Vector;

import org.junit.Test;

public class ValueStoreTest {
	@Test
	public void aValueStoredWhileAConsumedBatchIsSentGoesOutInABatchOfItsOwn() {
		final ValueStore store = new ValueStore() {
			public void setEnabled(boolean enabled) {
			}
			public boolean isEnabled() {
				return true;
			}
			public String getName() {
				return "store";
			}
		};
		final Vector batches = new Vector();
		store.addConsumer(new Consumer() {
			public void consume(Request request) {
				request.consume();
				batches.addElement("" + request.containsId(1) + request.containsId(2) + request.containsId(3));
				// Id 2 is set only during the first batch, and the expected order shows its batch
				// is delivered before the one for id 3.
				if(batches.size() == 1) {
					store.setValue(2, "b");
				}
			}
		});
		store.setValue(1, "a");
		store.setValue(3, "c");
		assertEquals("[truefalsefalse, falsetruefalse, falsefalsetrue]", batches.toString());
	}
}
