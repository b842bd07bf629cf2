package com.bririnex.dms.server.ws.transferunit;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the document tree; <code>nodeType</code> is one of <code>DocumentManager.TREE_NODE_TYPE_*</code>.
 * FILE nodes also have the fields after <code>children</code>; <code>favorite</code> and <code>watched</code> are the caller's.
 */
public class NodeTU {
	public Integer nodeId;
	public String name;
	public String nodeType;
	public List<NodeTU> children = new ArrayList<>();
	public Integer version;
	public Integer documentVersionId;
	public Boolean published;
	public Integer checkedOutBy;
	public String checkoutPath;
	public Boolean favorite;
	public Boolean watched;
}
