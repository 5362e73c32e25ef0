/*
 * A loopback network driver. init stores the callback, and send hands each envelope straight back
 * to that callback on the same channel, as if it had arrived from the network.
 * simulateIncomingMessage injects raw data the same way. init must run before either method, or
 * the callback field is still null and the call throws NullPointerException.
 */
package cl.ixlato.messaging.service.driver.sample;

import cl.ixlato.messaging.service.driver.BHMessagingServiceNetworkDriver;
import cl.ixlato.messaging.service.driver.BHMessagingServiceNetworkDriverCallback;
import cl.ixlato.messaging.service.exception.BHMessagingServiceException;
import cl.jm.utils.misc.HProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BHMessageHandlerSampleDriver implements BHMessagingServiceNetworkDriver {
	
	private static final Logger logger = LoggerFactory.getLogger(BHMessageHandlerSampleDriver.class);
	/**
	 * Set only by init, and read by send and simulateIncomingMessage.
	 */
	private BHMessagingServiceNetworkDriverCallback callback;

	@Override
	public void init(HProperties driverProperties, BHMessagingServiceNetworkDriverCallback callback) throws BHMessagingServiceException {
		logger.info("Properties: " + driverProperties);
		logger.info("Callnback: " + callback);
		this.callback = callback;
	}

	@Override
	public void send(String channel, String serializedEnvelope) throws BHMessagingServiceException {
		logger.info("Invoking callback. Channel: " + channel + ", Message: " + serializedEnvelope);
		// The argument order flips here: the callback takes the payload first and the channel
		// second. Any exception the callback throws reaches the sender.
		callback.onMessage(serializedEnvelope, channel);
	}

	@Override
	public String[] getAvailableChannels() {
		return new String[] { "test" };
	}

	@Override
	public void start() {
		logger.info("Start OK");
	}

	@Override
	public void stop() {
		logger.info("Stop OK");
	}
	
	/**
	 * Feeds data to the callback without going through send, so no log line is written.
	 */
	public void simulateIncomingMessage(String rawdata, String channel) throws BHMessagingServiceException {
		this.callback.onMessage(rawdata, channel);
	}

}
