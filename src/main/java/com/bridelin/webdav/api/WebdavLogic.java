/*
 * Dispatches each WebDAV request on the request's virtual server to a handler. The handler looks
 * the path up through FileSystem.findEntry, checks the context's read, write or delete rights, and
 * answers with a WebdavStatus. GET and HEAD share doGet, where only GET checks the bandwidth
 * quota, streams the latest revision's blob and records the bytes sent. PROPFIND builds a
 * multistatus XML body in memory, while PUT, MKCOL and DELETE change the file system through
 * DirectoryEntry, Directory and File. OPTIONS and the 501 answer are decided before the resource
 * name is read.
 */
package com.bridelin.webdav.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCResultSet;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.File;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.fileSystem.sql.BandwidthUsedListenerSql;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.html.BandwidthExceededHtml;
import com.bridelin.webdav.html.DirectoryHtml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

/**
 * Carries out the WebDAV methods on the file system of the request's virtual server.
 */
public class WebdavLogic {
	/**
	 * Comma-separated list that is sent as the Allow header of OPTIONS and is also searched to
	 * decide which methods get 501.
	 */
	private static final String ALLOW = "OPTIONS, GET, HEAD, PUT, MKCOL, DELETE, PROPFIND";

	/** GET: a file's latest content, counted against the bandwidth, or a collection's listing */
	public static WebdavStatus doGetWithCommit(HTTPContext p_context, WebdavRequestImpl p_req, Properties p_headers)
		throws BridelinException
	{
		// true makes doGet send the body and count it; HEAD goes through the same method with
		// false.
		return doGet((ContextImpl)p_context, getResourceName(p_context, p_req), true);
	}

	/** every method but GET; 501 for those not named in ALLOW */
	public static WebdavStatus doWebdavMethod(HTTPContext p_context, WebdavRequestImpl p_req, String p_method, Properties p_headers)
		throws BridelinException
	{
		ContextImpl l_context = (ContextImpl)p_context;
		if (p_method.equals("OPTIONS")) {
			// DAV: 1 announces WebDAV class 1 compliance.
			l_context.getHttpServletResponse().setHeader("DAV", "1");
			l_context.getHttpServletResponse().setHeader("Allow", ALLOW);
			return new WebdavStatus(HttpServletResponse.SC_OK);
		}
		// Padding both sides with ", " and "," matches whole names only. For PUT the search finds
		// ", PUT," in ", OPTIONS, GET, HEAD, PUT, MKCOL, DELETE, PROPFIND,", while LOCK, or a
		// prefix such as OPTION, finds nothing and gets 501.
		if ((", " + ALLOW + ",").indexOf(", " + p_method + ",") < 0) return new WebdavStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
		String l_name = getResourceName(p_context, p_req);
		if (p_method.equals("HEAD")) return doGet(l_context, l_name, false);
		if (p_method.equals("PROPFIND")) return doPropfind(l_context, l_name, p_req.getDepth());

		// Looked up without a row lock; null means there is no entry at that path.
		DirectoryEntry l_entry = (DirectoryEntry)FileSystem.findEntry(l_context.getVirtualServer(), l_name, false, l_context);
		if (p_method.equals("DELETE")) {
			if (l_entry == null) return new WebdavStatus(HttpServletResponse.SC_NOT_FOUND);
			// The root collection is never deleted, whatever the rights.
			if (l_entry instanceof RootDirectory || !l_context.isEntryDeleteable(l_entry)) return new WebdavStatus(HttpServletResponse.SC_FORBIDDEN);
			l_entry.delete();
			return new WebdavStatus(HttpServletResponse.SC_NO_CONTENT);
		}
		// PUT and MKCOL
		if (l_entry instanceof Directory || (l_entry != null && p_method.equals("MKCOL"))) {
			// 405 when PUT targets a collection or when MKCOL targets any existing entry.
			return new WebdavStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		}
		byte[] l_body = null;
		// Only PUT reads a body, and a failed read becomes a StorageServerIOException; MKCOL
		// leaves l_body null.
		if (p_method.equals("PUT")) {
			try {
				l_body = p_req.getBody();
			}
			catch (IOException l_ioe) {
				throw new StorageServerIOException("WebdavLogic:90", l_ioe, p_context);
			}
		}
		// Null when the client sends no Content-Type; it is passed on as is to overwrite or
		// createFile.
		String l_contentType = p_req.getHttpServletRequest().getContentType();
		// Here the entry is not a Directory, and since MKCOL on an existing entry already returned
		// 405, the method is PUT. So the existing file is overwritten and 204 is answered.
		if (l_entry != null) {
			if (!l_context.isEntryWriteable(l_entry)) return new WebdavStatus(HttpServletResponse.SC_FORBIDDEN);
			((File)l_entry).overwrite(l_body, l_contentType);
			return new WebdavStatus(HttpServletResponse.SC_NO_CONTENT);
		}
		// Creation needs an existing parent collection: for /a/b the parent is /a, and for /a it
		// is the root.
		DirectoryEntry l_parent = (DirectoryEntry)FileSystem.findEntry(l_context.getVirtualServer(), FileSystemUtil.getParentFullName(l_name), false, l_context);
		// A missing parent gives null, which fails instanceof, so both a missing parent and a file
		// as parent answer 409 Conflict.
		if (!(l_parent instanceof Directory)) return new WebdavStatus(HttpServletResponse.SC_CONFLICT);
		if (!l_context.isEntryWriteable(l_parent)) return new WebdavStatus(HttpServletResponse.SC_FORBIDDEN);
		if (p_method.equals("MKCOL")) {
			((Directory)l_parent).createDirectory(FileSystemUtil.getBaseName(l_name));
		}
		else {
			((Directory)l_parent).createFile(FileSystemUtil.getBaseName(l_name), l_body, l_contentType);
		}
		return new WebdavStatus(HttpServletResponse.SC_CREATED);
	}

	/** GET, or HEAD when p_get is false: the same headers, no body, nothing counted */
	private static WebdavStatus doGet(ContextImpl p_context, String p_name, boolean p_get) throws BridelinException {
		VirtualServer l_vs = p_context.getVirtualServer();
		HttpServletResponse l_res = p_context.getHttpServletResponse();
		DirectoryEntry l_entry = (DirectoryEntry)FileSystem.findEntry(l_vs, p_name, false, p_context);
		if (l_entry == null) return new WebdavStatus(HttpServletResponse.SC_NOT_FOUND);
		if (!p_context.isEntryReadable(l_entry)) return new WebdavStatus(HttpServletResponse.SC_FORBIDDEN);
		// Collections answer with the HTML listing from DirectoryHtml, for GET and HEAD alike, and
		// are not counted against the bandwidth.
		if (l_entry instanceof Directory) return WebdavStatus.sent(DirectoryHtml.print((Directory)l_entry, p_context));

		// Quota rows are looked up by the file's top two directories: /a and /a/b for /a/b/c.
		String[] l_dirs = FileSystem.getBandwidthDirectories(p_name);
		long l_size = l_entry.getEntrySize();
		// Only GET checks the quota, for the file's full size. On refusal, BandwidthExceededHtml
		// supplies the page and its status; the page is buffered and sent as the body, and nothing
		// is counted.
		if (p_get && !p_context.isBandwidthAvailable(l_dirs[0], l_dirs[1], p_name, l_size)) {
			ByteArrayOutputStream l_page = new ByteArrayOutputStream();
			int l_status = BandwidthExceededHtml.print(l_page, p_context, FileSystemUtil.getBaseName(p_name));
			return new WebdavStatus(l_status, l_page.toByteArray(), "text/html; charset=UTF-8");
		}
		// Status and headers are set before any byte of the body is written, since they cannot
		// change once the output stream has committed the response.
		l_res.setStatus(HttpServletResponse.SC_OK);
		l_res.setContentType(l_entry.getContentType() != null ? l_entry.getContentType() : "application/octet-stream");
		// Content-Length comes from the entry's recorded size, and getBytes below is asked for
		// exactly that many bytes.
		l_res.setHeader("Content-Length", Long.toString(l_size));
		l_res.setDateHeader("Last-Modified", l_entry.getLastUpdateTimestamp().getTime());
		if (p_get) {
			DBBinaryObjectStorage l_blob;
			// The latest revision row is read only to get its blob handle; the result set is
			// closed before the bytes are streamed.
			JDBCResultSet l_rset = FileSystem.getLatestRevision(p_context, l_vs, p_name);
			try {
				l_rset.next();
				l_blob = l_rset.getDBBinaryObjectStorage(31);
			}
			finally {
				l_rset.close();
			}
			long l_sent;
			try {
				// getBytes returns how many bytes reached the response; a failed write throws
				// before anything is recorded.
				l_sent = l_blob.getBytes(0, l_res.getOutputStream(), l_size);
			}
			catch (IOException l_ioe) {
				throw new StorageServerIOException("WebdavLogic:140", l_ioe, p_context);
			}
			// The bytes actually sent, not the entry size, are added to the use of the virtual
			// server, both bandwidth directories and the file. The record is stamped with the
			// current GMT time and the configured period length in hours.
			BandwidthUsedListenerSql l_sql = (BandwidthUsedListenerSql)p_context.getDBConnection().sqlClassLookup("com.bridelin.fileSystem.BandwidthUsedListener");
			l_sql.fileSystemBandwidth(p_context.getDBConnection(), ServletUtil.getGMT(), Parameters.getBandwidthPeriodHours(), l_sent,
				l_vs.getID(), l_dirs[0], l_dirs[1], p_name);
		}
		// sent marks that the response has already been written here.
		return WebdavStatus.sent(HttpServletResponse.SC_OK);
	}

	/** PROPFIND: the live properties of the readable entries down to p_depth (2 is infinity) */
	private static WebdavStatus doPropfind(ContextImpl p_context, String p_name, int p_depth) throws BridelinException {
		VirtualServer l_vs = p_context.getVirtualServer();
		DirectoryEntry l_entry = (DirectoryEntry)FileSystem.findEntry(l_vs, p_name, false, p_context);
		if (l_entry == null) return new WebdavStatus(HttpServletResponse.SC_NOT_FOUND);
		if (!p_context.isEntryReadable(l_entry)) return new WebdavStatus(HttpServletResponse.SC_FORBIDDEN);
		// The entry itself comes first. getReadableEntriesBelow adds the readable entries below
		// it, ordered by full path and without the entry itself; depth 0 adds nothing.
		Vector l_entries = new Vector();
		l_entries.addElement(l_entry);
		if (p_depth > 0) l_entries.addAll(FileSystem.getReadableEntriesBelow(p_context, l_vs, p_depth, p_name));
		// Fresh formatters on each call, both in GMT: getlastmodified takes the HTTP date form and
		// creationdate the ISO 8601 form.
		SimpleDateFormat l_httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		SimpleDateFormat l_isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		l_httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
		l_isoDate.setTimeZone(TimeZone.getTimeZone("GMT"));

		StringBuffer l_xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
		for (int i = 0; i < l_entries.size(); i++) {
			DirectoryEntry l_child = (DirectoryEntry)l_entries.elementAt(i);
			boolean l_collection = l_child instanceof Directory;
			// The href is the servlet's output prefix plus the HTTP-safe path, and collections get
			// a trailing slash: /coll becomes /webdav/coll/ when the prefix is /webdav.
			String l_href = Parameters.getWebdavServletOutPrefix() + ServletUtil.string2HttpSafe(l_child.getName());
			if (l_collection && !l_href.endsWith("/")) l_href += "/";
			l_xml.append("<D:response><D:href>").append(escapeXml(l_href)).append("</D:href><D:propstat><D:prop>\n");
			l_xml.append("<D:displayname>").append(escapeXml(FileSystemUtil.getBaseName(l_child.getName()))).append("</D:displayname>\n");
			l_xml.append(l_collection ? "<D:resourcetype><D:collection/></D:resourcetype>\n" : "<D:resourcetype/>\n");
			// Only files carry length and content type; a missing type is reported as
			// application/octet-stream, as in doGet.
			if (!l_collection) {
				l_xml.append("<D:getcontentlength>").append(l_child.getEntrySize()).append("</D:getcontentlength>\n");
				String l_contentType = l_child.getContentType() != null ? l_child.getContentType() : "application/octet-stream";
				l_xml.append("<D:getcontenttype>").append(escapeXml(l_contentType)).append("</D:getcontenttype>\n");
			}
			l_xml.append("<D:getlastmodified>").append(l_httpDate.format(l_child.getLastUpdateTimestamp())).append("</D:getlastmodified>\n");
			l_xml.append("<D:creationdate>").append(l_isoDate.format(l_child.getCreationDate())).append("</D:creationdate>\n");
			// Each entry gets one propstat with status 200, since only properties it has are
			// listed.
			l_xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
		}
		l_xml.append("</D:multistatus>\n");
		try {
			// 207 is Multi-Status; getBytes with a charset name may throw
			// UnsupportedEncodingException, an IOException, hence the catch.
			return new WebdavStatus(207, l_xml.toString().getBytes("UTF-8"), "text/xml; charset=UTF-8");
		}
		catch (IOException l_ioe) {
			throw new StorageServerIOException("WebdavLogic:200", l_ioe, p_context);
		}
	}

	/**
	 * Wraps the IOException of reading the resource name into a StorageServerIOException that
	 * carries the context.
	 */
	private static String getResourceName(HTTPContext p_context, WebdavRequestImpl p_req) throws StorageServerIOException {
		try {
			return p_req.getResourceName();
		}
		catch (IOException l_ioe) {
			throw new StorageServerIOException("WebdavLogic:210", l_ioe, p_context);
		}
	}

	/**
	 * & is replaced first so that the ampersands of entities added by the later replacements are
	 * not escaped again: a<b&c becomes a&lt;b&amp;c.
	 */
	private static String escapeXml(String p_text) {
		return p_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private WebdavLogic() {}
}
