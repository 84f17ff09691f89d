/*
 * Carries a WebDAV method's HTTP status and an optional body with its content type, and writes
 * them to the servlet response on send. A status made by sent() marks a response the method wrote
 * itself, so send leaves that response untouched.
 */
package com.bridelin.webdav.api;

import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.StorageServerIOException;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * The outcome of a WebDAV method: a status, and a body that send() writes,
 * unless the method wrote its response itself.
 */
public class WebdavStatus {
	private int m_status;
	private byte[] m_body;
	private String m_contentType;
	private boolean m_sent;

	public WebdavStatus(int p_status) {
		m_status = p_status;
	}

	public WebdavStatus(int p_status, byte[] p_body, String p_contentType) {
		m_status = p_status;
		m_body = p_body;
		m_contentType = p_contentType;
	}

	/** the method wrote its response itself */
	public static WebdavStatus sent(int p_status) {
		WebdavStatus l_return = new WebdavStatus(p_status);
		l_return.m_sent = true;
		return l_return;
	}

	public boolean isError() {
		// Any status from 400 up, which covers 4xx and 5xx, counts as an error.
		return m_status >= 400;
	}

	public void send(HTTPContext p_context) throws StorageServerIOException {
		if (m_sent) return;
		// The context must also be a BridelinServletContext, or this cast throws.
		HttpServletResponse l_res = ((BridelinServletContext)p_context).getHttpServletResponse();
		l_res.setStatus(m_status);
		// Without a body, the response gets content length 0 and no content type.
		if (m_body == null) {
			l_res.setContentLength(0);
			return;
		}
		l_res.setContentType(m_contentType);
		l_res.setContentLength(m_body.length);
		try {
			l_res.getOutputStream().write(m_body);
		}
		catch (IOException l_ioe) {
			// A write failure is wrapped so that callers see a StorageServerIOException.
			throw new StorageServerIOException("WebdavStatus:60", l_ioe, p_context);
		}
	}
}
