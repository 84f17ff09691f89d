package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebdavServlet is the entry point for WebDAV requests. All
 * HTTP requests are handled by this servlet, which creates a
 * <CODE>HTTPContext</CODE> from the request and response, then gives
 * control to <CODE>WebdavLogic</CODE>.
 */
public class WebdavServlet extends HttpServlet
{

    public String getServletInfo() {
        return "WebDAV Interface";
    }

    /** 
     *  Loads the config file.
     */
    public void init() {

        //Load the config file
        AdminUtil.loadParameters();

    }	

    /**
     *  Ends the server.
     */
    public void destroy() {
        AdminUtil.shutdownServer();
    }

    /**
     * Processes a single request.
     **/
    protected void service(HttpServletRequest p_req, HttpServletResponse p_res)
        throws ServletException, IOException {


        // The request is wrapped first, so the trace log, setup and dispatch below all read the
        // wrapped request.
        p_req = NonUTF8WebFoldersHttpServletRequest.getNonUTF8WebFoldersHttpServletRequest(p_req);


        // The log text is built only when WebDAV tracing is on; a missing User-Agent header is
        // logged as "unknown client".
        if (XSSLog.m_bWebDavTrace) {
            String l_userAgent = p_req.getHeader("User-Agent");
            if (l_userAgent == null)
                l_userAgent = "unknown client";
            else
                l_userAgent = "client '" + l_userAgent + "'";

            XSSLog.log(29, "WebdavServlet:96", p_req.getMethod() + " request to '" + p_req.getRequestURI()
                                                + "' on " + p_req.getServerName() + ":" + p_req.getServerPort() + " from " + l_userAgent);
        } //if (XSSLog.m_bWebDavTrace)
        // Stays null when setup fails or returns null, and the finally block then skips the
        // rollback.
        HTTPContext l_context = null;
        try
        {
            try
            {
                l_context = setup(p_req, p_res);
                // A null context means setup has already sent a 404, so nothing is dispatched.
                if (l_context != null)
                    dispatchMethod(l_context);

            }
            finally
            {
                // Runs whether dispatch completed or threw, so a context left open by an exception
                // is rolled back.
                if(l_context != null)
                    l_context.rollbackContext();

            }
        }
        catch(InvalidRequestException l_ire)
        {
            if(XSSLog.m_bWebDavTrace)
                XSSLog.log(29, "WebdavServlet:181", "Invalid Request or other request problem handled by WebdavServlet", l_ire.getMessage());

            // InvalidRequestException is a subclass of BridelinException, so this handler must
            // stay above the general one or it would never run.
            sendError(p_res, HttpServletResponse.SC_BAD_REQUEST, "400_BADLY_FORMATTED_REQUEST", l_ire.getMessage());

        }
        catch (BridelinException l_xe)
        {
            // Only the status is set, with no body. ServletException and IOException are not
            // caught here and go to the container.
            p_res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            XSSLog.logException(31, "WebdavServlet:189", l_xe);
        }
    }


    /**
     * Handle the WebDAV, HEAD, POST, GET and PUT methods.
     **/
    protected void dispatchMethod(HTTPContext p_context)
        throws IOException,
               ServletException,
               BridelinException {

        // Every context reaching this method is assumed to be a BridelinServletContext; any other
        // type fails with ClassCastException.
        String l_method = ((BridelinServletContext) p_context).getHttpServletRequest().getMethod();
        
        Properties l_headers = new Properties();

        WebdavStatus l_return = null;
        
        WebdavRequestImpl l_wdReq = new WebdavRequestImpl(p_context,
                                                          getServletContext());
        // Only GET goes through doGetWithCommit; every other method, HEAD included, goes through
        // doWebdavMethod.
        if (l_method.equals("GET")){
            l_return = WebdavLogic.doGetWithCommit(p_context, l_wdReq, l_headers);    	
        } else {
            l_return = WebdavLogic.doWebdavMethod(p_context, l_wdReq, l_method, l_headers);
        }
        sendAndCommit(((BridelinServletContext) p_context).getHttpServletResponse(), p_context, l_return);
    }


    /**
     * This method sends the response and commits the context (if possible).
     *
     * @param p_res Response to send information to
     * @param p_return WebdavStatus that contains information to send to response
     **/
    protected void sendAndCommit(HttpServletResponse p_res, HTTPContext p_context, WebdavStatus p_return) {
        try {
            // The response is sent before the commit, so a commit failure can happen after output
            // is already on the wire.
            p_return.send(p_context);
            if (p_return.isError()) {
                // An error status rolls back instead of committing.
                p_context.rollbackContext();	
            } else {
                p_context.commitContext();
            }
        } catch (BridelinException l_xe) {
            if(p_context != null) {

                try {
                    // A rollback failure is swallowed so the original exception is the one logged.
                    p_context.rollbackContext();
                } catch (Exception l_e) {}
            }

            // Storage I/O failures are logged at level 30, and only when that level is enabled;
            // every other failure is logged at level 31.
            if (l_xe instanceof StorageServerIOException) {
                if (XSSLog.isEnabled(30)) {
                    XSSLog.logException(30, "WebdavServlet:256", l_xe);
                }
            } else {
                XSSLog.logException(31, "WebdavServlet:327", "Failure to commit or rollback context", l_xe);
            }

            try {
                // Once the response is committed its status can no longer change. Any failure here
                // is swallowed, so this method never throws.
                if (!p_res.isCommitted()) {
                    p_res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unknown error");
                }
            } catch (Exception l_e) {}
        } 
    }
	
    /**
     * Prepare the request by getting a context.
     * 
     * @param p_req HttpServletRequest that will be used to extract information needed to setup the context
     *   <BR> p_req will not be null.
     * @param p_res HttpServletResponse that will be used to extract information needed to setup the context
     *   <BR> p_res will not be null.
     * @return an BridelinHTTPContext, or null if there was a problem.
     **/
    private HTTPContext setup(HttpServletRequest p_req, HttpServletResponse p_res)
        throws ServletException, 
               InvalidRequestException,
               IOException  { 
        // Check that this request is for a virtual server we know about
        VirtualServer l_server = NetworkAddress.findVirtualServer(p_req);
        // An unknown virtual server gets a 404 and no context.
        if (l_server == null) {
            sendError(p_res, HttpServletResponse.SC_NOT_FOUND, "404_NOT_FOUND", "");

            if (XSSLog.m_bInfo) {
                XSSLog.log(30, "WebdavServlet:122", 
                           "Rejected request with host header identifying unknown virtual server: " + p_req.getHeader("Host"));
            }
            return null;
        }
        // Get the requested resource, stripped of the prefix.
        getRequestedResource(p_req);

        // Look for the ticket id
        String l_ticketID = p_req.getParameter("ticket");
        // Ticket precedence is the "ticket" query parameter, then the Ticket header, then the
        // XY_tid cookie.
        if (l_ticketID == null)
            l_ticketID = p_req.getHeader("Ticket");

        // Look for the cookie
        if (l_ticketID == null) {
            Cookie[] l_cookies = p_req.getCookies();
            // The loop does not stop at a match, so the last XY_tid cookie wins.
            for (int i = 0; l_cookies != null && i < l_cookies.length; i++) {
                if (l_cookies[i].getName().equals("XY_tid"))
                    l_ticketID = l_cookies[i].getValue();
            }
        }

        // No ticket at all yet.
        if (l_ticketID == null)
            l_ticketID = "";
        else {
            if (XSSLog.m_bWebDavTrace)
                XSSLog.log(29, "WebdavServlet:142", "Ticket found on request");
        }
        // Exactly one ticket key is set. For example, "s_42" gives ShortID "42", "t_42" gives
        // GroupKey "42", and any other value goes unchanged as TicketID.
        Properties l_prop = new Properties();
        l_prop.put("Bridelin.Logger.IPAddress", p_req.getRemoteAddr());

        // The ticket id may be the short ticketid (s_...), the group
        // ticketid (t_...) or a fully qualified one.
        //
        // Set the appropriate parameters to help parsing these
        // tickets
        if (l_ticketID.startsWith("s_"))
            l_prop.put("Bridelin.DirectoryTicket.ShortID", l_ticketID.substring(2));
        else if (l_ticketID.startsWith("t_"))
            l_prop.put("Bridelin.DirectoryTicket.GroupKey", l_ticketID.substring(2));
        else
            l_prop.put("Bridelin.Ticket.TicketID", l_ticketID);	

        HTTPContext l_return = null;
        try {
            //Get the context from Storage Server
            l_return = ContextFactory.create(p_req, p_res, l_prop, Parameters.getWebdavServletInPrefix(), Parameters.getWebdavServletOutPrefix());
        } 
        catch (BridelinException l_xe) { 
            // InvalidRequestException is rethrown as is so service answers 400. Any other failure
            // becomes a ServletException carrying only the cause's message.
            if (l_xe instanceof InvalidRequestException) {
                throw (InvalidRequestException) l_xe;
            }
            throw new ServletException("WebdavServlet:119 - Could not get initial context for request.  Root cause: " + l_xe.getMessage());
        }
        return l_return;
    }

    /**
     * This method returns the resource requested by the client.
     *
     * @return the request path with the WebDAV servlet prefix removed
     **/
    private String getRequestedResource(HttpServletRequest p_req)
        throws ServletException {
        // Get the path and remove the prefix.	
        String l_uri = p_req.getRequestURI();
        // Allow wildcard OPTIONS
        if (p_req.getMethod().equals("OPTIONS") && 
            (l_uri.equals("*") || l_uri.equals("/")))
            return "/";
        // A URI outside the WebDAV prefix becomes a ServletException, which service does not
        // catch.
        try {
            return stripWebdavInPrefixFromURI(l_uri);
        } catch (ParseException l_pe) {
            throw new ServletException("WebdavServlet:147 - Can't get valid resource from request URI");
        }
    }

    /**
     *  Generates a simple HTML file to send to the client
     */
    private void sendError(HttpServletResponse p_res, int p_error,
                           String p_translatedMessage,
                           String p_extraMessage)
        throws IOException
    {
        // The status is set before any body bytes are written.
        p_res.setStatus(p_error);

        // The page is built in memory first so the exact byte count can be set as Content-Length.
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
        // Autoflush makes each println push the writer's buffered text into l_bytes, so size() is
        // complete by the time it is read. Plain print calls would leave bytes behind and make the
        // count too small.
        PrintWriter l_out = new PrintWriter(new OutputStreamWriter(l_bytes,
                                                                   "UTF8"), true);
        MessageBundle l_msgBun = MessageBundleFactory.getDefaultMessageBundle("com.bridelin."
                                                                              + "storageServer.messages.Common");

        l_out.println("<html><title>" +
                      l_msgBun.getString(p_translatedMessage) + 
                      "</title><body>");
        l_out.println(l_msgBun.getString(p_translatedMessage));
        // Only the extra message is escaped; a null extra message prints as "null".
        l_out.println("<p><p>" + escapeHtml(p_extraMessage));
        l_out.println("</body></html>");

        // The charset must match the UTF8 writer above. Content length counts bytes, not
        // characters.
        p_res.setContentType("text/html; charset=UTF-8");
        p_res.setContentLength(l_bytes.size());
        l_bytes.writeTo(p_res.getOutputStream());
    }

    /**
     *  Escapes HTML special characters; null is returned unchanged.
     */
    private static String escapeHtml(String p_text) {
        // Null passes through unchanged.
        if (p_text == null)
            return null;
        // The buffer starts at the input length and grows as escapes lengthen the text. For
        // example, "a<b" becomes "a&lt;b".
        StringBuffer l_buf = new StringBuffer(p_text.length());
        for (int i = 0; i < p_text.length(); i++) {
            char l_c = p_text.charAt(i);
            switch (l_c) {
                case '<': l_buf.append("&lt;"); break;
                case '>': l_buf.append("&gt;"); break;
                case '&': l_buf.append("&amp;"); break;
                case '"': l_buf.append("&quot;"); break;
                case '\'': l_buf.append("&#39;"); break;
                default: l_buf.append(l_c);
            }
        }
        return l_buf.toString();
    }
    
    private static String stripWebdavInPrefixFromURI(String p_path)
        throws ParseException {
        // Decoding happens before the prefix match, so both the match and the returned path use
        // the decoded form when the server group enables it.
        if (ServerGroup.getCurrentServerGroup().isDecodeURLs())
            p_path = ServletUtil.httpSafe2String(p_path);

        // With an in-prefix of "/webdav", "/webdav/docs/a.txt" yields "/docs/a.txt".
        if (p_path.startsWith(Parameters.getWebdavServletInPrefix())) {
            return p_path.substring(Parameters.getWebdavServletInPrefix().length());
        } else {
            throw new ParseException("WebdavServlet:292 - Invalid URI (" + p_path + ") - " +
                                     "doesn't match WebdavServletInPrefix (" +
                                     Parameters.getWebdavServletInPrefix() + ")", 0);
        }	
    }

    private static final String RCSVersion = 
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/"
                                  + "servlet/WebdavServlet.java,v 42.5 "
                                  + "2004/09/23 21:18:00 devuser1 Exp $");
}
