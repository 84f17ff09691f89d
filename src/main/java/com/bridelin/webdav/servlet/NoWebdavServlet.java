/*
 * Serves a read-only subset of HTTP. GET and HEAD run through WebdavLogic and the result goes to
 * sendAndCommit, and OPTIONS advertises the allowed methods. Any other method, including the
 * WebDAV ones, is answered with 501 and an empty body.
 */
package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.GenericServlet;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class NoWebdavServlet extends WebdavServlet {

    //this method acts as our SWITCH
    protected void dispatchMethod(HTTPContext p_context) throws InvalidRequestException, BridelinException, IOException {

        //local context
        String l_method = ((BridelinServletContext) p_context).getHttpServletRequest().getMethod();
        // Passed empty to WebdavLogic together with the request wrapper built below.
        Properties l_headers = new Properties();
        HttpServletResponse l_resp = ((BridelinServletContext) p_context).getHttpServletResponse();
        WebdavRequestImpl l_wdReq = new WebdavRequestImpl(p_context, getServletContext());

  
    if (!l_method.equals("GET") 
          && !l_method.equals("HEAD")
          && !l_method.equals("OPTIONS") ) {
          	
          	//default error response for any non-allowed webdav methods
			l_resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			// A zero length followed by flushBuffer commits the empty 501 at once.
			l_resp.setContentLength(0);
			l_resp.flushBuffer();
      }    			     
    else if (l_method.equals("HEAD")
          || l_method.equals("GET") ) {
         	    	    	  
        WebdavStatus l_return = null;
        
        if (l_method.equals("GET")){
            // GET uses the committing variant; HEAD goes through the generic handler, which gets
            // the method name.
            l_return = WebdavLogic.doGetWithCommit(p_context, l_wdReq, l_headers);    			
    	} else{
            l_return = WebdavLogic.doWebdavMethod(p_context, l_wdReq, l_method, l_headers);    	    		
    	}

        sendAndCommit(l_resp, p_context, l_return);
    }        
    else if (l_method.equals("OPTIONS")) {          
      l_resp.setContentType("text/html");
      // The Allow list matches the three methods this dispatcher accepts.
      l_resp.setHeader("Allow", "GET, HEAD, OPTIONS");
      l_resp.setStatus(HttpServletResponse.SC_OK);
      l_resp.setContentLength(0);
      l_resp.flushBuffer();
    }                     
  }  //end dispatchMethod()
    	
    
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/servlet/NoWebdavServlet.java,v 42.2 2004/10/18 15:36:05 asmith Exp $");
	
}
