/*
 * Holds an HTTP response in memory: the setters record status, headers, cookies and body, and
 * these reach the wrapped response only when send() is called. Content-Type and Content-Length are
 * tracked with their own flags so containsHeader can tell whether a caller set them. send() copies
 * the cookies first, then the status, then each stored header by its value type, then the content
 * length and finally the buffered body. A body stream or writer can be obtained only once per
 * response.
 */
package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class BufferedResponse implements HttpServletResponse {

    /**
     * The wrapped response that send() writes to; redirect and URL encoding through
     * encodeRedirectUrl and encodeUrl also go to it.
     */
    private HttpServletResponse m_res;
    private Vector      m_cookies;
    /**
     * Values are String, Long for date headers or Integer for int headers, and send() picks the
     * matching setter by that type.
     */
    private Hashtable   m_headers;
    private int         m_statusCode;
    private String      m_statusString;
    private WebdavServletOutputStream
        m_bytes;
    /**
     * send() uses this only when it was set explicitly or when no body was requested; otherwise
     * the body's byte count is sent, for example 120 buffered bytes and no setContentLength call
     * give 120.
     */
    private int         m_contentLength;
    private boolean     m_contentLengthSet;
    private boolean     m_contentTypeSet;

    public BufferedResponse(HttpServletResponse p_res) {
        m_res = p_res;
        m_headers = new Hashtable(15);
        m_contentLength = 0;
        // Stores the default type "text/plain". The flag is cleared just after, so
        // containsHeader("Content-Type") is false until a caller sets a type, though the default
        // is still sent.
        setContentType("text/plain");
        m_statusCode = SC_OK;
        m_contentLengthSet = false;
        m_contentTypeSet = false;
    }

    /* ****************************************
     * ServletResponse methods
     * ****************************************/
    public String getCharacterEncoding() {
        return "UTF8";
    }

    public ServletOutputStream getOutputStream()
    throws IOException {
        // getOutputStream and getWriter share m_bytes, so once either has been called, a second
        // call to either one throws IOException.
        if ( m_bytes == null ) {
            m_bytes = new WebdavServletOutputStream();
        } else {
            throw new IOException();
        }
        return m_bytes;
    }

    public PrintWriter getWriter()
    throws IOException {
        PrintWriter l_out;
        if ( m_bytes == null ) {
            m_bytes = new WebdavServletOutputStream();
            // Autoflush runs only on println; text written with print alone may stay in the writer
            // and be missing from the body when send() runs.
            l_out = new PrintWriter(new OutputStreamWriter(m_bytes, "UTF8"), true);
        } else {
            throw new IOException();
        }
        return l_out;
    }

    public void setContentLength(int p_len) {
        m_contentLength = p_len;
        m_contentLengthSet = true;
    }

    public void setContentType(String p_type) {
        m_headers.put("Content-Type", p_type);
        m_contentTypeSet = true;
    }

public int getBufferSize() {
        throw new RuntimeException("Need to reimplement your version of BufferedResponse");
    }
public void flushBuffer() throws IOException {
        throw new RuntimeException("Need to reimplement your version of BufferedResponse");
    }
public boolean isCommitted() {
        throw new RuntimeException("Need to reimplement your version of BufferedResponse");
    }

public void setBufferSize(int p_size) {
        throw new RuntimeException("Need to reimplement your version of BufferedResponse");
    }
public void reset() {
        throw new RuntimeException("Need to reimplement your version of BufferedResponse");
    }
public void resetBuffer() {
        throw new RuntimeException("Need to reimplement your version of BufferedResponse");
    }
public void setLocale(Locale p_locale) {
        throw new RuntimeException("Need to reimplement your version of BufferedResponse");
    }
public Locale getLocale() {
        throw new RuntimeException("Need to reimplement your version of BufferedResponse");
    }

    /* ****************************************
     * HttpServletResponse methods
     * ****************************************/
    public void addCookie(Cookie p_cookie) {
        if ( m_cookies == null ) {
            m_cookies = new Vector(5);
        }
        m_cookies.addElement(p_cookie);
    }

    public boolean containsHeader(String p_name) {
        // These two names are answered from their flags, not the header table; Content-Length
        // never enters m_headers.
        if ( p_name.equals("Content-Length") ) {
            return m_contentLengthSet;
        } else if ( p_name.equals("Content-Type") ) {
            return m_contentTypeSet;
        }
        return m_headers.containsKey(p_name);
    }

    public String encodeRedirectUrl(String p_url) {
        return m_res.encodeRedirectURL(p_url);
    }

    public String encodeUrl(String p_url) {
        return m_res.encodeURL(p_url);
    }

    public void sendError(int p_sc) throws IOException {
        // Only the code is recorded; no error body or message is produced, and nothing goes out
        // until send().
        m_statusCode = p_sc;
    }

    public void sendError(int p_sc, String p_msg) throws IOException {
        m_statusCode = p_sc;
        m_statusString = p_msg;
    }

    public void sendRedirect(String p_location) throws IOException {
    }

    public void setDateHeader(String p_name, long p_date) {
        // Stored as a Long so that send() replays it with setDateHeader.
        m_headers.put(p_name, new Long(p_date));
    }

    public void setHeader(String p_name, String p_value) {
        if ( p_name.equals("Content-Length") ) {
            // The value is parsed as a decimal int; a non-numeric value throws
            // NumberFormatException.
            setContentLength(new Integer(p_value).intValue());
        } else if ( p_name.equals("Content-Type") ) {
            setContentType(p_value);
        } else {
            m_headers.put(p_name, p_value);
        }
    }

    public void setIntHeader(String p_name, int p_value) {
        if ( p_name.equals("Content-Length") ) {
            setContentLength(p_value);
        } else {
            m_headers.put(p_name, new Integer(p_value));
        }
    }

    public void setStatus(int p_sc) {
        m_statusCode = p_sc;
    }

    /**
     * Sets the status code and message for this response.
     *
     * @param p_sc the status code
     * @param p_msg the status message
     */
    public void setStatus(int p_sc, String p_msg) {
        m_statusCode = p_sc;
        m_statusString = p_msg;
    }

public java.lang.String encodeURL(java.lang.String p_url) {
        throw new RuntimeException("Need to reemplement your version of BufferedResponse");
    }
public java.lang.String encodeRedirectURL(java.lang.String p_url) {
        throw new RuntimeException("Need to reemplement your version of BufferedResponse");
    }

public void addDateHeader(java.lang.String p_name, long p_date) {
        throw new RuntimeException("Need to reemplement your version of BufferedResponse");
    }
public void addHeader(java.lang.String p_name, java.lang.String p_value) {
        throw new RuntimeException("Need to reemplement your version of BufferedResponse");
    }
public void addIntHeader(java.lang.String p_name, int p_value) {
        throw new RuntimeException("Need to reemplement your version of BufferedResponse");
    }

    /* ****************************************
     * Custom methods
     * ****************************************/
    public void send() throws IOException {
        if ( m_cookies != null ) {
            Enumeration l_e = m_cookies.elements();
            while ( l_e.hasMoreElements() ) {
                m_res.addCookie((Cookie)l_e.nextElement());
            }
        }

        if ( m_statusString != null ) {
            // The message form is used only when a message was given through sendError or
            // setStatus.
            m_res.setStatus(m_statusCode, m_statusString);
        } else {
            m_res.setStatus(m_statusCode);
        }
        // Hashtable enumeration order is unspecified, so headers reach the wrapped response in no
        // fixed order.
        Enumeration l_e = m_headers.keys();
        while ( l_e.hasMoreElements() ) {
            String l_key = (String)l_e.nextElement();
            Object l_value = m_headers.get(l_key);
            if ( l_value instanceof String ) {
                m_res.setHeader(l_key, (String)l_value);
            } else if ( l_value instanceof Long ) {
                m_res.setDateHeader(l_key, ((Long)l_value).longValue());
            } else if ( l_value instanceof Integer ) {
                m_res.setIntHeader(l_key, ((Integer)l_value).intValue());
            }
        }

        // without a length of its own, the body's is sent
        m_res.setContentLength(m_contentLengthSet || m_bytes == null ? m_contentLength : m_bytes.size());

        // When no body stream or writer was requested, nothing is copied and Content-Length is the
        // explicit value, or 0.
        if ( m_bytes != null ) {
            m_bytes.writeTo(m_res.getOutputStream());
        }
    }

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/servlet/BufferedResponse.java,v 42.0 2003/12/05 01:58:38 jdoe Exp $");

}
