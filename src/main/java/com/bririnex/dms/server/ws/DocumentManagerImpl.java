/*
 * Serves the document-manager web operations from in-memory maps: nodes by id, versions by id,
 * tree roots by object type and name, and sets of (user, version) pairs for favorites and watches.
 * Each method except login first checks the user id against the user.ID settings, either directly
 * or through node, checkedOut or mark, then reads or changes those maps. Adding a document takes
 * two calls: prepareInitialCheckin hands out a fresh vault path for the client to upload to, and
 * initialCheckin then records the node and its first version. Checkout, prepareCheckin and checkin
 * follow the same pattern for later versions. Trees are returned as copies built by view, which
 * also adds the caller's favorite and watch flags.
 */
package com.bririnex.dms.server.ws;

import com.bririnex.dms.server.ws.exception.DMSWSException;
import com.bririnex.dms.server.ws.transferunit.*;

import java.io.File;
import java.util.*;
import java.util.regex.Pattern;

import javax.jws.WebService;

/**
 * DocumentManager that keeps users' trees, versions, checkouts, favorites and watches in memory;
 * the file contents lie in the vault.
 */
@WebService(endpointInterface = "com.bririnex.dms.server.ws.DocumentManager")
public class DocumentManagerImpl implements DocumentManager {

	/**
	 * The object types findTree accepts; any other type is refused before a root is created.
	 */
	private static final List<String> OBJECT_TYPES = List.of(OBJECT_TYPE_DIVISION, OBJECT_TYPE_SUPPLIER, OBJECT_TYPE_CUSTOMER,
			OBJECT_TYPE_PROGRAM, OBJECT_TYPE_PROJECT, OBJECT_TYPE_PART, OBJECT_TYPE_ROLE, OBJECT_TYPE_USER, OBJECT_TYPE_USER_GROUP,
			OBJECT_TYPE_DWO, OBJECT_TYPE_RWO, OBJECT_TYPE_PWO, OBJECT_TYPE_PS, OBJECT_TYPE_TASK);

	/** A stored version of a document. */
	private static class Version {
		/**
		 * id is the version id handed to clients and the key in versions; nodeId points back to
		 * the FILE node; number counts from 1 for each node.
		 */
		Integer id, nodeId, number;
		String vaultLocation, comment;
		/**
		 * Set only by publish and never cleared in this class.
		 */
		boolean published;
	}

	private final Properties settings;
	/**
	 * Every live node by id, roots included; forget drops whole subtrees from here.
	 */
	private final Map<Integer, NodeTU> nodes = new HashMap<>();
	/**
	 * Entries are never removed, not even when their node is removed.
	 */
	private final Map<Integer, Version> versions = new HashMap<>();
	/**
	 * Root node id for each key "TYPE/NAME", created the first time findTree asks for it.
	 */
	private final Map<String, Integer> roots = new HashMap<>();
	/**
	 * Each mark is the pair List.of(userId, versionId); List equality lets pairs built in
	 * different calls match.
	 */
	private final Set<List<Integer>> favorites = new HashSet<>(), watches = new HashSet<>();
	/**
	 * One counter for both node ids and version ids, so the two never share a value; the first id
	 * issued is 1.
	 */
	private int lastId;

	/**
	 * @param settings	the <code>vault.*</code> settings and the users, as <code>user.ID=NAME:PASSWORD</code>
	 */
	public DocumentManagerImpl(Properties settings) {
		// Read anew on each call for users and vault settings.
		this.settings = settings;
	}

	@Override
	public UserTU login(String username, String password) throws DMSWSException {
		// Looks for a user.ID entry whose text is exactly NAME:PASSWORD; the ID after the
		// five-character "user." prefix becomes the user id, e.g. user.2=bob:secret gives 2.
		for(String key : settings.stringPropertyNames()) {
			if(key.startsWith("user.") && settings.getProperty(key).equals(username + ":" + password)) {
				UserTU user = new UserTU();
				user.userId = Integer.valueOf(key.substring(5));
				user.username = username;
				return user;
			}
		}
		// A wrong name and a wrong password end here with the same message.
		throw new DMSWSException("Wrong username or password");
	}

	@Override
	public NodeTU findTree(Integer userId, ObjectTU object) throws DMSWSException {
		user(userId);
		if(!OBJECT_TYPES.contains(object.objectType)) {
			throw new DMSWSException("Unknown object type: " + object.objectType);
		}
		// Key e.g. "PART/tree"; the same type and name always reach the same root.
		String key = object.objectType + "/" + object.objectName;
		// For a new key roots.get returns null, and nodes.get(null) is then null as well.
		NodeTU root = nodes.get(roots.get(key));
		if(root == null) {
			// A new root is an OBJECT node whose only child is the SYSTEM category; folders and
			// documents go below that category.
			root = add(TREE_NODE_TYPE_OBJECT, object.objectName, null);
			add(TREE_NODE_TYPE_CATEGORY, CATEGORY_SYSTEM, root);
			roots.put(key, root.nodeId);
		}
		// The root is viewed without a version, so its version fields stay null while each child
		// shows its current version.
		return view(userId, root, null);
	}

	@Override
	public NodeTU findTreeByVersion(Integer userId, Integer nodeId, Integer version) throws DMSWSException {
		NodeTU node = node(userId, nodeId, true);
		// Linear scan over every version; numbers restart per node, so both node and number must
		// match.
		for(Version v : versions.values()) {
			if(v.nodeId.equals(nodeId) && v.number.equals(version)) {
				// The FILE node shows the requested version's number, id and published flag, but
				// its current checkout state.
				return view(userId, node, v);
			}
		}
		throw new DMSWSException("Unknown version " + version + " of node " + nodeId);
	}

	@Override
	public DownloadTU download(Integer userId, Integer nodeId, Boolean createHistoryEntry) throws DMSWSException {
		NodeTU node = node(userId, nodeId, true);
		// documentVersionId names the latest version, since addVersion moves it on each checkin.
		Version version = versions.get(node.documentVersionId);
		DownloadTU download = new DownloadTU();
		download.fileName = node.name;
		download.version = version.number;
		download.host = settings.getProperty("vault.host");
		download.port = port();
		download.vaultLocation = version.vaultLocation;
		// Boolean.TRUE.equals treats null like false.
		if(Boolean.TRUE.equals(createHistoryEntry)) {
			System.out.println("History: " + user(userId) + " downloaded " + node.name + " version " + version.number);
		}
		return download;
	}

	@Override
	public void checkout(Integer userId, Integer nodeId, String path) throws DMSWSException {
		NodeTU node = node(userId, nodeId, true);
		// One checkout at a time; even the same user can't check the node out twice.
		if(node.checkedOutBy != null) {
			throw new DMSWSException(node.name + " is checked out already");
		}
		node.checkedOutBy = userId;
		node.checkoutPath = path;
	}

	@Override
	public void cancelCheckout(Integer userId, Integer nodeId) throws DMSWSException {
		// Only the user holding the checkout may cancel it.
		NodeTU node = checkedOut(userId, nodeId);
		node.checkedOutBy = null;
		node.checkoutPath = null;
	}

	@Override
	public CheckinTU prepareCheckin(Integer userId, Integer nodeId) throws DMSWSException {
		// Called only to check that the caller holds the checkout.
		checkedOut(userId, nodeId);
		CheckinTU checkin = new CheckinTU();
		checkin.nodeId = nodeId;
		checkin.host = settings.getProperty("vault.host");
		checkin.port = port();
		// Each call makes a new random path, so files of earlier versions are not overwritten.
		checkin.vaultLocation = vaultLocation();
		return checkin;
	}

	@Override
	public void checkin(Integer userId, CheckinTU checkinTU, String comment) throws DMSWSException {
		// Order matters: checkedOut runs before cancelCheckout, so the checkout is still held; the
		// vault location comes from the caller's CheckinTU.
		addVersion(checkedOut(userId, checkinTU.nodeId), checkinTU.vaultLocation, comment);
		cancelCheckout(userId, checkinTU.nodeId);
	}

	@Override
	public InitialCheckinTU prepareInitialCheckin(Integer userId, String documentName) throws DMSWSException {
		user(userId);
		InitialCheckinTU checkin = new InitialCheckinTU();
		checkin.documentName = documentName;
		checkin.host = settings.getProperty("vault.host");
		checkin.port = port();
		checkin.vaultLocation = vaultLocation();
		return checkin;
	}

	@Override
	public void initialCheckin(Integer userId, InitialCheckinTU initialCheckinTU, Integer parentNodeId) throws DMSWSException {
		// Evaluated inside out: the parent must be an existing non-FILE node, then the FILE node
		// is added under it, then version 1 is recorded with no comment.
		addVersion(add(TREE_NODE_TYPE_FILE, initialCheckinTU.documentName, node(userId, parentNodeId, false)), initialCheckinTU.vaultLocation, null);
	}

	@Override
	public void addFolder(Integer userId, String folderName, Integer parentNodeId) throws DMSWSException {
		// Folders may go under any non-FILE node, a root or another folder included; duplicate
		// names are allowed.
		add(TREE_NODE_TYPE_FOLDER, folderName, node(userId, parentNodeId, false));
	}

	@Override
	public SearchResultTU search(Integer userId, SearchCriteriaTU[] searchCriteria) throws DMSWSException {
		user(userId);
		List<String> regexes = new ArrayList<>();
		for(SearchCriteriaTU criteria : searchCriteria) {
			boolean like = OPERATOR_LIKE.equals(criteria.operator);
			// && binds tighter than ||, so this refuses any attribute other than the name, and any
			// operator other than EQUALS or LIKE.
			if(!DOCUMENT_ATTR_NAME.equals(criteria.attributeName) || !like && !OPERATOR_EQUALS.equals(criteria.operator)) {
				throw new DMSWSException("Invalid search criterion: " + criteria.attributeName + " " + criteria.operator);
			}
			// For EQUALS the whole value is quoted, so regex characters in it match literally.
			String regex = Pattern.quote(criteria.value);
			if(like) {
				regex = "";
				// The lookbehind/lookahead split cuts around each % and _ and keeps them as parts:
				// "%port_20_6.t%" gives %, port, _, 20, _, 6.t, %, which becomes
				// .*\Qport\E.\Q20\E.\Q6.t\E.* .
				for(String part : criteria.value.split("(?<=[%_])|(?=[%_])")) {
					regex += part.equals("%") ? ".*" : part.equals("_") ? "." : Pattern.quote(part);
				}
			}
			regexes.add(regex);
		}
		SearchResultTU result = new SearchResultTU();
		for(NodeTU node : nodes.values()) {
			// String.matches must match the whole name, and every criterion must hold; an empty
			// criteria array matches every FILE node.
			if(TREE_NODE_TYPE_FILE.equals(node.nodeType) && regexes.stream().allMatch(node.name::matches)) {
				result.nodes.add(view(userId, node, versions.get(node.documentVersionId)));
			}
		}
		return result;
	}

	@Override
	public void addFavorite(Integer userId, Integer documentVersionId) throws DMSWSException {
		// Adding an existing pair keeps a single entry.
		favorites.add(mark(userId, documentVersionId));
	}

	@Override
	public void removeFavorite(Integer userId, Integer documentVersionId) throws DMSWSException {
		// Removing an absent pair does nothing, but the version id must still be known.
		favorites.remove(mark(userId, documentVersionId));
	}

	@Override
	public void addWatch(Integer userId, Integer documentVersionId) throws DMSWSException {
		watches.add(mark(userId, documentVersionId));
	}

	@Override
	public void removeWatch(Integer userId, Integer documentVersionId) throws DMSWSException {
		watches.remove(mark(userId, documentVersionId));
	}

	@Override
	public void publish(Integer userId, Integer documentVersionId) throws DMSWSException {
		// Used only for its checks: any known user may publish any known version.
		mark(userId, documentVersionId);
		versions.get(documentVersionId).published = true;
	}

	@Override
	public void remove(Integer userId, Integer nodeId) throws DMSWSException {
		// Any node type may be removed, a root included.
		NodeTU node = node(userId, nodeId, null);
		// Detaches the node from whatever node lists it as a child; a root's entry in roots stays,
		// so the next findTree for that object makes a fresh root.
		nodes.values().forEach(parent -> parent.children.remove(node));
		// Drops the node and all its descendants from nodes; their versions and marks stay.
		forget(node);
	}

	private String user(Integer userId) throws DMSWSException {
		String user = settings.getProperty("user." + userId);
		if(user == null) {
			throw new DMSWSException("Unknown user: " + userId);
		}
		// Returns the NAME part before the colon, e.g. alice from alice:secret.
		return user.substring(0, user.indexOf(':'));
	}

	/** @param file	whether the node must be a FILE or must not be one; null for any */
	private NodeTU node(Integer userId, Integer nodeId, Boolean file) throws DMSWSException {
		user(userId);
		NodeTU node = nodes.get(nodeId);
		// With file true only FILE nodes pass, with false only non-FILE nodes, with null any node;
		// file is unboxed for the comparison, so the null check must come first.
		if(node == null || file != null && file != TREE_NODE_TYPE_FILE.equals(node.nodeType)) {
			throw new DMSWSException("Invalid node: " + nodeId);
		}
		return node;
	}

	private NodeTU checkedOut(Integer userId, Integer nodeId) throws DMSWSException {
		NodeTU node = node(userId, nodeId, true);
		// Calling equals on userId also handles a null checkedOutBy, so a node nobody holds is
		// refused too.
		if(!userId.equals(node.checkedOutBy)) {
			throw new DMSWSException(node.name + " is not checked out by user " + userId);
		}
		return node;
	}

	/** @return the key of the user's favorite or watch of a known version */
	private List<Integer> mark(Integer userId, Integer documentVersionId) throws DMSWSException {
		user(userId);
		if(!versions.containsKey(documentVersionId)) {
			throw new DMSWSException("Unknown document version: " + documentVersionId);
		}
		// An immutable pair whose equals and hashCode match any other List with the same two ids.
		return List.of(userId, documentVersionId);
	}

	private NodeTU add(String nodeType, String name, NodeTU parent) {
		NodeTU node = new NodeTU();
		// Pre-increment makes the first id 1; ids are not reused after remove.
		node.nodeId = ++lastId;
		node.nodeType = nodeType;
		node.name = name;
		nodes.put(node.nodeId, node);
		if(parent != null) {
			parent.children.add(node);
		}
		return node;
	}

	private void addVersion(NodeTU node, String vaultLocation, String comment) {
		Version version = new Version();
		// The version takes the next id from the shared counter and the node points to it; in
		// initialCheckin, if lastId is 3, the node gets 4 and its first version 5.
		version.id = node.documentVersionId = ++lastId;
		version.nodeId = node.nodeId;
		// Per-node number: null becomes 1, then 2, 3 and so on.
		version.number = node.version = node.version == null ? 1 : node.version + 1;
		version.vaultLocation = vaultLocation;
		version.comment = comment;
		versions.put(version.id, version);
	}

	private void forget(NodeTU node) {
		nodes.remove(node.nodeId);
		node.children.forEach(this::forget);
	}

	/** @return a copy of the tree, showing the user's marks and <code>version</code> or the current one */
	private NodeTU view(Integer userId, NodeTU node, Version version) {
		// Builds new nodes throughout; nodes shown without a version, such as roots, categories
		// and folders, keep their version, checkout and mark fields null.
		NodeTU view = new NodeTU();
		view.nodeId = node.nodeId;
		view.name = node.name;
		view.nodeType = node.nodeType;
		if(version != null) {
			view.version = version.number;
			view.documentVersionId = version.id;
			view.published = version.published;
			view.checkedOutBy = node.checkedOutBy;
			view.checkoutPath = node.checkoutPath;
			view.favorite = favorites.contains(List.of(userId, version.id));
			view.watched = watches.contains(List.of(userId, version.id));
		}
		for(NodeTU child : node.children) {
			// Each child shows its current version; for non-FILE children versions.get(null)
			// yields null.
			view.children.add(view(userId, child, versions.get(child.documentVersionId)));
		}
		return view;
	}

	private int port() {
		// Parsed on every call; a missing or non-numeric vault.port makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(settings.getProperty("vault.port"));
	}

	private String vaultLocation() {
		// A random UUID file name under vault.dir; the vault creates missing parent folders when
		// the upload arrives.
		return new File(settings.getProperty("vault.dir"), UUID.randomUUID().toString()).getPath();
	}
}
