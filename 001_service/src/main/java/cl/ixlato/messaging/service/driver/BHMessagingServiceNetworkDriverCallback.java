package cl.ixlato.messaging.service.driver;

import cl.ixlato.messaging.service.exception.BHMessagingServiceException;

/**
 * The caller's side of a driver: receives each incoming serialized envelope.
 */
public interface BHMessagingServiceNetworkDriverCallback {

	/**
	 * Throwing here makes the HornetQ driver roll back the message and deliver it again.
	 */
	public void onMessage(String serializedEnvelope) throws BHMessagingServiceException;

	public void onMessage(String serializedEnvelope, String channel) throws BHMessagingServiceException;

}
