package com.bririnex.dms.server.ws.transferunit;

/**
 * One search criterion: <code>attributeName</code> compared by <code>operator</code> with <code>value</code>.
 */
public class SearchCriteriaTU {
	public String attributeName;
	public String operator;
	public String value;
}
