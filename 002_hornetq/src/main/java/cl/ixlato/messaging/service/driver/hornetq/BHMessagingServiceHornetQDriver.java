/*
 * Connects a messaging service to a HornetQ server, both to send messages and to listen for them.
 * init reads the configuration and builds a single-thread scheduler. start queues a connect task
 * on that scheduler. The task closes any earlier locator, factory, session, producer and consumer,
 * reconnects over Netty, creates the queue if the server lacks it, and sets ready only after the
 * producer and consumer are set up. send writes a string body through the producer; on failure it
 * clears ready and queues another connect. onMessage hands each inbound body to the callback and
 * then acknowledges it, or waits and rolls the session back when delivery fails.
 */
package cl.ixlato.messaging.service.driver.hornetq;

import cl.ixlato.messaging.service.driver.BHMessagingServiceNetworkDriver;
import cl.ixlato.messaging.service.driver.BHMessagingServiceNetworkDriverCallback;
import cl.ixlato.messaging.service.exception.BHMessagingServiceException;
import cl.jm.utils.misc.HProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.hornetq.api.core.HornetQBuffer;
import org.hornetq.api.core.HornetQException;
import org.hornetq.api.core.SimpleString;
import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.api.core.client.ClientConsumer;
import org.hornetq.api.core.client.ClientMessage;
import org.hornetq.api.core.client.ClientProducer;
import org.hornetq.api.core.client.ClientSession;
import org.hornetq.api.core.client.ClientSessionFactory;
import org.hornetq.api.core.client.HornetQClient;
import org.hornetq.api.core.client.MessageHandler;
import org.hornetq.api.core.client.ServerLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BHMessagingServiceHornetQDriver implements BHMessagingServiceNetworkDriver, MessageHandler {
	private static final Logger logger = LoggerFactory.getLogger(BHMessagingServiceHornetQDriver.class);
	
	/**
	 * Set by init and read by every other method, so init must run before start, send or
	 * getAvailableChannels.
	 */
	private BHMessagingServiceHornetQDriverConf conf = null;
	/**
	 * Has a single worker thread, so connect attempts and their retries run one after another,
	 * never in parallel.
	 */
	private ScheduledThreadPoolExecutor executor = null;
	private ServerLocator locator = null;
	private ClientSessionFactory sessionFactory = null;
	private ClientSession clientSession = null;
	private ClientProducer clientProducer = null;
	private ClientConsumer clientConsumer = null;
	private BHMessagingServiceNetworkDriverCallback callback = null;
	
	/**
	 * True once connectToServer finishes, and send refuses messages while it is false; writes
	 * happen under the object lock.
	 */
	private boolean ready = false;
	private boolean started = false;

	
	
	@Override
	public void init(HProperties driverProperties, BHMessagingServiceNetworkDriverCallback callback) throws BHMessagingServiceException {
		if(driverProperties == null){
			throw new IllegalArgumentException("Driver properties cannot be null");
		}
		try{
			this.conf = new BHMessagingServiceHornetQDriverConf(driverProperties);
			
			logger.info("HornetQ server @ " + conf.getHornetQserverHost() + ":" + conf.getHornetQserverPort());
			logger.info("HornetQ address: " + conf.getHornetQAddress() + ", queue: " + conf.getHornetQQueue());
			logger.info("HornetQ reconnection " + conf.getReconnectSeconds());
			logger.info("HornetQ startConsumer " + conf.isConsumerActive());
			logger.info("HornetQ startProducer " + conf.isProducerActive());
			
			this.callback = callback;
			
			// Only the scheduler is built here; no connection is tried until start queues one.
			initThreadPool();
			
		} catch (Exception e){
			throw new BHMessagingServiceException("Error initializing driver", e);
		}
	}

	@Override
	public void send(String channel, String serializedEnvelope) throws BHMessagingServiceException {
		// Fails fast before touching the session, which may be null or in the middle of being
		// rebuilt.
		if(!ready){
			throw new BHMessagingServiceException("Connection to HornetQ server is not ready");
		}

		try{
			if(logger.isTraceEnabled()){
				logger.trace("SENDING > " + serializedEnvelope);
			}
			
			// createMessage(true) makes a durable message, and writeString is the encoding the
			// fallback branch of onMessage reads back.
			ClientMessage hMsg = this.clientSession.createMessage(true);
			hMsg.getBodyBuffer().writeString(serializedEnvelope);
			clientProducer.send(hMsg);
			
		}catch(Exception e){
			// Any send error is treated as a lost connection: ready is cleared so later sends fail
			// fast, and a fresh connect is queued on the scheduler.
			synchronized(this){
				ready = false;
				startReconnect();
				throw new BHMessagingServiceException("Error enqueueing message " + e.getMessage(), e);
			}
		}
	}

	@Override
	public String[] getAvailableChannels() {
		// The one channel reported is the queue name, not the address.
		return new String[] { conf.getHornetQQueue() };
	}

	@Override
	public void start() throws BHMessagingServiceException {
		if(this.started){
			throw new BHMessagingServiceException("Driver already started");
		}
		
		try{
			// Connecting is asynchronous, so started becomes true before the server is reached;
			// send can still fail until the task sets ready.
			startReconnect();
			this.started = true;
			
		} catch (Exception e){
			throw new BHMessagingServiceException("Error starting HornetQ driver", e);
		}
		
	}

	@Override
	public void stop() throws BHMessagingServiceException {
		if(!started){
			throw new BHMessagingServiceException("Driver has not been started");
		}
		
		try{
			// Only the session is stopped, which pauses delivery to the consumer; the producer,
			// connection and scheduler stay open and ready is unchanged.
			clientSession.stop();
			this.started = false;
			
		} catch (Exception e){
			throw new BHMessagingServiceException("Error stoping hornetQ driver", e);
		}
	}
	
	private void initThreadPool(){
		ThreadFactory tf = new ThreadFactory(){

			@Override
			public Thread newThread(Runnable r) {
				return new Thread(r, "MRMHornetClient-init");
			}
		};
		executor = new ScheduledThreadPoolExecutor(1, tf);
	}
	
	/**
	 * The task retries by scheduling the same Runnable again; with reconnectSeconds of 10, each
	 * failed attempt waits 10 s, and this repeats until connectToServer returns normally.
	 */
	private void startReconnect(){
		Runnable reconnectTask = new Runnable(){
			@Override
			public void run() {
				try {
					connectToServer();
				} catch (Exception e) {
					logger.error("Error trying to reconnecto to hornetQ server, retrying in " + conf.getReconnectSeconds() + " seconds", e);
					executor.schedule(this, conf.getReconnectSeconds(), TimeUnit.SECONDS);
				}
			}
		};
		executor.execute(reconnectTask);
	}
	
	public void connectToServer() throws HornetQException{
		// Each close sits in its own try, so a null field on the first connect or a broken
		// resource does not stop the rest; consumer and producer close before the session, and the
		// factory before the locator.
		try{
			this.clientConsumer.close();
		} catch (Exception e){
			//Ignore
		}
		
		try{
			this.clientProducer.close();
		} catch (Exception e){
			//Ignore
		}
		
		try{
			this.clientSession.close();
		} catch (Exception e){
			//Ignore
		}
		
		try{
			this.sessionFactory.close();
		} catch (Exception e){
			//Ignore
		}
		
		try{
			this.locator.close();
		} catch (Exception e){
			//Ignore
		}
		
		Map<String, Object> connectionParams = new HashMap<String, Object>();
		connectionParams.put("host", conf.getHornetQserverHost());
		connectionParams.put("port", conf.getHornetQserverPort());

		TransportConfiguration transportConfiguration = new TransportConfiguration(
				"org.hornetq.core.remoting.impl.netty.NettyConnectorFactory", connectionParams);
		logger.info("Trying to connect to HornetQ server @ " + conf.getHornetQserverHost() + ":" + conf.getHornetQserverPort());
		
		// Without HA the locator targets this single host and port, with no failover list.
		this.locator = HornetQClient.createServerLocatorWithoutHA(transportConfiguration);
		try{
			this.sessionFactory = locator.createSessionFactory();
			
		} catch (Exception e){
			// Rethrown unchecked, which the retry task still catches, so it schedules another
			// attempt.
			throw new RuntimeException("Error creating session factory", e);
		}
		// The session auto-commits sends and acknowledgements, and an ack batch size of 0 sends
		// each acknowledgement at once.
		this.clientSession = sessionFactory.createSession(true, true, 0);
		logger.info("Trying to obtain address/queue: " + conf.getHornetQAddress() + "/" + conf.getHornetQQueue());
		// If the address/queue is not defined on the server, create it
		ClientSession.BindingQuery bQuery = clientSession.bindingQuery(new SimpleString(conf.getHornetQAddress()));
		SimpleString ss = new SimpleString(conf.getHornetQQueue());
		// The binding query lists the queues bound to the address; createQueue runs only when the
		// configured queue is absent, so reconnects do not try to create it twice.
		if(!bQuery.getQueueNames().contains(ss)){
			logger.info("Creating queue " + conf.getHornetQAddress() + "/" + conf.getHornetQQueue());
			clientSession.createQueue(conf.getHornetQAddress(), conf.getHornetQQueue(), true);
		}
		
		if(conf.isProducerActive()){
			this.clientProducer = clientSession.createProducer(conf.getHornetQAddress());
			logger.info("HornetQ producer init OK");
		}
		
		
		if(conf.isConsumerActive()){
			startConsumer();
		}
		
		// ready is set last, so send sees it only after every step above has succeeded.
		synchronized(this){
			ready = true;
		}
	}
	
	private void startConsumer() throws HornetQException{
		logger.info("Starting hornetQ consumer and message handler");
		try{
			if(clientConsumer != null){
				clientConsumer.close();
			}
		}catch(Exception e){
			//Ignore
		}
		clientConsumer = clientSession.createConsumer(conf.getHornetQQueue());
		// Registers this driver as the handler, so onMessage runs on HornetQ's delivery threads.
		clientConsumer.setMessageHandler(this);
		// Starting the session begins delivery to the consumer; stop reverses this.
		clientSession.start();
	}
	
	@Override
	public void onMessage(ClientMessage message) {
		
		String serializedEnvelope = null;

		try {
			
			// Reading from a copy leaves the original buffer's reader position untouched for the
			// fallback read below.
			HornetQBuffer qBuffer = message.getBodyBufferCopy();
			
			// The nullable SimpleString encoding is tried first; when it yields null, the original
			// body is read with readString, the encoding send writes.
			SimpleString ss = qBuffer.readNullableSimpleString();
			
			if(ss == null){
				serializedEnvelope = message.getBodyBuffer().readString();
				
			}else{
				serializedEnvelope = ss.toString();
				
			}

			if(logger.isTraceEnabled()){
				logger.trace(String.format("INBOUND [ID:%s] %s", message.getMessageID(), serializedEnvelope));
			}
			
		} catch (Exception e) {
			// A decode failure leaves serializedEnvelope null, which leads to the rollback branch
			// below.
			logger.error("Error decoding message body", e);
		}
		
		// Becomes true only when the callback returns without throwing.
		boolean delivered = false;

		if(serializedEnvelope != null && callback != null){
			try{
				callback.onMessage(serializedEnvelope);
				delivered = true;
				
			}catch(Exception e){
				logger.error("Error delivering message to callback", e);
			}
		}
		
		if(delivered){
			try{
				if(logger.isTraceEnabled()){
					logger.trace("Acking message ID=" + message.getMessageID());
				}
				message.acknowledge();
				
			}catch(Exception e){
				logger.error("Error acknowledging message ID=" + message.getMessageID(), e);
			}

		}else{
			try{
				logger.info("Message rejected by exception, rollingback MessageID=" + message.getMessageID());
				// The 5 s pause delays redelivery of the failed message and holds the delivery
				// thread for that time.
				try{Thread.sleep(5000);}catch(Exception e){}
				// The rollback applies to the whole session, not only to this message.
				clientSession.rollback();

			}catch(Exception e){
				logger.error("Error rolling back transaction", e);
			}
		}
		
	}

	/**
	 * Returns the current session, which connectToServer replaces on each reconnect.
	 */
	public ClientSession getClientSession() {
		return clientSession;
	}
	
	public synchronized boolean isReady(){
		return this.ready;
	}
}
