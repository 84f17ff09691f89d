/*
 * Exercises the DB2 data layer through one JDBCConnection per test, taken after
 * AdminUtil.loadParameters and released afterwards, with SQL classes found by sqlClassLookup. One
 * test writes a 70000-byte blob and reads it back whole and from offsets. Another creates a file
 * under a collection whose ACL rows it replaces, then checks the file's permissions and the rows
 * its deletion removes. A third binds a timestamp and reads it back. The helpers run raw SQL on
 * the same connection.
 */
package com.bridelin.common.dbConnect.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.bridelin.common.BridelinTimestamp;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.sql.BinaryObjectSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;

import java.io.ByteArrayOutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The DB2 data layer through DB2Connection and sqlClassLookup, on the DB2 stand-in. */
public class DB2BackEndTest {
	/**
	 * Opened in connect and released in release, so each test has its own.
	 */
	private JDBCConnection m_dbcon;

	@Before
	public void connect() throws Exception {
		// Parameters must be loaded before getConnection.
		AdminUtil.loadParameters();
		m_dbcon = JDBCConnection.getConnection();
	}

	@After
	public void release() throws Exception {
		m_dbcon.release();
	}

	@Test
	public void blobOfSeveralBlocksComesBackWholeAndFromAnOffset() throws Exception {
		byte[] l_bytes = new byte[70000];
		// The pattern makes neighbouring bytes differ, so a wrong offset or a lost chunk shows in
		// the array comparison.
		for (int i = 0; i < l_bytes.length; i++) l_bytes[i] = (byte)(i * 31 + i / 253);
		BinaryObjectSql l_sql = (BinaryObjectSql)m_dbcon.sqlClassLookup("com.bridelin.fileSystem.BinaryObject");
		l_sql.getBlob(m_dbcon, 9001).putBytes(0, l_bytes);
		// A second handle for blob 9001 makes the reads go through what was stored rather than
		// through the writing handle.
		DBBinaryObjectStorage l_blob = l_sql.getBlob(m_dbcon, 9001);

		assertEquals(70000, l_blob.getSize());
		ByteArrayOutputStream l_whole = new ByteArrayOutputStream();
		assertEquals(70000, l_blob.getBytes(0, l_whole, 70000));
		assertArrayEquals(l_bytes, l_whole.toByteArray());

		ByteArrayOutputStream l_part = new ByteArrayOutputStream();
		// Offset 40000 plus 30000 bytes ends exactly at the blob's last byte, number 70000.
		assertEquals(30000, l_blob.getBytes(40000, l_part, 30000));
		assertArrayEquals(Arrays.copyOfRange(l_bytes, 40000, 70000), l_part.toByteArray());
		byte[] l_array = new byte[30010];
		// The array form writes from index 10, so bytes 33000 to 63000 land in l_array from index
		// 10 to 30010.
		assertEquals(30000, l_blob.getBytes(33000, l_array, 10, 30000));
		assertArrayEquals(Arrays.copyOfRange(l_bytes, 33000, 63000), Arrays.copyOfRange(l_array, 10, 30010));
	}

	@Test
	public void insertedFileTakesTheCollectionsChildInheritFlagsAndDeleteRemovesItsRows() throws Exception {
		// An anonymous user on virtual server 1, working on this test's connection.
		ContextImpl l_context = new ContextImpl(null, null, UserBase.getAnonymousUser(), new VirtualServer(1, "default"), m_dbcon, "/webdav");
		((Directory)FileSystem.getEntry(l_context.getVirtualServer(), "/", false, l_context)).createDirectory("acl");
		int l_dirID = ((DirectoryEntry)FileSystem.getEntry(l_context.getVirtualServer(), "/acl", false, l_context)).getID();
		// Replaces the collection's ACL rows with rows for principals 1, 7 and 8, whose flags the
		// new file's permissions are checked against.
		update("DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = " + l_dirID);
		update("INSERT INTO XYF_ENTRY_ACLS VALUES (" + l_dirID + ", 1, 'N', 'N', 'N', 'N', 'Y', 'N', 'N', 'N'), ("
			+ l_dirID + ", 7, 'Y', 'Y', 'Y', 'Y', 'N', 'Y', 'Y', 'N'), (" + l_dirID + ", 8, 'Y', 'Y', 'Y', 'Y', 'N', 'N', 'N', 'N')");

		Directory l_dir = (Directory)FileSystem.getEntry(l_context.getVirtualServer(), "/acl", false, l_context);
		l_dir.createFile("f.txt", new byte[] { 1, 2, 3 }, "text/plain");
		int l_fileID = ((DirectoryEntry)FileSystem.getEntry(l_context.getVirtualServer(), "/acl/f.txt", false, l_context)).getID();

		// XYF_PERMISSIONS answers one string per file and principal, and the expected strings
		// follow from the flags inserted above.
		assertEquals("YYYNYYYN02#", permissions(l_fileID, 7));
		assertEquals("YNNNYNNN01#", permissions(l_fileID, 8));
		assertEquals(l_dirID + " f.txt", query("SELECT PARENT_ID || ' ' || FILE_NAME FROM XYF_URLS WHERE FULL_PATH = '/acl/f.txt'"));

		((com.bridelin.fileSystem.sql.DirectoryEntrySql)m_dbcon.sqlClassLookup("com.bridelin.fileSystem.DirectoryEntry")).commonDeleteLogic(m_dbcon, l_fileID);
		// After commonDeleteLogic, principal 7 keeps no right and the file's rows in XYF_FILES and
		// XYF_URLS are gone.
		assertEquals("NNNNNNNN00#", permissions(l_fileID, 7));
		assertEquals("0", query("SELECT COUNT(*) FROM XYF_FILES WHERE FILE_ID = " + l_fileID));
		assertEquals("0", query("SELECT COUNT(*) FROM XYF_URLS WHERE FILE_ID = " + l_fileID));
	}

	@Test
	public void timestampReadsBackAsItWasWritten() throws Exception {
		BridelinTimestamp l_time = new BridelinTimestamp(1215000000000L);
		PreparedStatement l_stmt = m_dbcon.prepareStatement("INSERT INTO XYF_DELETE_HISTORY (FILE_ID, DELETION_DATE) VALUES (-5, ?)");
		l_stmt.setTimestamp(1, l_time);
		l_stmt.executeUpdate();
		l_stmt.close();
		// Binding does not change the timestamp's own millisecond value.
		assertEquals(1215000000000L, l_time.getTime());

		l_stmt = m_dbcon.prepareStatement("SELECT DELETION_DATE FROM XYF_DELETE_HISTORY WHERE FILE_ID = -5");
		JDBCResultSet l_rset = m_dbcon.getJDBCResultSet(l_stmt, l_stmt.executeQuery());
		l_rset.next();
		// The value read back equals the one bound.
		assertEquals(l_time, l_rset.getTimestamp(1));
		l_rset.close();
	}

	private String permissions(int p_fileID, int p_principalID) throws Exception {
		// Evaluates the database function XYF_PERMISSIONS for one file and principal and returns
		// its text.
		return query("SELECT XYF_PERMISSIONS(" + p_fileID + ", " + p_principalID + ") FROM BRIDELIN_DUAL");
	}

	private void update(String p_sql) throws Exception {
		PreparedStatement l_stmt = m_dbcon.prepareStatement(p_sql);
		l_stmt.executeUpdate();
		l_stmt.close();
	}

	/**
	 * Answers the first column of the first row, so the query must return at least one row;
	 * closing the statement also closes its result set.
	 */
	private String query(String p_sql) throws Exception {
		PreparedStatement l_stmt = m_dbcon.prepareStatement(p_sql);
		ResultSet l_rset = l_stmt.executeQuery();
		l_rset.next();
		String l_return = l_rset.getString(1);
		l_stmt.close();
		return l_return;
	}
}
