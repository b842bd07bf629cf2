package com.bririnex.dms.server.ws.transferunit;

/**
 * Where the new version of a checked out document is uploaded to.
 */
public class CheckinTU {
	public Integer nodeId;
	public String host;
	public int port;
	public String vaultLocation;
}
