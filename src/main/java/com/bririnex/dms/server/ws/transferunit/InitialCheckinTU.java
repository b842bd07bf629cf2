package com.bririnex.dms.server.ws.transferunit;

/**
 * Where a new document is uploaded to.
 */
public class InitialCheckinTU {
	public String documentName;
	public String host;
	public int port;
	public String vaultLocation;
}
