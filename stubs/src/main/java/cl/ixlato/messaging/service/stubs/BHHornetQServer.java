/*
 * Launcher for tests and tries, not part of the library: starts a real HornetQ 2.4 server
 * (org.hornetq:hornetq-server) in-process, with persistence and security off and one Netty acceptor.
 * Its main listens on 127.0.0.1:5445 until the process is ended (see README.md).
 */
package cl.ixlato.messaging.service.stubs;

import java.util.HashMap;
import java.util.Map;

import org.hornetq.api.core.TransportConfiguration;
import org.hornetq.core.config.impl.ConfigurationImpl;
import org.hornetq.core.remoting.impl.netty.NettyAcceptorFactory;
import org.hornetq.core.server.embedded.EmbeddedHornetQ;

public class BHHornetQServer {

	public static EmbeddedHornetQ start(String host, int port) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("host", host);
		params.put("port", port);

		ConfigurationImpl conf = new ConfigurationImpl();
		conf.setPersistenceEnabled(false);
		conf.setSecurityEnabled(false);
		conf.getAcceptorConfigurations().add(new TransportConfiguration(NettyAcceptorFactory.class.getName(), params));

		EmbeddedHornetQ server = new EmbeddedHornetQ();
		server.setConfiguration(conf);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start("127.0.0.1", 5445);
		Thread.currentThread().join();
	}

}
