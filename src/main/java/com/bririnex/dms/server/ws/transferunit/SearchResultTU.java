package com.bririnex.dms.server.ws.transferunit;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes found by a search.
 */
public class SearchResultTU {
	public List<NodeTU> nodes = new ArrayList<>();
}
