package com.bririnex.dms.server.ws.transferunit;

/**
 * Where a document version lies in the vault.
 */
public class DownloadTU {
	public String fileName;
	public Integer version;
	public String host;
	public int port;
	public String vaultLocation;
}
