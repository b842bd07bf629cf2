package com.bririnex.dms.server;

import com.bririnex.dms.server.ws.DocumentManagerImpl;
import com.pb.vault.local.WorxVaultServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import javax.xml.ws.Endpoint;

/**
 * The DMS server: starts the vault and publishes the DocumentManager web service.
 */
public class DMSServer {

	/**
	 * Starts the server.
	 * @param args	optional settings file; <code>dms.properties</code> on the classpath otherwise
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try(InputStream in = args.length > 0 ? new FileInputStream(args[0]) : DMSServer.class.getResourceAsStream("/dms.properties")) {
			settings.load(in);
		}
		String port = settings.getProperty("vault.port");
		new WorxVaultServer(Integer.parseInt(port)).start();
		Endpoint.publish(settings.getProperty("service.url"), new DocumentManagerImpl(settings));
		System.out.println("Vault listening on port " + port + ", DocumentManager at " + settings.getProperty("service.url"));
	}
}
