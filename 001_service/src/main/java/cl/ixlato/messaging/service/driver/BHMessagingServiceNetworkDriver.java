package cl.ixlato.messaging.service.driver;

import cl.ixlato.messaging.service.exception.BHMessagingServiceException;
import cl.jm.utils.misc.HProperties;

/**
 * A network driver: sends serialized envelopes on its channels and hands what comes in to the callback.
 */
public interface BHMessagingServiceNetworkDriver {

	public void init(HProperties driverProperties, BHMessagingServiceNetworkDriverCallback callback) throws BHMessagingServiceException;

	/**
	 * Drivers that connect in the background may throw here until they are connected, so the
	 * example retries sends.
	 */
	public void send(String channel, String serializedEnvelope) throws BHMessagingServiceException;

	/**
	 * The example sends only on the first entry.
	 */
	public String[] getAvailableChannels();

	public void start() throws BHMessagingServiceException;

	public void stop() throws BHMessagingServiceException;

}
