package cl.ixlato.messaging.service.example;

import cl.ixlato.messaging.service.driver.BHMessagingServiceNetworkDriver;
import cl.ixlato.messaging.service.driver.BHMessagingServiceNetworkDriverCallback;
import cl.ixlato.messaging.service.exception.BHMessagingServiceException;
import cl.jm.utils.misc.HProperties;

/**
 * The caller's part of a driver, as the messaging service does it.
 * Arguments: the driver's class name, its properties file, the messages to send.
 */
public class BHMessagingServiceExample {

	public static void main(String[] args) throws Exception {
		// The class needs a no-argument constructor, and the cast fails unless it implements the
		// driver interface.
		BHMessagingServiceNetworkDriver driver = (BHMessagingServiceNetworkDriver) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		driver.init(HProperties.loadProperties(args[1]), new BHMessagingServiceNetworkDriverCallback(){
			@Override
			public void onMessage(String serializedEnvelope) {
				System.out.println("RECEIVED " + serializedEnvelope);
			}

			@Override
			public void onMessage(String serializedEnvelope, String channel) {
				System.out.println("RECEIVED on " + channel + ": " + serializedEnvelope);
			}
		});
		driver.start();

		// Only the first channel is used; an empty array throws ArrayIndexOutOfBoundsException.
		String channel = driver.getAvailableChannels()[0];
		for(int i = 2; i < args.length; i++){
			System.out.println("SENDING on " + channel + ": " + args[i]);
			send(driver, channel, args[i]);
		}

		//Wait a moment for deliveries
		Thread.sleep(2000);
		driver.stop();
		// Ends the JVM even while non-daemon threads are still running.
		System.exit(0);
	}

	// A driver that connects in the background throws until it is ready: retry for 30 seconds
	private static void send(BHMessagingServiceNetworkDriver driver, String channel, String message) throws Exception {
		for(int tries = 1; ; tries++){
			try{
				driver.send(channel, message);
				return;
			} catch (BHMessagingServiceException e){
				// Up to 30 tries, one second apart; the last failure is rethrown.
				if(tries == 30){
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

}
