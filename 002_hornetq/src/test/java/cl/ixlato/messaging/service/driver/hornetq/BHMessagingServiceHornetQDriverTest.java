/*
 * Runs the HornetQ driver against a real in-process server, started once for the class on a fixed
 * local port. The tests cover a send-and-receive round trip, reconnecting to a server that starts
 * late, redelivery after the callback throws, bad settings in init, and start or stop out of
 * order. The driver becomes ready only some time after start, so tests poll isReady before
 * sending. Deliveries reach the test through a blocking queue filled by the callback, and
 * rejectsLeft makes the callback throw a set number of times.
 */
package cl.ixlato.messaging.service.driver.hornetq;

import static cl.ixlato.messaging.service.driver.hornetq.BHMessagingServiceHornetQDriverConf.*;
import static org.junit.Assert.*;

import cl.ixlato.messaging.service.driver.BHMessagingServiceNetworkDriverCallback;
import cl.ixlato.messaging.service.exception.BHMessagingServiceException;
import cl.ixlato.messaging.service.stubs.BHHornetQServer;
import cl.jm.utils.misc.HProperties;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.hornetq.core.server.embedded.EmbeddedHornetQ;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class BHMessagingServiceHornetQDriverTest {

	private static final int PORT = 5455;
	private static EmbeddedHornetQ server;

	/**
	 * A blocking queue lets tests wait, with a timeout, for deliveries.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	// How many deliveries the callback rejects before it takes one
	private final AtomicInteger rejectsLeft = new AtomicInteger();
	private final BHMessagingServiceNetworkDriverCallback callback = new BHMessagingServiceNetworkDriverCallback(){
		@Override
		public void onMessage(String serializedEnvelope) throws BHMessagingServiceException {
			// The counter is decremented on every call, even below zero. With rejectsLeft set to
			// 1, the first call sees 1 and throws, and the second sees 0 and records, leaving -1.
			if(rejectsLeft.getAndDecrement() > 0){
				throw new BHMessagingServiceException("Rejected by test");
			}
			received.add(serializedEnvelope);
		}

		@Override
		public void onMessage(String serializedEnvelope, String channel) {
			// Entries here carry a channel prefix, so the plain bodies the round-trip test expects
			// show that the driver calls the one-argument overload.
			received.add(channel + ": " + serializedEnvelope);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test on PORT; the reconnect test uses PORT + 1, so at first it
		// has nothing to connect to.
		server = BHHornetQServer.start("127.0.0.1", PORT);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	// Address and queue of different names, as the producer sends to the address and the consumer reads the queue
	private static HProperties props(String name, Object port) {
		HProperties props = new HProperties();
		props.setProperty(PROP_HORNETQ_HOST, "127.0.0.1");
		// A null port leaves the property unset, and any other object is written as its string, so
		// the init test can pass a missing or non-numeric port.
		if(port != null){
			props.setProperty(PROP_HORNETQ_PORT, String.valueOf(port));
		}
		props.setProperty(PROP_HORNETQ_ADDRESS, "bh." + name);
		props.setProperty(PROP_HORNETQ_QUEUE, "bh." + name + ".in");
		props.setProperty(PROP_HORNETQ_RECONNECT_SECONDS, "1");
		props.setProperty(PROP_HORNETQ_START_CONSUMER, "true");
		props.setProperty(PROP_HORNETQ_START_PRODUCER, "true");
		return props;
	}

	private BHMessagingServiceHornetQDriver startDriver(HProperties props) throws Exception {
		BHMessagingServiceHornetQDriver driver = new BHMessagingServiceHornetQDriver();
		driver.init(props, callback);
		driver.start();
		return driver;
	}

	private static void waitReady(BHMessagingServiceHornetQDriver driver) throws Exception {
		// Polls every 100 ms for up to 100 tries, about 10 seconds, then fails if the driver is
		// still not ready.
		for(int i = 0; i < 100 && !driver.isReady(); i++){
			Thread.sleep(100);
		}
		assertTrue("Driver not ready", driver.isReady());
	}

	@Test
	public void sentMessagesComeBackThroughTheQueue() throws Exception {
		BHMessagingServiceHornetQDriver driver = startDriver(props("roundtrip", PORT));
		waitReady(driver);
		// The single channel reported is the queue name from the properties, not the address.
		assertArrayEquals(new String[] { "bh.roundtrip.in" }, driver.getAvailableChannels());

		String longBody = "{\"envelope\":\"a body longer than nine characters\"}";
		driver.send("bh.roundtrip.in", "short");
		driver.send("bh.roundtrip.in", longBody);
		// poll returns null after 10 seconds, which fails the equality instead of hanging; the
		// second poll also checks send order.
		assertEquals("short", received.poll(10, TimeUnit.SECONDS));
		assertEquals(longBody, received.poll(10, TimeUnit.SECONDS));
		driver.stop();
	}

	@Test
	public void reconnectsOnceTheServerListens() throws Exception {
		BHMessagingServiceHornetQDriver driver = startDriver(props("reconnect", PORT + 1));
		// Nothing listens on PORT + 1 yet, so after half a second the driver must still be unready
		// and send must throw.
		Thread.sleep(500);
		assertFalse(driver.isReady());
		try{
			driver.send("bh.reconnect.in", "lost");
			fail("send must throw while not connected");
		}catch(BHMessagingServiceException e){
			//Expected
		}

		// The server starts late on the same port, and the driver is expected to connect by itself
		// within waitReady's 10 seconds.
		EmbeddedHornetQ late = BHHornetQServer.start("127.0.0.1", PORT + 1);
		try{
			waitReady(driver);
			driver.send("bh.reconnect.in", "after reconnect");
			assertEquals("after reconnect", received.poll(10, TimeUnit.SECONDS));
			driver.stop();
		}finally{
			// The late server is stopped even when an assertion fails.
			late.stop();
		}
	}

	@Test
	public void rejectedMessageIsRolledBackAndDeliveredAgain() throws Exception {
		BHMessagingServiceHornetQDriver driver = startDriver(props("rejection", PORT));
		waitReady(driver);
		// The first delivery is rejected, and the same message is still expected back, so a
		// callback exception must not lose it.
		rejectsLeft.set(1);
		driver.send("bh.rejection.in", "again");
		assertEquals("again", received.poll(20, TimeUnit.SECONDS));
		// -1 proves exactly two calls: one rejected and one accepted.
		assertEquals("callback called twice", -1, rejectsLeft.get());
		driver.stop();
	}

	@Test
	public void initRejectsMissingOrBadSettings() throws Exception {
		BHMessagingServiceHornetQDriver driver = new BHMessagingServiceHornetQDriver();
		// Null properties are expected to fail with IllegalArgumentException, while a missing or
		// non-numeric port is expected to fail with the driver's own exception.
		assertThrows(IllegalArgumentException.class, () -> driver.init(null, callback));
		assertThrows(BHMessagingServiceException.class, () -> driver.init(props("errors", null), callback));
		assertThrows(BHMessagingServiceException.class, () -> driver.init(props("errors", "port"), callback));
	}

	@Test
	public void startAndStopOutOfOrderThrow() throws Exception {
		BHMessagingServiceHornetQDriver driver = new BHMessagingServiceHornetQDriver();
		driver.init(props("order", PORT), callback);
		// Both stop before start and a second start must throw, and the driver is then still
		// stopped normally once ready.
		assertThrows(BHMessagingServiceException.class, driver::stop);
		driver.start();
		assertThrows(BHMessagingServiceException.class, driver::start);
		waitReady(driver);
		driver.stop();
	}

}
