/*
 * Starts two embedded Jetty servers from the project's jetty.xml, one with web.xml and one with
 * nowebdav-web.xml, once for the whole class, and sends them hand-built HTTP/1.0 requests over
 * sockets. Each test sets up its own collection under /webdav through MKCOL and PUT and adjusts
 * ACL, user, session and bandwidth rows with committed SQL. It then checks status codes, headers,
 * bodies and database rows. The servers and database are shared, so tests use distinct paths and
 * ids. Bandwidth counts are written after the response reaches the client, so changed polls for
 * them.
 */
package com.bridelin.webdav.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.api.sql.db2.PrivateGroupSql;
import com.bridelin.storageServer.admin.api.AdminUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.xml.XmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** WebdavServlet and NoWebdavServlet, started from their descriptors in an embedded Jetty over the DB2 stand-in. */
public class WebdavServletTest {
	/**
	 * The server with web.xml, which most tests reach through the short request form.
	 */
	private static Server m_webdav;
	/**
	 * The server with nowebdav-web.xml, reached only through the long request form.
	 */
	private static Server m_noWebdav;

	@BeforeClass
	public static void start() throws Exception {
		// Parameters must be loaded before the servers start and before sql opens a connection.
		AdminUtil.loadParameters();
		m_webdav = start("web.xml");
		m_noWebdav = start("nowebdav-web.xml");
	}

	private static Server start(String p_descriptor) throws Exception {
		Server l_server = new Server();
		XmlConfiguration l_jettyXml = new XmlConfiguration(Resource.newResource("src/main/jetty/jetty.xml"));
		// Port 0 lets the system pick a free port; request reads the bound port back from the
		// first connector.
		l_jettyXml.getProperties().put("jetty.http.port", "0");
		l_jettyXml.configure(l_server);
		WebAppContext l_webapp = new WebAppContext();
		// The webapp sits at the root, so request paths such as /webdav/... reach the descriptor's
		// servlet mappings as written.
		l_webapp.setContextPath("/");
		l_webapp.setResourceBase("src/main/webapp");
		l_webapp.setDescriptor("src/main/webapp/WEB-INF/" + p_descriptor);
		// Parent-first loading makes the webapp use the classes and parameters already loaded by
		// the test.
		l_webapp.setParentLoaderPriority(true);
		l_server.setHandler(l_webapp);
		l_server.start();
		return l_server;
	}

	@AfterClass
	public static void stop() throws Exception {
		m_webdav.stop();
		m_noWebdav.stop();
	}

	@Test
	public void getOfFileReturnsItsBytesAndCountsThem() throws Exception {
		// 5000 bytes in a pattern that varies with position.
		byte[] l_bytes = bytes(5000, 3);
		assertEquals(201, request("MKCOL", "/webdav/get", "", null).m_status);
		assertEquals(201, request("PUT", "/webdav/get/a.bin", "", l_bytes).m_status);
		// The usage recorded for directory '/' before the GET.
		long l_before = Long.parseLong(sql("SELECT BYTES_THIS_PERIOD FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = '/'"));

		Response l_get = request("GET", "/webdav/get/a.bin", "", null);
		assertEquals(200, l_get.m_status);
		assertArrayEquals(l_bytes, l_get.m_body);
		// The GET adds exactly the 5000 bytes sent; changed waits for the count, which is written
		// after the client has the bytes.
		assertEquals(l_before + 5000, Long.parseLong(changed("SELECT BYTES_THIS_PERIOD FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = '/'", "" + l_before)));
	}

	@Test
	public void collectionListsTheReadableEntriesAndHeadHasNoBody() throws Exception {
		request("MKCOL", "/webdav/list", "", null);
		request("PUT", "/webdav/list/one.txt", "", "1".getBytes());
		request("PUT", "/webdav/list/two%20words.txt", "", "22".getBytes());
		request("PUT", "/webdav/list/hidden.txt", "", "333".getBytes());
		request("PUT", "/webdav/list/noacl.txt", "", "4444".getBytes());
		// Both files get a flagless ACL row for principal 1 and another owner; noacl.txt then
		// loses all its ACL rows.
		forbid("/list/hidden.txt", 1);
		forbid("/list/noacl.txt", 1);
		sql("DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = (SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = '/list/noacl.txt')");

		Response l_list = request("GET", "/webdav/list/", "", null);
		assertEquals(200, l_list.m_status);
		assertTrue(l_list.text(), l_list.text().contains("<A HREF=/webdav/list/one.txt>one.txt</A>"));
		assertTrue(l_list.text(), l_list.text().contains("<A HREF=/webdav/list/two%20words.txt>two words.txt</A>"));
		assertTrue(l_list.text(), l_list.text().contains("<A HREF=/webdav/>"));
		assertTrue(l_list.text(), l_list.text().contains("<A HREF=/webdav/list/noacl.txt>noacl.txt</A>"));
		// The listing keeps noacl.txt, which has no ACL row at all, but drops hidden.txt, whose
		// only row has no flags.
		assertFalse(l_list.text(), l_list.text().contains("hidden"));
		// The %20 in the path reaches the file stored as two words.txt.
		assertEquals("22", request("GET", "/webdav/list/two%20words.txt", "", null).text());
		assertEquals(403, request("GET", "/webdav/list/hidden.txt", "", null).m_status);

		Response l_head = request("HEAD", "/webdav/list/", "", null);
		assertEquals(200, l_head.m_status);
		// HEAD of a collection keeps the 200 but sends no body.
		assertEquals(0, l_head.m_body.length);
	}

	@Test
	public void getOverTheBandwidthQuotaAnswersWithTheBandwidthPage() throws Exception {
		request("MKCOL", "/webdav/quota", "", null);
		request("PUT", "/webdav/quota/big.bin", "", bytes(1000, 1));
		// Usage row 100 for /quota, with which the 1000-byte GET is refused.
		sql("INSERT INTO XYF_BANDWIDTH_USAGE VALUES (100, '/quota', 1, 999, CURRENT_TIMESTAMP, 0, 0)");

		Response l_get = request("GET", "/webdav/quota/big.bin", "", null);
		assertEquals(403, l_get.m_status);
		assertTrue(l_get.text(), l_get.text().contains("Bandwidth exceeded") && l_get.text().contains("big.bin"));
		// A refused GET adds nothing to the count.
		assertEquals("0", sql("SELECT BYTES_THIS_PERIOD FROM XYF_BANDWIDTH_USAGE WHERE BANDWIDTH_ID = 100"));

		// the use of a period that has ended counts as none, and the count starts anew
		request("MKCOL", "/webdav/quota2", "", null);
		request("PUT", "/webdav/quota2/big.bin", "", bytes(1000, 1));
		// Usage row 101 for /quota2, whose period started long ago.
		sql("INSERT INTO XYF_BANDWIDTH_USAGE VALUES (101, '/quota2', 1, 1500, TIMESTAMP('2001-01-01 00:00:00'), 1400, 1400)");
		assertEquals(200, request("GET", "/webdav/quota2/big.bin", "", null).m_status);
		// The old period's count is dropped, so the GET leaves 1000 rather than adding to 1400.
		assertEquals("1000", changed("SELECT BYTES_THIS_PERIOD FROM XYF_BANDWIDTH_USAGE WHERE BANDWIDTH_ID = 101", "1400"));
	}

	@Test
	public void hostWithNoAliasGetsTheNotFoundPage() throws Exception {
		Response l_get = request(m_webdav, "GET", "/webdav/", "127.0.0.1:8080", "", null);
		assertEquals(404, l_get.m_status);
		assertTrue(l_get.text(), l_get.text().contains("<title>404 Not Found</title>"));
	}

	@Test
	public void ticketAsParameterOrCookieMakesItsUsersEntryReadable() throws Exception {
		// User alice, internal principal 50, and a session whose ticket is tkt-alice.
		sql("INSERT INTO IDG_USERS VALUES ('alice', 33, 'UTC', 'en')");
		sql("INSERT INTO XYF_PRINCIPAL_LOOKUPS VALUES (50, 'alice')");
		sql("INSERT INTO IDG_SESSIONS VALUES (1, 'tkt-alice', NULL, 'alice', NULL, NULL)");
		request("MKCOL", "/webdav/private", "", null);
		request("PUT", "/webdav/private/secret.txt", "", "secret".getBytes());
		forbid("/private/secret.txt", 1);
		sql("INSERT INTO XYF_ENTRY_ACLS SELECT FILE_ID, 50, 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N' FROM XYF_URLS WHERE FULL_PATH = '/private/secret.txt'");

		// Anonymous requests and an unknown ticket are refused. The ticket as a query parameter or
		// as the XY_tid cookie makes alice's read row apply.
		assertEquals(403, request("GET", "/webdav/private/secret.txt", "", null).m_status);
		assertEquals(403, request("GET", "/webdav/private/secret.txt?ticket=unknown", "", null).m_status);
		assertEquals("secret", request("GET", "/webdav/private/secret.txt?ticket=tkt-alice", "", null).text());
		assertEquals("secret", request("GET", "/webdav/private/secret.txt", "Cookie: XY_tid=tkt-alice\r\n", null).text());
	}

	@Test
	public void directoryTicketOpensWhatItsPrivateGroupMayReadUntilItExpires() throws Exception {
		// Principals 60 to 62 for the three private groups created below.
		sql("INSERT INTO XYF_PRINCIPAL_LOOKUPS VALUES (60, 'group-open'), (61, 'group-expired'), (62, 'group-password')");
		JDBCConnection l_dbcon = JDBCConnection.getConnection();
		try {
			PrivateGroupSql l_sql = (PrivateGroupSql)l_dbcon.sqlClassLookup("com.bridelin.security.api.PrivateGroup");
			// Group open has no password and no expiry.
			l_sql.create(l_dbcon, "open", "group-open", "Open", "alice", new Timestamp(System.currentTimeMillis()), null, "key-open", null);
			// one Timestamp bound twice: created and expired a minute ago
			Timestamp l_past = new Timestamp(System.currentTimeMillis() - 60000);
			l_sql.create(l_dbcon, "expired", "group-expired", "Expired", "alice", l_past, null, "key-expired", l_past);
			// Group password is like open but has a password.
			l_sql.create(l_dbcon, "password", "group-password", "Password", "alice", new Timestamp(System.currentTimeMillis()), "pw", "key-password", null);
			// Committed so that the servlet's own connection sees the groups.
			l_dbcon.commit();
		}
		finally {
			l_dbcon.release();
		}
		request("MKCOL", "/webdav/groups", "", null);
		request("PUT", "/webdav/groups/doc.txt", "", "shared".getBytes());
		forbid("/groups/doc.txt", 1);
		// A read row for every group principal whose name starts with group-.
		sql("INSERT INTO XYF_ENTRY_ACLS SELECT U.FILE_ID, L.INTERNAL_PRINCIPAL_ID, 'Y', 'N', 'N', 'N', 'N', 'N', 'N', 'N'"
			+ " FROM XYF_URLS U, XYF_PRINCIPAL_LOOKUPS L WHERE U.FULL_PATH = '/groups/doc.txt' AND L.PRINCIPAL_ID LIKE 'group-%'");

		assertEquals(403, request("GET", "/webdav/groups/doc.txt", "", null).m_status);
		// A ticket is s_ plus the group's name or t_ plus its key, given as parameter or cookie.
		// The expired group and the group with a password still get 403.
		assertEquals("shared", request("GET", "/webdav/groups/doc.txt?ticket=s_open", "", null).text());
		assertEquals("shared", request("GET", "/webdav/groups/doc.txt", "Cookie: XY_tid=t_key-open\r\n", null).text());
		assertEquals(403, request("GET", "/webdav/groups/doc.txt?ticket=s_expired", "", null).m_status);
		assertEquals(403, request("GET", "/webdav/groups/doc.txt?ticket=t_key-password", "", null).m_status);
	}

	@Test
	public void noWebdavServletAnswersGetAndRefusesPut() throws Exception {
		request("MKCOL", "/webdav/plain", "", null);
		request("PUT", "/webdav/plain/p.txt", "", "plain".getBytes());

		// Without WebDAV the server still answers GET, but gives 501 for PUT and offers only GET,
		// HEAD and OPTIONS.
		assertEquals("plain", request(m_noWebdav, "GET", "/webdav/plain/p.txt", "localhost:8080", "", null).text());
		assertEquals(501, request(m_noWebdav, "PUT", "/webdav/plain/p.txt", "localhost:8080", "", "x".getBytes()).m_status);
		assertTrue(request(m_noWebdav, "OPTIONS", "/webdav/", "localhost:8080", "", null).m_head.contains("Allow: GET, HEAD, OPTIONS"));
		Response l_options = request("OPTIONS", "/webdav/", "", null);
		// The WebDAV server announces class 1 and lists PROPFIND; LOCK is outside its Allow list
		// and gets 501.
		assertTrue(l_options.m_head, l_options.m_head.contains("DAV: 1") && l_options.m_head.contains("PROPFIND"));
		assertEquals(501, request("LOCK", "/webdav/plain/p.txt", "", null).m_status);
	}

	@Test
	public void webFoldersRequestWithJapaneseLocaleReachesTheFile() throws Exception {
		// A name of two CJK characters plus .txt, stored through its UTF-8 URL form.
		String l_name = "\u65e5\u672c.txt";
		assertEquals(201, request("PUT", "/webdav/" + URLEncoder.encode(l_name, "UTF-8"), "", "nihon".getBytes()).m_status);

		// Fetched through its Shift_JIS URL form with the Web Folders user agent and a Japanese
		// Accept-Language, and the file is still reached.
		Response l_get = request("GET", "/webdav/" + URLEncoder.encode(l_name, "Shift_JIS"),
			"User-Agent: Microsoft Data Access Internet Publishing Provider DAV 1.1\r\nAccept-Language: ja\r\n", null);
		assertEquals("nihon", l_get.text());
	}

	@Test
	public void putOverwritesAFileOfSeveralBlocksAndReleasesTheOldBlob() throws Exception {
		// 70000 and then 40000 bytes, with different seeds so that the two contents differ.
		byte[] l_first = bytes(70000, 7);
		byte[] l_second = bytes(40000, 11);
		request("MKCOL", "/webdav/put", "", null);
		assertEquals(201, request("PUT", "/webdav/put/big.bin", "", l_first).m_status);
		assertArrayEquals(l_first, request("GET", "/webdav/put/big.bin", "", null).m_body);
		// The blob of the first content, while the file has a single version.
		String l_oldBlob = sql("SELECT V.BLOB_ID FROM XYF_FILE_VERSIONS V, XYF_URLS U WHERE V.FILE_ID = U.FILE_ID AND U.FULL_PATH = '/put/big.bin'");

		assertEquals(204, request("PUT", "/webdav/put/big.bin", "", l_second).m_status);
		assertArrayEquals(l_second, request("GET", "/webdav/put/big.bin", "", null).m_body);
		// Overwriting answers 204, serves the new bytes, and leaves the old blob with no
		// references.
		assertEquals("0", sql("SELECT REF_COUNT FROM XYF_BLOBS WHERE BLOB_ID = " + l_oldBlob));
	}

	@Test
	public void formEncodedPutStoresItsBodyAndTheTicketOfItsQueryIsRead() throws Exception {
		// User bob, principal 51, ticket tkt-bob; /form gives bob two flags and principal 1 none.
		sql("INSERT INTO IDG_USERS VALUES ('bob', 33, 'UTC', 'en')");
		sql("INSERT INTO XYF_PRINCIPAL_LOOKUPS VALUES (51, 'bob')");
		sql("INSERT INTO IDG_SESSIONS VALUES (2, 'tkt-bob', NULL, 'bob', NULL, NULL)");
		request("MKCOL", "/webdav/form", "", null);
		forbid("/form", 1);
		sql("INSERT INTO XYF_ENTRY_ACLS SELECT FILE_ID, 51, 'Y', 'Y', 'N', 'N', 'N', 'N', 'N', 'N' FROM XYF_URLS WHERE FULL_PATH = '/form'");
		String l_form = "Content-Type: application/x-www-form-urlencoded\r\n";

		// Without the ticket the form-encoded PUT is refused. With tkt-bob in the query it is
		// accepted, and the body is stored as the file's content rather than read as form fields.
		assertEquals(403, request("PUT", "/webdav/form/f.txt", l_form, "hello form".getBytes()).m_status);
		assertEquals(201, request("PUT", "/webdav/form/f.txt?ticket=tkt-bob", l_form, "hello form".getBytes()).m_status);
		assertEquals("hello form", request("GET", "/webdav/form/f.txt?ticket=tkt-bob", "", null).text());
	}

	@Test
	public void propfindListsTheCollectionAndItsFileByDepth() throws Exception {
		assertEquals(201, request("MKCOL", "/webdav/coll", "", null).m_status);
		request("PUT", "/webdav/coll/f.txt", "", "hello".getBytes());

		// Depth 1 lists the collection with a trailing slash and its file with its length of 5.
		Response l_depth1 = request("PROPFIND", "/webdav/coll", "Depth: 1\r\n", null);
		assertEquals(207, l_depth1.m_status);
		assertTrue(l_depth1.text(), l_depth1.text().contains("<D:href>/webdav/coll/</D:href>"));
		assertTrue(l_depth1.text(), l_depth1.text().contains("<D:href>/webdav/coll/f.txt</D:href>"));
		assertTrue(l_depth1.text(), l_depth1.text().contains("<D:getcontentlength>5</D:getcontentlength>"));
		Response l_depth0 = request("PROPFIND", "/webdav/coll", "Depth: 0\r\n", null);
		assertTrue(l_depth0.text(), l_depth0.text().contains("<D:resourcetype><D:collection/></D:resourcetype>"));
		assertFalse(l_depth0.text(), l_depth0.text().contains("f.txt"));
		// Without a Depth header, the listing of /webdav/ reaches the file two levels down.
		assertTrue(request("PROPFIND", "/webdav/", "", null).text().contains("<D:href>/webdav/coll/f.txt</D:href>"));
		// Depth 2 is not a value WebDAV defines and is answered with the 400 page.
		Response l_badDepth = request("PROPFIND", "/webdav/coll", "Depth: 2\r\n", null);
		assertEquals(400, l_badDepth.m_status);
		assertTrue(l_badDepth.text(), l_badDepth.text().contains("<title>400 Bad Request</title>"));
	}

	@Test
	public void deleteOfCollectionRemovesAllBelowIt() throws Exception {
		request("MKCOL", "/webdav/del", "", null);
		request("MKCOL", "/webdav/del/sub", "", null);
		request("PUT", "/webdav/del/sub/f.txt", "", "gone".getBytes());

		// Deleting the collection takes its subcollection and file, leaves no XYF_URLS row under
		// /del, and records the file in XYF_DELETE_HISTORY. A second DELETE finds nothing.
		assertEquals(204, request("DELETE", "/webdav/del", "", null).m_status);
		assertEquals(404, request("GET", "/webdav/del/sub/f.txt", "", null).m_status);
		assertEquals("0", sql("SELECT COUNT(*) FROM XYF_URLS WHERE FULL_PATH LIKE '/del%'"));
		assertEquals("1", sql("SELECT COUNT(*) FROM XYF_DELETE_HISTORY WHERE FULL_PATH = '/del/sub/f.txt'"));
		assertEquals(404, request("DELETE", "/webdav/del", "", null).m_status);
	}

	@Test
	public void methodsAnswerConflictForbiddenAndNotAllowed() throws Exception {
		// PUT below a missing collection answers 409, and MKCOL of an existing collection 405.
		assertEquals(409, request("PUT", "/webdav/missing/f.txt", "", "x".getBytes()).m_status);
		assertEquals(201, request("MKCOL", "/webdav/ro", "", null).m_status);
		assertEquals(405, request("MKCOL", "/webdav/ro", "", null).m_status);
		// Takes write, inherited write and delete away from /ro's rows and gives it another owner,
		// so neither creating below it nor deleting it is allowed.
		sql("UPDATE XYF_ENTRY_ACLS SET WRITE_FLAG = 'N', CHILD_INHERIT_WRITE_FLAG = 'N', DELETE_FLAG = 'N'"
			+ " WHERE FILE_ID = (SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = '/ro')");
		sql("UPDATE XYF_FILES SET OWNER_PRINCIPAL_ID = 99 WHERE FILE_ID = (SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = '/ro')");
		assertEquals(403, request("PUT", "/webdav/ro/f.txt", "", "x".getBytes()).m_status);
		assertEquals(403, request("DELETE", "/webdav/ro", "", null).m_status);
	}

	/** leaves p_fullPath only an ACL row of principal p_principalID without flags, and another owner */
	private static void forbid(String p_fullPath, int p_principalID) throws Exception {
		// p_fullPath goes into the SQL text inside quotes, so it must not contain a quote.
		String l_id = sql("SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = '" + p_fullPath + "'");
		sql("DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = " + l_id);
		// One row for p_principalID with all eight flags N.
		sql("INSERT INTO XYF_ENTRY_ACLS VALUES (" + l_id + ", " + p_principalID + ", 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N')");
		sql("UPDATE XYF_FILES SET OWNER_PRINCIPAL_ID = 99 WHERE FILE_ID = " + l_id);
	}

	private static byte[] bytes(int p_length, int p_seed) {
		byte[] l_bytes = new byte[p_length];
		// Byte i is i * p_seed + i / 251 cut to its low 8 bits: with seed 3, byte 300 is 900 + 1 =
		// 901, whose low 8 bits are 133.
		for (int i = 0; i < p_length; i++) l_bytes[i] = (byte)(i * p_seed + i / 251);
		return l_bytes;
	}

	/** the answer of p_sql once it is no longer p_before: the bytes are counted after they are sent, which the client may see first */
	private static String changed(String p_sql, String p_before) throws Exception {
		String l_answer = sql(p_sql);
		// Up to 100 polls 20 ms apart, about two seconds; when the value never changes, the last
		// answer is returned and the caller's assertion fails.
		for (int i = 0; i < 100 && l_answer.equals(p_before); i++) {
			Thread.sleep(20);
			l_answer = sql(p_sql);
		}
		return l_answer;
	}

	/** runs p_sql and commits; a query answers its first column of its first row */
	private static String sql(String p_sql) throws Exception {
		// A connection of its own, committed, so that the servlet's connections see the change.
		JDBCConnection l_dbcon = JDBCConnection.getConnection();
		try {
			PreparedStatement l_stmt = l_dbcon.prepareStatement(p_sql);
			String l_return = null;
			// execute is true only when a result set comes back; for updates the answer is null.
			if (l_stmt.execute()) {
				ResultSet l_rset = l_stmt.getResultSet();
				l_rset.next();
				l_return = l_rset.getString(1);
			}
			l_stmt.close();
			l_dbcon.commit();
			return l_return;
		}
		finally {
			l_dbcon.release();
		}
	}

	private static class Response {
		int m_status;
		String m_head;
		byte[] m_body;

		/**
		 * The body decoded as UTF-8.
		 */
		String text() throws Exception {
			return new String(m_body, "UTF-8");
		}
	}

	private static Response request(String p_method, String p_path, String p_headers, byte[] p_body) throws Exception {
		// The WebDAV server, with Host localhost:8080.
		return request(m_webdav, p_method, p_path, "localhost:8080", p_headers, p_body);
	}

	/** an HTTP/1.0 request with Host p_host; p_headers are more header lines, each ending with CRLF */
	private static Response request(Server p_server, String p_method, String p_path, String p_host, String p_headers, byte[] p_body) throws Exception {
		// Connects to the port the first connector actually bound, since it was configured with
		// port 0.
		Socket l_socket = new Socket("localhost", ((ServerConnector)p_server.getConnectors()[0]).getLocalPort());
		try {
			OutputStream l_out = l_socket.getOutputStream();
			byte[] l_body = p_body == null ? new byte[0] : p_body;
			// HTTP/1.0 makes the server close the connection after the answer, which ends the read
			// loop. Content-Length is always sent, 0 without a body.
			l_out.write((p_method + " " + p_path + " HTTP/1.0\r\nHost: " + p_host + "\r\n" + p_headers
				+ "Content-Length: " + l_body.length + "\r\n\r\n").getBytes("ISO-8859-1"));
			l_out.write(l_body);
			l_out.flush();
			InputStream l_in = l_socket.getInputStream();
			ByteArrayOutputStream l_bytes = new ByteArrayOutputStream();
			byte[] l_buffer = new byte[8192];
			for (int l_read; (l_read = l_in.read(l_buffer)) > 0; ) l_bytes.write(l_buffer, 0, l_read);
			byte[] l_all = l_bytes.toByteArray();
			// The head ends at the first blank line; decoding as ISO-8859-1 keeps character and
			// byte indexes equal.
			int l_end = new String(l_all, "ISO-8859-1").indexOf("\r\n\r\n");
			Response l_response = new Response();
			l_response.m_head = new String(l_all, 0, l_end, "ISO-8859-1");
			// Characters 9 to 11 of the status line: 201 from HTTP/1.1 201 Created.
			l_response.m_status = Integer.parseInt(l_response.m_head.substring(9, 12));
			// The body starts after the four bytes of CRLF CRLF.
			l_response.m_body = Arrays.copyOfRange(l_all, l_end + 4, l_all.length);
			return l_response;
		}
		finally {
			l_socket.close();
		}
	}
}
