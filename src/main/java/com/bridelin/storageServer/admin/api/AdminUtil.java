/*
 * Reads bridelin.properties into Parameters and the current ServerGroup at start, and closes the
 * pooled database connections at the end.
 */
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Start and end of the server.
 */
public class AdminUtil {

	/** reads the settings file bridelin.properties from the class path */
	public static void loadParameters() {
		Properties l_props = new Properties();
		try {
			InputStream l_in = AdminUtil.class.getResourceAsStream("/bridelin.properties");
			// A missing file is logged like a read error.
			if (l_in == null) throw new IOException("not on the class path");
			try {
				l_props.load(l_in);
			}
			finally {
				l_in.close();
			}
		}
		catch (IOException l_ioe) {
			XSSLog.logException(31, "AdminUtil:25", "Cannot read bridelin.properties", l_ioe);
		}
		// This runs even when reading failed, so the settings may be empty and ServerGroup's
		// DecodeURLs then stays false.
		Parameters.setParameters(l_props);
		ServerGroup.setCurrentServerGroup(new ServerGroup(l_props));
	}

	/** closes the database connections */
	public static void shutdownServer() {
		// Only connections resting in the pool are closed.
		JDBCConnection.closeAll();
	}

	private AdminUtil() {}
}
