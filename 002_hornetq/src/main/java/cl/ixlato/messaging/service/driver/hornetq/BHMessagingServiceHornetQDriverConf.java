/*
 * Holds the HornetQ driver settings, read from an HProperties set that is either passed in or
 * loaded from a file path. Both constructors go through loadConf, which reads the keys in four
 * groups. Any read failure in a group is turned into an InitializationException naming that group.
 * The field defaults (both flags true, 10 s reconnect) are overwritten by the values loadConf
 * reads.
 */
package cl.ixlato.messaging.service.driver.hornetq;

import cl.jm.utils.exception.InitializationException;
import cl.jm.utils.misc.HProperties;

import java.io.IOException;

public class BHMessagingServiceHornetQDriverConf {
	public static final String PROP_HORNETQ_HOST = "cl.cummins.mrm.gw.services.hornetQ.host";
	public static final String PROP_HORNETQ_PORT = "cl.cummins.mrm.gw.services.hornetQ.port";
	public static final String PROP_HORNETQ_ADDRESS = "cl.cummins.mrm.gw.services.hornetQ.address";
	public static final String PROP_HORNETQ_QUEUE = "cl.cummins.mrm.gw.services.hornetQ.queue";
	public static final String PROP_HORNETQ_MODE = "cl.cummins.mrm.gw.services.hornetQ.mode";
	public static final String PROP_HORNETQ_RECONNECT_SECONDS = "cl.cummins.mrm.gw.services.hornetQ.reconnectSeconds";
	public static final String PROP_HORNETQ_START_CONSUMER = "cl.cummins.mrm.gw.services.hornetQ.start.comsumer";
	public static final String PROP_HORNETQ_START_PRODUCER = "cl.cummins.mrm.gw.services.hornetQ.start.producer";
	
	
	private String hornetQserverHost = null;
	private Integer hornetQserverPort = null;
	private String hornetQAddress = null;
	private String hornetQQueue = null;
	private boolean consumerActive = true;
	private boolean producerActive = true;
	private Integer reconnectSeconds = 10;
	
	/**
	 * Loads the properties from the given path first; an IO failure surfaces as IOException before
	 * any key is read.
	 */
	public BHMessagingServiceHornetQDriverConf(String configFile) throws IOException, InitializationException{
		HProperties props = HProperties.loadProperties(configFile);
		loadConf(props);
	}
	
	public BHMessagingServiceHornetQDriverConf(HProperties props) throws InitializationException{
		loadConf(props);
	}
	
	
	/**
	 * Stops at the first group that fails, leaving later fields at their defaults, but the
	 * exception means the object is never returned to the caller.
	 */
	private void loadConf(HProperties prop) throws InitializationException {
		//HornetQ server config
		try{
			hornetQserverHost = prop.getProperty(PROP_HORNETQ_HOST);
			// Read as an Integer because the driver passes it straight into the Netty connection
			// parameters.
			hornetQserverPort = prop.getInteger(PROP_HORNETQ_PORT);
		} catch (Exception e){
			throw new InitializationException("Error reading hornetQ server parameters", e);
		}
		
		//HornetQ address&queue config
		try{
			hornetQAddress = prop.getProperty(PROP_HORNETQ_ADDRESS);
			hornetQQueue = prop.getProperty(PROP_HORNETQ_QUEUE);
		} catch (Exception e){
			throw new InitializationException("Error reading hornetQ address/queue parameters", e);
		}
		
		//HornetQ reconnect config
		try{
			// Used by the driver as the delay in seconds between failed connect attempts.
			reconnectSeconds = prop.getInteger(PROP_HORNETQ_RECONNECT_SECONDS);
		} catch (Exception e){
			throw new InitializationException("Error reading reconnect delay", e);
		}
		
		try{
			// The driver reads these flags on every connect attempt to decide whether to build a
			// consumer and a producer.
			consumerActive = prop.getBoolean(PROP_HORNETQ_START_CONSUMER);
			producerActive = prop.getBoolean(PROP_HORNETQ_START_PRODUCER);
		} catch (Exception e){
			throw new InitializationException("Error reading start consumer and producer", e);
		}
	}


	public String getHornetQserverHost() {
		return hornetQserverHost;
	}


	public Integer getHornetQserverPort() {
		return hornetQserverPort;
	}


	public String getHornetQAddress() {
		return hornetQAddress;
	}


	public String getHornetQQueue() {
		return hornetQQueue;
	}


	public Integer getReconnectSeconds() {
		return reconnectSeconds;
	}

	public boolean isConsumerActive() {
		return consumerActive;
	}

	/**
	 * The flags stay writable after loading, unlike the other settings, which have getters only.
	 */
	public void setConsumerActive(boolean consumerActive) {
		this.consumerActive = consumerActive;
	}

	public boolean isProducerActive() {
		return producerActive;
	}

	public void setProducerActive(boolean producerActive) {
		this.producerActive = producerActive;
	}
}
