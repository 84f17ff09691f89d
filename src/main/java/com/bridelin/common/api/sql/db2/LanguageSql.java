/*
 * Inserts a language row for a code, stamping both the creation and the last-update columns with
 * the same time and user. When a row with that code already exists, nothing is inserted. The
 * values are selected FROM BRIDELIN_DUAL under a NOT EXISTS guard, so repeated calls need no prior
 * lookup.
 */
package com.bridelin.common.api.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class LanguageSql extends com.bridelin.common.api.sql.LanguageSql {
        public void addLanguage(JDBCConnection p_dbcon, String p_langCode, Timestamp p_creationDate, String p_creatingUser) throws InternalException {
		// The ?||'' and CAST(? AS TIMESTAMP) wrappers give each parameter marker in the select
		// list a type DB2 can resolve.
		String QRY_ADD_LANGUAGE  = "INSERT INTO XY_LANGUAGES (LANGUAGE_CODE, CREATION_DATE"
			+ ", CREATED_BY, LAST_UPDATE_DATE, LAST_UPDATED_BY)"
			+ " SELECT ?||'', CAST(? AS TIMESTAMP), ?||'', CAST(? AS TIMESTAMP), ?||''"
			+ " FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM XY_LANGUAGES WHERE LANGUAGE_CODE = ?) ";
		PreparedStatement l_stmt = null;
		try {
			try {
				l_stmt = p_dbcon.prepareStatement(QRY_ADD_LANGUAGE);
				l_stmt.setString(1, p_langCode);
				l_stmt.setTimestamp(2, p_creationDate);
				l_stmt.setString(3, p_creatingUser);
				l_stmt.setTimestamp(4, p_creationDate);
				l_stmt.setString(5, p_creatingUser);
				// The sixth marker repeats the code for the existence check, so a duplicate code
				// inserts zero rows instead of failing.
				l_stmt.setString(6, p_langCode);
				l_stmt.execute();
			} finally {
				if(l_stmt != null) {
					l_stmt.close();
					l_stmt = null;
				}
			}
		} catch (SQLException l_sqe) {
			// The statement is already closed by the inner finally when the SQLException is
			// wrapped here.
			throw new InternalException("LanguageSql:20", l_sqe);
		}
	}

        private static final String RCSVersion = ClassVersionCache.addClass("$"+"Header: /usr/cvs/wfs42/com/bridelin/common/api/sql/db2/LanguageSql.java,v 42.0 2003/12/05 01:58:14 devuser1 Exp $");
}
