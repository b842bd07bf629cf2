/*
 * Declares a JAX-WS SOAP endpoint contract for a document store, made of string constants and
 * remote operations that each may throw DMSWSException. Login is the only operation that takes
 * credentials; every other operation takes an Integer userId together with node, version or
 * transfer-unit arguments. The check-in operations come in pairs, where a prepare call returns the
 * CheckinTU or InitialCheckinTU type that the matching check-in call accepts. Each @WebParam name
 * sets the SOAP element name, so renaming a Java parameter leaves the wire contract unchanged, but
 * editing a name attribute breaks existing clients.
 */
package com.bririnex.dms.server.ws;

import com.bririnex.dms.server.ws.exception.DMSWSException;
import com.bririnex.dms.server.ws.transferunit.CheckinTU;
import com.bririnex.dms.server.ws.transferunit.DownloadTU;
import com.bririnex.dms.server.ws.transferunit.InitialCheckinTU;
import com.bririnex.dms.server.ws.transferunit.NodeTU;
import com.bririnex.dms.server.ws.transferunit.ObjectTU;
import com.bririnex.dms.server.ws.transferunit.SearchCriteriaTU;
import com.bririnex.dms.server.ws.transferunit.SearchResultTU;
import com.bririnex.dms.server.ws.transferunit.UserTU;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;

/**
 * Service Endpoint Interface for DMSServer.
 *
 */
@WebService
public interface DocumentManager {

	/**
	 * Interface fields are implicitly public static final, so these string constants are inlined
	 * into compiled callers, and changing a value needs every client recompiled.
	 */
	static String DOCUMENT_ATTR_NAME = "name";
	
	
	
	/**
	 * OPERATOR_EQUALS and OPERATOR_LIKE are lower-case values, unlike the upper-case object-type
	 * and node-type constants below.
	 */
	static String OPERATOR_EQUALS = "equals";
	static String OPERATOR_LIKE = "like";
	
	/**
	 * Valid object types (String <code>objectType</code> fields in the ObjectTU) that can be
	 * used in the system.
	 */
	static String OBJECT_TYPE_DIVISION = "DIVISION";
	static String OBJECT_TYPE_SUPPLIER = "SUPPLIER";
	static String OBJECT_TYPE_CUSTOMER = "CUSTOMER";
	static String OBJECT_TYPE_PROGRAM = "PROGRAM";
	static String OBJECT_TYPE_PROJECT = "PROJECT";
	static String OBJECT_TYPE_PART = "PART";
	static String OBJECT_TYPE_ROLE = "ROLE";
	static String OBJECT_TYPE_USER = "USER";
	static String OBJECT_TYPE_USER_GROUP = "USER_GROUP";

    /**
     * Unlike the upper-case group above, these values are mixed case and some contain spaces, so
     * any comparison against them must keep the exact text.
     */
    static String OBJECT_TYPE_DWO = "Design";
    static String OBJECT_TYPE_RWO = "ReleaseOrder";
    static String OBJECT_TYPE_PWO = "Package";
    static String OBJECT_TYPE_PS = "Problem Statement";
    static String OBJECT_TYPE_TASK = "Task";
    static String OBJECT_SUBTYPE_ASSEMBLY = "Assembly";
    static String OBJECT_SUBTYPE_SUB_ASSEMBLY = "Sub Assembly";
    static String OBJECT_SUBTYPE_SOFTWARE_PACKAGE = "Software Package";
    static String OBJECT_SUBTYPE_PURCHASED_MECHANICAL_PART = "Purchased Mechanical Part";
    static String OBJECT_SUBTYPE_PURCHASED_ELECTRO_MECHANICAL_PART = "Purchased ElectroMechanical Part";
    static String OBJECT_SUBTYPE_ELECTRICAL_PART = "Purchased Electrical Part";
    static String OBJECT_SUBTYPE_PRODUCT_STRUCTURE_ITEM = "Product Structure Item";
    static String OBJECT_SUBTYPE_MANUFACTURED_ITEM = "Manufactured Item";
    static String OBJECT_SUBTYPE_ELECTRICAL_PACKAGE = "Electrical Package";
	
	/**
	 * Type of nodes in the folder tree.
	 */
	static String TREE_NODE_TYPE_CATEGORY = "CATEGORY";
	/**
	 * Node-type values share the upper-case style of the first object-type group.
	 */
	static String TREE_NODE_TYPE_FOLDER = "FOLDER";
	static String TREE_NODE_TYPE_FILE = "FILE";
	static String TREE_NODE_TYPE_OBJECT = "OBJECT";
	
	/**
	 * Name of the system category.
	 */
	static String CATEGORY_SYSTEM = "SYSTEM";
	

	/**
	 * Returns a UserTU; the operations below identify the caller only by the userId argument.
	 */
	@WebMethod
	UserTU login(@WebParam(name="username") String username, @WebParam(name="password") String password) throws DMSWSException;
	
	/**
	 * Takes a whole ObjectTU, whereas findTreeByVersion selects a tree by a node id and a version
	 * number.
	 */
	@WebMethod
	NodeTU findTree(@WebParam(name="userId") Integer userId, @WebParam(name="object") ObjectTU object) throws DMSWSException;
	
	@WebMethod
	NodeTU findTreeByVersion(@WebParam(name="userId") Integer userId, @WebParam(name="nodeId") Integer nodeId, @WebParam(name="version") Integer version) throws DMSWSException;
	
	/**
	 * All arguments are boxed types, so an element left out of the SOAP request arrives as null
	 * rather than 0 or false.
	 */
	@WebMethod
	DownloadTU download(@WebParam(name="userId") Integer userId, @WebParam(name="nodeId") Integer nodeId, @WebParam(name="createHistoryEntry") Boolean createHistoryEntry) throws DMSWSException;
	
	@WebMethod
	void checkout(@WebParam(name="userId") Integer userId, @WebParam(name="nodeId") Integer nodeId, @WebParam(name="path") String path) throws DMSWSException;
	
	@WebMethod
	void cancelCheckout(@WebParam(name="userId") Integer userId, @WebParam(name="nodeId") Integer nodeId) throws DMSWSException;
	
	/**
	 * Returns the CheckinTU type that checkin takes as its second argument.
	 */
	@WebMethod
	CheckinTU prepareCheckin(@WebParam(name="userId") Integer userId, @WebParam(name="nodeId") Integer nodeId) throws DMSWSException;
	
	@WebMethod
	void checkin(@WebParam(name="userId") Integer userId, @WebParam(name="checkinTU") CheckinTU checkinTU, @WebParam(name="comment") String comment) throws DMSWSException;
	
	/**
	 * Takes only a document name and returns the InitialCheckinTU type that initialCheckin takes
	 * together with the parent node id.
	 */
	@WebMethod
	InitialCheckinTU prepareInitialCheckin(@WebParam(name="userId") Integer userId, @WebParam(name="documentName") String documentName) throws DMSWSException;
	
	@WebMethod
	void initialCheckin(@WebParam(name="userId") Integer userId, @WebParam(name="initialCheckinTU") InitialCheckinTU initialCheckinTU, @WebParam(name="parentNodeId") Integer parentNodeId) throws DMSWSException;
	
	@WebMethod
	void addFolder(@WebParam(name="userId") Integer userId, @WebParam(name="folderName") String folderName, @WebParam(name="parentNodeId") Integer parentNodeId) throws DMSWSException;
	
	/**
	 * Takes an array, so a search can send several SearchCriteriaTU entries in a single request.
	 */
	@WebMethod
	SearchResultTU search(@WebParam(name="userId") Integer userId, @WebParam(name="searchCriteria") SearchCriteriaTU[] searchCriteria) throws DMSWSException;
	
	/**
	 * Favorites, watches and publish are keyed by documentVersionId, while checkout, download and
	 * remove are keyed by nodeId.
	 */
	@WebMethod
	void addFavorite(@WebParam(name="userId") Integer userId, @WebParam(name="documentVersionId") Integer documentVersionId) throws DMSWSException;
	
	@WebMethod
	void removeFavorite(@WebParam(name="userId") Integer userId, @WebParam(name="documentVersionId") Integer documentVersionId) throws DMSWSException;
	
	@WebMethod
	void addWatch(@WebParam(name="userId") Integer userId, @WebParam(name="documentVersionId") Integer documentVersionId) throws DMSWSException;
	
	@WebMethod
	void removeWatch(@WebParam(name="userId") Integer userId, @WebParam(name="documentVersionId") Integer documentVersionId) throws DMSWSException;
	
	@WebMethod
	void publish(@WebParam(name="userId") Integer userId, @WebParam(name="documentVersionId") Integer documentVersionId) throws DMSWSException;
	
	@WebMethod
	void remove(@WebParam(name="userId") Integer userId, @WebParam(name="nodeId") Integer nodeId) throws DMSWSException;
}
