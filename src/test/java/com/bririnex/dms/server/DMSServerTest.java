/*
 * Starts the whole server once for all tests through DMSServer.main with a temporary settings
 * file, then calls the published DocumentManager as a SOAP client and talks to the vault through
 * WorxVault. Both ports are picked free beforehand and vault files go under target/vault. The
 * server's in-memory state is shared, so each test uses its own part name to keep its tree apart.
 * The helpers wrap the common flows: addDocument uploads a file and checks it in under the part's
 * SYSTEM category, and download fetches the current version's bytes back.
 */
package com.bririnex.dms.server;

import static com.bririnex.dms.server.ws.DocumentManager.*;
import static org.junit.Assert.*;

import com.bririnex.dms.server.ws.DocumentManager;
import com.bririnex.dms.server.ws.exception.DMSWSException;
import com.bririnex.dms.server.ws.transferunit.*;
import com.pb.vault.local.WorxVault;

import java.io.*;
import java.net.*;
import java.nio.file.Files;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class DMSServerTest {

	/**
	 * Static so that the single server started in start serves every test; nothing in this class
	 * stops it.
	 */
	private static DocumentManager dms;
	private static int vaultPort;
	/**
	 * Ids from login, expected to be 1 and 2 by the user.1 and user.2 settings.
	 */
	private static Integer alice, bob;

	/**
	 * A fresh folder for each test's uploads and downloads.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// freePort binds port 0 and closes it again, so the port is only likely to be free when
		// the server binds it.
		vaultPort = freePort();
		String url = "http://localhost:" + freePort() + "/dms";
		File settings = File.createTempFile("dms", ".properties");
		// Users are written as user.ID=NAME:PASSWORD, the form login parses.
		Files.writeString(settings.toPath(), "service.url=" + url + "\nvault.host=localhost\nvault.port=" + vaultPort
				+ "\nvault.dir=target/vault\nuser.1=alice:secret\nuser.2=bob:secret\n");
		DMSServer.main(new String[] {settings.getPath()});
		// The QName is the default JAX-WS service name for DocumentManagerImpl: the reversed
		// package as namespace plus "Service".
		dms = Service.create(new URL(url + "?wsdl"), new QName("http://ws.server.dms.bririnex.com/", "DocumentManagerImplService"))
				.getPort(DocumentManager.class);
		alice = dms.login("alice", "secret").userId;
		bob = dms.login("bob", "secret").userId;
	}

	private static int freePort() throws Exception {
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private File file(String content) throws Exception {
		return Files.writeString(temp.newFile().toPath(), content).toFile();
	}

	private String download(Integer nodeId, boolean history) throws Exception {
		DownloadTU tu = dms.download(alice, nodeId, history);
		File file = temp.newFile();
		assertTrue(WorxVault.download(tu.host, tu.port, tu.vaultLocation, file));
		return Files.readString(file.toPath());
	}

	private static NodeTU tree(String part) throws Exception {
		ObjectTU object = new ObjectTU();
		// An empty part name switches to the type PLANET, which findTree refuses.
		object.objectType = part.isEmpty() ? "PLANET" : OBJECT_TYPE_PART;
		object.objectName = part;
		return dms.findTree(alice, object);
	}

	private NodeTU addDocument(String part, String name) throws Exception {
		InitialCheckinTU tu = dms.prepareInitialCheckin(alice, name);
		assertTrue(WorxVault.upload(tu.host, tu.port, tu.vaultLocation, file("first")));
		// children.get(0) is the SYSTEM category every new root has; the document is returned as
		// its first child, so each test gives its document its own part.
		dms.initialCheckin(alice, tu, tree(part).children.get(0).nodeId);
		return tree(part).children.get(0).children.get(0);
	}

	@Test
	public void vaultKeepsBytesAndTimestamp() throws Exception {
		File source = file("bytes"), target = temp.newFile();
		// A fixed timestamp lets the test check that the vault keeps the source's last-modified
		// time.
		source.setLastModified(1_000_000_000_000L);
		String location = temp.getRoot() + "/vault/a.bin";
		assertTrue(WorxVault.upload("localhost", vaultPort, location, source));
		assertTrue(WorxVault.download("localhost", vaultPort, location, target));
		assertEquals("bytes", Files.readString(target.toPath()));
		assertEquals(source.lastModified(), new File(location).lastModified());
	}

	@Test
	public void vaultRefusals() throws Exception {
		Exception e = assertThrows(Exception.class, () -> WorxVault.download("localhost", vaultPort, temp.getRoot() + "/no", temp.newFile()));
		assertTrue(e.getMessage().startsWith("File does not exist"));
		// A path below a regular file can't be created, so the upload must fail with a message
		// naming the path.
		String underFile = temp.newFile() + "/a.bin";
		e = assertThrows(Exception.class, () -> WorxVault.upload("localhost", vaultPort, underFile, file("a")));
		assertTrue(e.getMessage().contains(underFile));
		// Hand-written upload cut short: after the two head lines and the fixed int come two longs
		// and then end of stream, so the vault must reply EXCEPTION.
		try(Socket socket = new Socket("localhost", vaultPort)) {
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeBytes("upload\n" + temp.getRoot() + "/cut\n");
			out.writeInt(0);
			out.writeLong(1);
			out.writeLong(0);
			socket.shutdownOutput();
			assertEquals(WorxVault.EXCEPTION, new DataInputStream(socket.getInputStream()).readInt());
		}
	}

	@Test
	public void login() throws Exception {
		assertEquals(1, (int) alice);
		assertThrows(DMSWSException.class, () -> dms.login("alice", "wrong"));
	}

	@Test
	public void findTreeAndAddFolder() throws Exception {
		NodeTU category = tree("tree").children.get(0);
		assertEquals(CATEGORY_SYSTEM, category.name);
		dms.addFolder(alice, "drawings", category.nodeId);
		NodeTU folder = tree("tree").children.get(0).children.get(0);
		assertEquals(TREE_NODE_TYPE_FOLDER + " drawings", folder.nodeType + " " + folder.name);
		assertThrows(DMSWSException.class, () -> tree(""));
	}

	@Test
	public void addAndDownloadDocument() throws Exception {
		NodeTU document = addDocument("download", "a.txt");
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The history entry goes to standard output, so it is captured and restored before the
		// check.
		System.setOut(new PrintStream(out));
		assertEquals("first", download(document.nodeId, true));
		System.setOut(stdout);
		assertTrue(out.toString().contains("alice downloaded a.txt version 1"));
	}

	@Test
	public void checkoutAndCancel() throws Exception {
		Integer nodeId = addDocument("checkout", "a.txt").nodeId;
		dms.checkout(alice, nodeId, "/home/alice");
		assertEquals(alice, tree("checkout").children.get(0).children.get(0).checkedOutBy);
		// bob can neither take nor cancel alice's checkout; once alice cancels, bob's checkout
		// succeeds.
		assertThrows(DMSWSException.class, () -> dms.checkout(bob, nodeId, "/home/bob"));
		assertThrows(DMSWSException.class, () -> dms.cancelCheckout(bob, nodeId));
		dms.cancelCheckout(alice, nodeId);
		dms.checkout(bob, nodeId, "/home/bob");
	}

	@Test
	public void checkinNewVersion() throws Exception {
		Integer nodeId = addDocument("checkin", "a.txt").nodeId;
		// prepareCheckin is refused until the node is checked out.
		assertThrows(DMSWSException.class, () -> dms.prepareCheckin(alice, nodeId));
		dms.checkout(alice, nodeId, "/home/alice");
		CheckinTU tu = dms.prepareCheckin(alice, nodeId);
		assertTrue(WorxVault.upload(tu.host, tu.port, tu.vaultLocation, file("second")));
		dms.checkin(alice, tu, "second");
		NodeTU document = tree("checkin").children.get(0).children.get(0);
		// Checkin raises the version to 2 and clears the checkout.
		assertEquals(2, (int) document.version);
		assertNull(document.checkedOutBy);
		assertEquals("second", download(nodeId, false));
		// Version 1 is still found by its number, while version 3 doesn't exist.
		assertEquals(1, (int) dms.findTreeByVersion(alice, nodeId, 1).version);
		assertThrows(DMSWSException.class, () -> dms.findTreeByVersion(alice, nodeId, 3));
	}

	@Test
	public void search() throws Exception {
		addDocument("search", "report_2026.txt");
		assertEquals(1, search(OPERATOR_EQUALS, "report_2026.txt"));
		// % and _ become .* and ., so this matches report_2026.txt; the dot in 6.t stays literal.
		assertEquals(1, search(OPERATOR_LIKE, "%port_20_6.t%"));
		assertThrows(DMSWSException.class, () -> search("regex", "report.*"));
	}

	private int search(String operator, String value) throws Exception {
		SearchCriteriaTU criteria = new SearchCriteriaTU();
		criteria.attributeName = DOCUMENT_ATTR_NAME;
		criteria.operator = operator;
		criteria.value = value;
		return dms.search(alice, new SearchCriteriaTU[] {criteria}).nodes.size();
	}

	@Test
	public void favoritesWatchesAndPublish() throws Exception {
		NodeTU document = addDocument("marks", "a.txt");
		Integer versionId = document.documentVersionId;
		dms.addFavorite(alice, versionId);
		dms.addWatch(alice, versionId);
		// bob may publish a version alice added; published is shared, while favorite and watched
		// belong to each user, as the check for bob shows.
		dms.publish(bob, versionId);
		document = dms.findTreeByVersion(alice, document.nodeId, 1);
		assertTrue(document.favorite && document.watched && document.published);
		assertFalse(dms.findTreeByVersion(bob, document.nodeId, 1).favorite);
		dms.removeFavorite(alice, versionId);
		dms.removeWatch(alice, versionId);
		document = dms.findTreeByVersion(alice, document.nodeId, 1);
		assertFalse(document.favorite || document.watched);
	}

	@Test
	public void remove() throws Exception {
		NodeTU document = addDocument("remove", "a.txt");
		// Removing the SYSTEM category removes the document with it, so its download is refused
		// afterwards.
		dms.remove(alice, tree("remove").children.get(0).nodeId);
		assertTrue(tree("remove").children.isEmpty());
		assertThrows(DMSWSException.class, () -> dms.download(alice, document.nodeId, false));
	}
}
