/*
 * Reads the parts of a WebDAV request from the servlet request held by a ContextImpl. These are
 * the resource path, with the in-prefix stripped and percent-escapes decoded as UTF-8; the Depth
 * header mapped to 0, 1 or 2; and the whole body as bytes.
 */
package com.bridelin.webdav;

import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The parts of a WebDAV request that WebdavLogic reads.
 */
public class WebdavRequestImpl {
	private ContextImpl m_context;

	public WebdavRequestImpl(HTTPContext p_context, ServletContext p_servletContext) {
		// The context must be a ContextImpl, as ContextFactory makes; any other HTTPContext throws
		// ClassCastException here.
		m_context = (ContextImpl)p_context;
	}

	/** the requested full path without the servlet's prefix, decoded from UTF-8: /a/b, or / for the root */
	public String getResourceName() throws UnsupportedEncodingException {
		String l_path = m_context.getHttpServletRequest().getRequestURI();
		String l_prefix = m_context.getWebdavServletInPrefix();
		// A URI that lacks the prefix is used whole.
		if (l_path.startsWith(l_prefix)) l_path = l_path.substring(l_prefix.length());
		// Re-encoding as ISO-8859-1 recovers the escaped bytes one per char, and these are then
		// read as UTF-8. For example, /a%C3%A9 becomes /aé.
		l_path = new String(ServletUtil.httpSafe2String(l_path).getBytes("ISO-8859-1"), "UTF-8");
		while (l_path.endsWith("/")) l_path = l_path.substring(0, l_path.length() - 1);
		// The trailing slashes have been stripped, so /a/b// gives /a/b, and an empty path or one
		// of only slashes gives /.
		return l_path.length() == 0 ? "/" : l_path;
	}

	/** the Depth header: 0, 1, or 2 for infinity, which is also the default */
	public int getDepth() throws InvalidRequestException {
		String l_depth = m_context.getHttpServletRequest().getHeader("Depth");
		if (l_depth == null || l_depth.equalsIgnoreCase("infinity")) return 2;
		// Only the exact strings "0" and "1" pass, so " 1" or "01" is rejected below.
		if (l_depth.equals("0") || l_depth.equals("1")) return Integer.parseInt(l_depth);
		throw new InvalidRequestException("WebdavRequestImpl:50 - Depth must be 0, 1 or infinity, not " + l_depth, m_context);
	}

	/** the request body */
	public byte[] getBody() throws IOException {
		InputStream l_in = m_context.getHttpServletRequest().getInputStream();
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream();
		byte[] l_buffer = new byte[8192];
		// The loop stops when read returns -1 at end of stream, and also on a zero-length read.
		for (int l_read; (l_read = l_in.read(l_buffer)) > 0; ) {
			l_bytes.write(l_buffer, 0, l_read);
		}
		return l_bytes.toByteArray();
	}

	public HttpServletRequest getHttpServletRequest() {
		return m_context.getHttpServletRequest();
	}
}
