/*
 * Checks two drivers against one recording callback. The sample driver must pass a sent message
 * and then a simulated incoming one to the callback, each with its channel. The noop driver's send
 * must reach the callback not at all. JUnit builds a fresh instance per test, so each test starts
 * with an empty list.
 */
package cl.ixlato.messaging.service.driver;

import static org.junit.Assert.assertEquals;

import cl.ixlato.messaging.service.driver.noop.BHMessageHandlerNoopDriver;
import cl.ixlato.messaging.service.driver.sample.BHMessageHandlerSampleDriver;
import cl.jm.utils.misc.HProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class BHMessagingServiceDriversTest {

	// Records each call as "channel: message"
	private final List<String> received = new ArrayList<String>();
	private final BHMessagingServiceNetworkDriverCallback callback = new BHMessagingServiceNetworkDriverCallback(){
		@Override
		public void onMessage(String serializedEnvelope) {
			// Calls without a channel are recorded under "none", so a test can tell which overload
			// the driver used.
			received.add("none: " + serializedEnvelope);
		}

		@Override
		public void onMessage(String serializedEnvelope, String channel) {
			received.add(channel + ": " + serializedEnvelope);
		}
	};

	@Test
	public void sampleDriverHandsSentAndSimulatedMessagesToCallback() throws Exception {
		BHMessageHandlerSampleDriver driver = new BHMessageHandlerSampleDriver();
		driver.init(new HProperties(), callback);
		driver.start();
		driver.send("test", "hello");
		driver.simulateIncomingMessage("incoming", "other");
		driver.stop();
		// List equality also checks order and overload: the sent message must come first, and both
		// must arrive through the two-argument form.
		assertEquals(Arrays.asList("test: hello", "other: incoming"), received);
	}

	@Test
	public void noopDriverSendReachesNoCallback() throws Exception {
		BHMessageHandlerNoopDriver driver = new BHMessageHandlerNoopDriver();
		driver.init(new HProperties(), callback);
		driver.start();
		driver.send("test", "hello");
		driver.stop();
		// Zero entries means neither overload was called.
		assertEquals(0, received.size());
	}

}
