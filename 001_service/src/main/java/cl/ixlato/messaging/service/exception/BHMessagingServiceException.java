/*
 * A checked exception for the messaging service that carries a message, a cause, or both through
 * the matching Exception constructors.
 */
package cl.ixlato.messaging.service.exception;

public class BHMessagingServiceException extends Exception {

	public BHMessagingServiceException(String error) {
		super(error);
	}

	public BHMessagingServiceException(Throwable cause) {
		super(cause);
	}

	public BHMessagingServiceException(String error, Throwable cause) {
		super(error, cause);
	}

}
