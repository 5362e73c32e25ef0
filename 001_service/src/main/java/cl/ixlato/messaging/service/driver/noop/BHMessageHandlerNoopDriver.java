/*
 * A network driver that moves no data. init logs the properties and callback and keeps the
 * callback, send only logs the channel and envelope, and start and stop just log.
 */
package cl.ixlato.messaging.service.driver.noop;

import cl.ixlato.messaging.service.driver.BHMessagingServiceNetworkDriver;
import cl.ixlato.messaging.service.driver.BHMessagingServiceNetworkDriverCallback;
import cl.ixlato.messaging.service.exception.BHMessagingServiceException;
import cl.jm.utils.misc.HProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BHMessageHandlerNoopDriver implements BHMessagingServiceNetworkDriver {
	
	private static final Logger logger = LoggerFactory.getLogger(BHMessageHandlerNoopDriver.class);
	private BHMessagingServiceNetworkDriverCallback callback;

	@Override
	public void init(HProperties driverProperties, BHMessagingServiceNetworkDriverCallback callback) throws BHMessagingServiceException {
		logger.info("Properties: " + driverProperties);
		logger.info("Callnback: " + callback);
		this.callback = callback;
	}

	@Override
	public void send(String channel, String serializedEnvelope) throws BHMessagingServiceException {
		// Nothing is transmitted and the callback is not invoked, so sent envelopes never come
		// back as incoming messages.
		logger.info(channel + ": " + serializedEnvelope);
	}

	@Override
	public String[] getAvailableChannels() {
		// A new one-element array is built on each call, so a caller may change it without
		// affecting later calls.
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

}
