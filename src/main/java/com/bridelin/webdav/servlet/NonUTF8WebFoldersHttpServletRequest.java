/*
 * Re-decodes request paths sent by one WebFolders client when the request locale maps to a
 * non-UTF-8 encoding. The factory returns the request unchanged unless the User-Agent starts with
 * that client's prefix and the locale maps to an encoding in LOCALE_MAP. The wrapper fixes the
 * context path, servlet path, request URI and URL, and the Destination header: percent escapes are
 * decoded, the characters are turned back into ISO-8859-1 bytes, read again in the locale's
 * encoding and re-escaped. Each fixed value is computed on the first call and cached in a field.
 */
package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.api.ServletUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class NonUTF8WebFoldersHttpServletRequest extends HttpServletRequestWrapper {

    // ------------------------------------------------------------------------
    // Factory
    // ------------------------------------------------------------------------

    public static HttpServletRequest getNonUTF8WebFoldersHttpServletRequest(
            HttpServletRequest p_req) {
        final String l_userAgent = p_req.getHeader("User-Agent");
        if (l_userAgent == null ||
                !l_userAgent.startsWith("Microsoft Data Access Internet Publishing Provider DAV 1.1") ) {
            // (a non-WebFolders client)
            return p_req;
        }
        // The key is the whole locale string, so only a bare "ja" locale matches the single map
        // entry; "ja_JP" finds nothing and the request stays unwrapped.
        final String l_encoding = (String)LOCALE_MAP.get(p_req.getLocale().toString());
        if (l_encoding == null) {
            // (a UTF-8 locale)
            return p_req;
        }
        return new NonUTF8WebFoldersHttpServletRequest(p_req, l_encoding);
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    public String getContextPath() {
        if (m_contextPath == null) {
            final String l_orig = super.getContextPath();
            m_contextPath = fix(l_orig);
        }
        return m_contextPath;
    }

    public String getHeader(String p_name) {
        final String l_orig = super.getHeader(p_name);
        // Destination carries the target URL of WebDAV COPY and MOVE. The name match ignores case,
        // and other headers are returned as received.
        if (p_name.equalsIgnoreCase("Destination")) {
            return fixURL(l_orig);
        }
        return l_orig;
    }

    public String getPathInfo() {
        if (m_pathInfo == null) {
            // Built from the already fixed URI, context path and servlet path, so all three
            // lengths are measured in the same re-escaped form. For example, "/ctx" and "/dav"
            // give offset 8, so "/ctx/dav/a" yields "/a".
            final String l_requestURI = getRequestURI();
            final String l_contextPath = getContextPath();
            final String l_servletPath = getServletPath();
            int l_startOfPathInfo = 0;
            if (l_contextPath != null ) {
                l_startOfPathInfo += l_contextPath.length();
            }
            if (l_servletPath != null) {
                l_startOfPathInfo += l_servletPath.length();
            }
            // With neither a context path nor a servlet path, the whole URI is the path info.
            if (l_startOfPathInfo == 0) {
                m_pathInfo = l_requestURI;
            } else {
                m_pathInfo = l_requestURI.substring(l_startOfPathInfo);
            }
        }
        return m_pathInfo;
    }

    public String getPathTranslated() {
        throw new IllegalStateException();
    }

    public String getRequestURI() {
        if (m_requestURI == null) {
            final String l_orig = super.getRequestURI();
            m_requestURI = fix(l_orig);
        }
        return m_requestURI;
    }

    public StringBuffer getRequestURL() {
        if (m_requestURL == null) {
            final StringBuffer l_orig = super.getRequestURL();
            m_requestURL = new StringBuffer(fixURL(l_orig.toString()));
        }
        return m_requestURL;
    }

    public String getServletPath() {
        if (m_servletPath == null) {
            final String l_orig = super.getServletPath();
            m_servletPath = fix(l_orig);
        }
        return m_servletPath;
    }

    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------

    private NonUTF8WebFoldersHttpServletRequest(HttpServletRequest p_req,
            String p_encoding) {
        super(p_req);
        m_encoding = p_encoding;
    }

    private String fix(String p_string) {
        if (p_string == null) {
            return p_string;
        }
        return getHttpSafeUTF8FromNonUTF8(p_string);
    }

    private String fixURL(String p_string) {
        if (p_string == null) {
            return p_string;
        }

        // find the pathname in the string
        // assume that we start with http(s)://host
        int l_hostOffset = p_string.indexOf("//");
        // Without a scheme and host, or without a path after the host, the whole string is treated
        // as a path.
        if (l_hostOffset < 0) {
            return fix(p_string);
        }

        // now that we have the host and protocol scheme, look for start of path
        int l_pathOffset = p_string.indexOf('/', l_hostOffset + 2);
        if (l_pathOffset < 0) {
            return fix(p_string);
        }

        // We have a full URL of the form: SCHEME://HOST/...path...
        String l_protocolAndHost = p_string.substring(0, l_pathOffset);
        String l_path = p_string.substring(l_pathOffset);
        String l_fixedPath = fix(l_path);

        return l_protocolAndHost + l_fixedPath;
    }

    private String getHttpSafeUTF8FromNonUTF8(String p_string) {
        String l_result = null;
        // Encoding to ISO-8859-1 turns each character below 256 into the byte of the same value,
        // and those bytes are then read as m_encoding text.
        try {
            // decode the %xx escapes
            String l_unescapedString = ServletUtil.httpSafe2String(p_string);

            // get the ISO-8859-1 bytes of the string
            byte[] l_bytes = l_unescapedString.getBytes("ISO-8859-1");

            // create a string using the locale's encoding
            String l_string = new String(l_bytes, m_encoding);

            // re-escape the string
            l_result = ServletUtil.string2HttpSafe(l_string);
        } catch (UnsupportedEncodingException l_uee) {
        }
        return l_result;
    }

    // ------------------------------------------------------------------------
    // Member data
    // ------------------------------------------------------------------------

    private String m_contextPath = null;
    private String m_pathInfo = null;
    private String m_requestURI = null;
    private StringBuffer m_requestURL = null;
    private String m_servletPath = null;
    /**
     * Set by the constructor body, which runs after these field initializers, so the null here
     * does not overwrite it.
     */
    private String m_encoding = null;

    // ------------------------------------------------------------------------
    // Static initializers
    // ------------------------------------------------------------------------

    private static HashMap loadLocaleMap() {
        final HashMap l_return = new HashMap();
        // The only mapping: the Japanese locale to the Shift-JIS charset.
        l_return.put("ja", "SJIS");
        return l_return;
    }

    /**
     * Filled once at class initialization and only read afterwards.
     */
    private static HashMap LOCALE_MAP = loadLocaleMap();

    private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/servlet/NonUTF8WebFoldersHttpServletRequest.java,v 42.2 2004/03/10 22:18:25 bjones Exp $");
}
