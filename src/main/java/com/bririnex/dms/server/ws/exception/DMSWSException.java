package com.bririnex.dms.server.ws.exception;

/**
 * Fault of the DMS web service: a refused request, with the reason as its message.
 */
public class DMSWSException extends Exception {

	/**
	 * @param message	why the request was refused
	 */
	public DMSWSException(String message) {
		super(message);
	}
}
