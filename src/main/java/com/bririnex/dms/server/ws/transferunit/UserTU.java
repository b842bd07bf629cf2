package com.bririnex.dms.server.ws.transferunit;

/**
 * A logged in user.
 */
public class UserTU {
	public Integer userId;
	public String username;
}
