/*
 * Writes a localized bandwidth-exceeded message into a memory buffer, copies that buffer to the
 * given stream, and returns 403 for the caller to apply. It sets no status or headers itself. The
 * user's server message bundle supplies the wording, and the file name is HTML-escaped before it
 * is placed into the message format.
 */
package com.bridelin.webdav.html;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

public class BandwidthExceededHtml {

	public static int print(OutputStream p_outStream, Context p_context, String p_fileName)
	throws StorageServerException
	{
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024); 
		PrintWriter l_out;
	    try {
	        // Autoflush is on, so the println below pushes the encoded text into l_bytes before
	        // writeTo runs; text written with print alone could stay in the writer's buffer. UTF-8
	        // is a charset every Java platform must support, so the catch is not expected to run.
	        l_out = new PrintWriter(new OutputStreamWriter(l_bytes, "UTF8"), true);
	    } catch (UnsupportedEncodingException uee) {
	        throw new StorageServerException("BandwidthExceededHtml:10", uee, p_context);
	    }
        
        //---Business Logic---
        //Get the Message Bundle for use later
        try
        {
        	InternalUser l_user = new InternalUser(p_context.getContextUser());
        	MessageBundle l_messageBundle = l_user.getServerMessageBundle();

        	//---Print the HTML
        	String l_output=l_messageBundle.getFormattedString("BANDWIDTH_EXCEEDED_FORMAT", escapeHtml(p_fileName));
        	l_out.println(l_output);
        }
        catch(InternalException l_ie)
        {
        	// A failure to build the user or read the bundle surfaces here as a
        	// StorageServerException tied to p_context, and nothing reaches p_outStream.
        	throw new StorageServerException("BandwidthExceededHtml:77", p_context);
        }
        //---END Business Logic

        // Now print the bytes to the actual outputstream
        try
        {
            l_bytes.writeTo(p_outStream);
        }
        catch(IOException l_ioe)
        {
            throw new StorageServerIOException("BandwidthExceededHtml:99", l_ioe, p_context);
        }
        
        // The 403 is only returned; applying it to the response is left to the caller.
        return HttpServletResponse.SC_FORBIDDEN;
    }

	// Escapes characters that have a meaning in HTML markup
	private static String escapeHtml(String p_text) {
		if (p_text == null) {
			return null;
		}
		// Each special character grows into an entity, so the buffer may expand past its initial
		// size; for example "a<b" becomes "a&lt;b". Null input stays null.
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

	private BandwidthExceededHtml() {};
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/html/BandwidthExceededHtml.java,v 42.0 2003/12/05 01:58:38 jdoe Exp $");
}
