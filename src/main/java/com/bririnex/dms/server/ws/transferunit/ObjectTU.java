package com.bririnex.dms.server.ws.transferunit;

/**
 * An object whose document tree is asked for; <code>objectType</code> is one of <code>DocumentManager.OBJECT_TYPE_*</code>.
 */
public class ObjectTU {
	public String objectType;
	public String objectName;
}
