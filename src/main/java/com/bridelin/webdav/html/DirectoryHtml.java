/*
 * Renders a directory listing as an HTML table, buffering the whole page in memory so the exact
 * Content-Length can be set before anything is written to the servlet response. It reads the
 * directory's readable children and the user's message bundle and date format. It then writes a
 * title, an optional Web UI link, an up-link to a readable parent and one row per child. For HEAD
 * requests the same lookups run and status and content type are set, but no body is produced.
 * Lookup failures are rethrown as StorageServerException with the directory's context.
 */
package com.bridelin.webdav.html;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.api.ServletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DirectoryHtml {
	
	public static int print(FileSystemDirectory p_directory, BridelinServletContext p_context) throws BridelinException {
        //define key items needed as local variables
        HttpServletRequest l_req = p_context.getHttpServletRequest();
        HttpServletResponse l_res = p_context.getHttpServletResponse();
  
        //---Set headers and get output stream
        l_res.setStatus(HttpServletResponse.SC_OK);
        // Status and content type are set on the real response before any body bytes are written
        // to it.
        l_res.setContentType("text/html; charset=UTF-8");
        
        //---Creat out PrintWriter
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024); 
		PrintWriter l_out;
	    try {
	        // With autoflush each println moves text into l_bytes. The page ends with println, so
	        // l_bytes.size() is complete when Content-Length is taken.
	        l_out = new PrintWriter(new OutputStreamWriter(l_bytes, "UTF8"), true);
	    } catch (UnsupportedEncodingException uee) {
	        throw new StorageServerException("DirectoryHtml:10", uee, ((FileSystemEntry)p_directory).getContext());
	    }
        
       
        //---Business logic---
		String l_servletPath = Parameters.getWebdavServletOutPrefix();
		String l_direntName = ((FileSystemEntry)p_directory).getName();

		Context l_context = ((FileSystemEntry)p_directory).getContext();
		UserBase l_user = l_context.getContextUser();
		FileSystemEntry[] l_entries=null;
        MessageBundle l_messageBundle;
		DateFormat l_dateFormat;
		try {
			l_messageBundle = new InternalUser(l_user).getServerMessageBundle();
			l_dateFormat = l_user.getDateFormat();

			//Rather than use p_directory.getDirectoryContents() we make a set of FileSystemEntry objects that are
			//visible for display
	        boolean cacheStreams = false;
	        l_entries = p_directory.getReadableDirectoryContents(cacheStreams);
		} catch (Exception l_e) {
			// A StorageServerException passes through unchanged. Anything else, including a
			// failure while getting the bundle or date format, is wrapped with the directory's
			// context.
			if (l_e instanceof StorageServerException) throw (StorageServerException)l_e;
			else throw new StorageServerException("DirectoryHtml:109", l_e, l_context);
		}

		// Start creating HTML Table
		if (!l_req.getMethod().equals("HEAD")) {
			// Inside the non-HEAD branch only, so a HEAD response gets neither a body nor a
			// Content-Length from this method.
			l_out.print("<HEAD><TITLE>");
			l_out.print(l_messageBundle.getString("INDEX_OF"));
			l_out.print(" ");
			// The directory name is escaped for markup, and the trailing slash marks it as a
			// directory.
			l_out.print(escapeHtml(l_direntName));
			l_out.println("/</TITLE></HEAD>");

			l_out.println("<HTML><BODY>");
			
			//print header
			l_out.print("<H1>");
			l_out.print(l_messageBundle.getString("INDEX_OF"));
			l_out.print("&nbsp;");
			l_out.print(escapeHtml(l_direntName));
			l_out.println("/</H1>");

			//---Command Links---
			FileSystemEntry l_entry = FileSystem.getEntry(((FileSystemEntry)p_directory).getVirtualServer(), ((FileSystemEntry)p_directory).getName(), false, l_context);
		    String l_entryName = l_entry.getName();
			if (Parameters.isWebUIEnabled()) 
		    {
		        String l_webui = Parameters.getWebUIServletPath();
		        // The link appears only when the Web UI is enabled and has a non-empty servlet
		        // path. The entry name is URL-escaped and appended directly to that path.
		        if (l_webui != null && !l_webui.equals("")){
					l_out.print("<A HREF="); 
					l_out.print(l_webui + ServletUtil.string2HttpSafe(l_entryName));
					l_out.print(">"); 
		            l_out.print(l_messageBundle.getString("WEBUI_LAUNCH")); 
					l_out.print("</A>");
					l_out.print("<BR>");
		        }
		    }
			//---END Command Links---
			
			l_out.print("<BR>");
			
			
			//table
			l_out.println("<TABLE WIDTH=\"95%\">");	
			l_out.print("<TR><TD WIDTH=\"50%\">");
			l_out.print(l_messageBundle.getString("NAME"));
			l_out.println("</TD>");
			l_out.print("<TD WIDTH=\"40%\">");
			l_out.print(l_messageBundle.getString("MODIFIED"));
			l_out.print("</TD>");
			l_out.print("<TD>");
			l_out.print(l_messageBundle.getString("SIZE"));
			l_out.println("</TD></TR>");
	
			l_out.println("<TD COLSPAN=\"3\">");
			l_out.println("<HR ALIGN=LEFT WIDTH=\"100%\"></TD>");
	
			//where are we? print out a link to ../ 
			String l_parentFullName = FileSystemUtil.getParentFullName(l_direntName);
			
			// The root has no parent, so it gets no up-link. For other directories the link
			// appears only if the parent is found and is readable in this context.
			if (!(p_directory instanceof RootDirectory)) {
			FileSystemEntry l_parentDir = null;
			try	{
			l_parentDir = FileSystem.findEntry(((FileSystemEntry)p_directory).getVirtualServer(), l_parentFullName, false, l_context);
			} catch (BridelinException l_xe) {
				if (l_xe instanceof StorageServerException) throw (StorageServerException)l_xe;
				else throw new StorageServerException("FileSystemStandardSecurityManager:1131", l_xe, l_context);
			}
			if (l_parentDir != null      // if parent directory exists
			                    &&
				((ContextImpl)l_context).isEntryReadable(l_parentDir)) { // AND if it is readable
				l_out.println("<TR><TD WIDTH=\"50%\">");
				l_out.print("<A HREF=");
				String l_parentRelativeURI = l_servletPath + ServletUtil.string2HttpSafe(l_parentFullName);
		        // Makes the link end in a slash so it points at the parent as a directory; a path
		        // already ending in '/' is left as it is.
		        if (!l_parentRelativeURI.endsWith("/")) {
		            l_parentRelativeURI += "/";
		        }
				l_out.print(l_parentRelativeURI);
				l_out.print(">");
				l_out.print(l_messageBundle.getString("UP_DIRECTORY"));
				l_out.print("</A></TD>");
				l_out.println("<TD WIDTH=\"40%\">");
				l_out.println(l_dateFormat.format(l_parentDir.getLastUpdateTimestamp()));
				l_out.println("</TD><TD>");
				l_out.println("</TD></TR>");
			}
			}

			for (int i = 0; i < l_entries.length ; i++){
				FileSystemEntry l_childEntry = l_entries[i];
				String l_childDirentName = l_childEntry.getName();
				
				// Null resources are skipped and get no row.
				if (!(l_entries[i] instanceof FileSystemNullResource)) {
					l_out.println("<TR><TD WIDTH=\"50%\">"); 
					l_out.print("<A HREF="); 
					l_out.print(l_servletPath); 	//e.g. /webDav/user/
					l_out.print(ServletUtil.string2HttpSafe(l_childDirentName));	//e.g. Home/My Files/
					// Directories get a slash after both the link target and the visible base
					// name, so they stand apart from files in the listing.
					if (l_entries[i] instanceof FileSystemDirectory) 
						l_out.print("/");
					l_out.print(">");
					l_out.print(escapeHtml(FileSystemUtil.getBaseName(l_childDirentName)));
					if (l_entries[i] instanceof FileSystemDirectory) 
						l_out.print("/");
					l_out.println("</A></TD>");
					l_out.println("<TD WIDTH=\"40%\">");
					l_out.println(l_dateFormat.format(l_entries[i].getLastUpdateTimestamp()));
					l_out.println("</TD><TD>");
					// Only files show a size; the size cell stays empty for directories.
					if(l_entries[i] instanceof FileSystemFile)
						l_out.println(l_entries[i].getEntrySize());
					l_out.println("</TD></TR>");
				}
			}
			l_out.println("</TABLE>");	
			l_out.println("</BODY>");
			l_out.println("</HTML>");
			// Taken after the final println has flushed the writer, so the length matches the
			// bytes copied below.
			l_res.setContentLength(l_bytes.size());
		}		
        
        try {
            // For HEAD the buffer is empty, so nothing is written.
            l_bytes.writeTo(l_res.getOutputStream());
        } catch (IOException l_ioe) {
            throw new StorageServerIOException("DirectoryHtml:99", l_ioe, l_context);
        }
        return HttpServletResponse.SC_OK;
	}	

	// Escapes characters that have a meaning in HTML markup
	private static String escapeHtml(String p_text) {
		// Null comes back as null, which PrintWriter.print then writes as the text "null".
		if (p_text == null) {
			return null;
		}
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
	
	private DirectoryHtml() {};
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/webdav/html/DirectoryHtml.java,v 42.0 2003/12/05 01:58:38 jdoe Exp $");

}
