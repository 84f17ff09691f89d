package com.bridelin.fileSystem.properties.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class contains methods that edit and read the dead property store (DocStore and DAV).<br>
 */
public class DeadPropertySql extends com.bridelin.fileSystem.properties.sql.DeadPropertySql{

	/**
	 *Creates a Value, passing a copy of the date value to the base implementation.
	 *@param p_dbcon A connection to the database.
	 *@param p_fileID The FILE_ID of the file to add the property to.
	 *@param p_versionNumber THe VERSION_NUMBER of the version to add the property to.
	 *@param p_propertyDefinitionID The PROPERTY_DEFINITION_ID of the property to add.
	 *@param p_valuePosition The VALUE_POSITION of the property to add.
	 *@param p_shortStringValue A short String value.
	 *@param p_numberValue A Long value.
	 *@param p_dateValue A java.sql.Timestamp; cloned before use.
	 *@param p_stringValue A String value.
	 *@throws InternalException
	 */
	public void createA(JDBCConnection p_dbcon, int p_fileID, int p_versionNumber, int p_propertyDefinitionID, int p_valuePosition, String p_shortStringValue, Long p_numberValue, Timestamp p_dateValue, String p_stringValue, String valueLang) throws com.bridelin.common.InternalException{

		//clone timestamp
		super.createA(p_dbcon, p_fileID, p_versionNumber, p_propertyDefinitionID, p_valuePosition, p_shortStringValue, p_numberValue, (p_dateValue==null) ? null : (Timestamp) p_dateValue.clone(), p_stringValue, valueLang);
	}

	/**
	 *<p>Updates a property, passing a copy of the date value to the base implementation.<br>
	 *@param p_dbcon Database connection.
	 *@param p_shortStringValue the short string value of the property.
	 *@param p_numberValue the number value of the property.
	 *@param p_dateValue the date value of the property; cloned before use.
	 *@param p_stringValue the string value of the property.
	 *@param p_fileID The FILE_ID of the File the property belongs to.
	 *@param p_versionNumber The VERSION_NUMBER of the version for the property.
	 *@param p_definitionID The PROPERTY_DEFINITION_ID of the property.
	 *@param p_valuePosition The VALUE_POSITION of the property.
	 *@throws InternalException
	 */
	public void updateProperty(JDBCConnection p_dbcon, String p_shortStringValue, Long p_numberValue, Timestamp p_dateValue, String p_stringValue, String valueLang, int p_fileID, int p_versionNumber, int p_definitionID, int p_valuePosition) throws InternalException{

		//clone timestamp
		super.updateProperty(p_dbcon, p_shortStringValue, p_numberValue, (p_dateValue==null) ? null : (Timestamp) p_dateValue.clone(), p_stringValue, valueLang, p_fileID, p_versionNumber, p_definitionID, p_valuePosition);
	}

	/**
	 * Stores an indexed property; a Timestamp value is cloned before use.<br>
	 * @param p_dbcon Database connection.
	 * @param p_fileID FILE_ID of the associated file.
	 * @param p_versionNumber VERSION_NUMBER of the file.
	 * @param p_value an Object containing the value of the indexed property.
	 * @param p_datatype The datatype of the indexed value.
	 * @param p_columnNumber The internal column number to store the value to.
	 * @throws InternalException
	 */
	public void createIndexed(JDBCConnection p_dbcon, int p_fileID, int p_versionNumber, Object p_value, int p_datatype, int p_columnNumber) throws com.bridelin.common.InternalException {

		Object l_value = p_value;

		// Timestamp is mutable, so a clone is passed on, and later changes to the caller's object
		// do not reach the stored value. Other value types pass through unchanged.
		if (p_value instanceof Timestamp) {
			if (p_value == null) {
				l_value = null;
			} else {
				l_value = ((Timestamp) p_value).clone();
			}
		}
		super.createIndexed(p_dbcon, p_fileID, p_versionNumber, l_value, p_datatype, p_columnNumber);
	}
	/**
	 * Updates the value of an indexed property; a Timestamp value is cloned before use.<br>
	 * @param p_dbcon Database connection.
	 * @param p_value an Object containing the value of the indexed property.
	 * @param p_datatype The datatype of the indexed value.
	 * @param p_columnNumber The internal column number to store the value to.
	 * @param p_fileID FILE_ID of the associated file.
	 * @param p_versionNumber VERSION_NUMBER of the file.
	 * @throws InternalException
	 */
	public void updateIndexedProperty(JDBCConnection p_dbcon, Object p_value, int p_datatype, int p_columnNumber, int p_fileID, int p_versionNumber) throws InternalException {

		Object l_value = p_value;

		// Clones a Timestamp value the same way as createIndexed.
		if (p_value instanceof Timestamp) {
			if (p_value == null) {
				l_value = null;
			} else {
				l_value = ((Timestamp) p_value).clone();
			}
		}
		super.updateIndexedProperty(p_dbcon, l_value, p_datatype, p_columnNumber, p_fileID, p_versionNumber);
	}


	//inserts the namespace mapping unless it exists already
	public void addPropertyNamespace(JDBCConnection p_dbcon, int p_fileID, int p_defintionID, int p_internalNamespaceID) throws com.bridelin.common.InternalException{

		PreparedStatement l_stmt = null;

		try{
		  try{
		    // A FILE_ID of 0 selects the XY_ table; any other ID selects the XYF_ table.
		    boolean l_isDocstore = (p_fileID!=0);
			String PROPERTY_NAMESPACES = (l_isDocstore) ? "XYF_PROPERTY_NAMESPACES" : "XY_PROPERTY_NAMESPACES";

		    // Inserts only if absent, in one statement: the SELECT yields the three values from
		    // BRIDELIN_DUAL only when NOT EXISTS finds no identical row, so repeated calls add no
		    // duplicate. ?+0 gives the select-list markers a numeric type.
		    l_stmt = p_dbcon.prepareStatement(
			new StringBuffer().
			append("INSERT INTO ").
			append(PROPERTY_NAMESPACES).
			append(" (FILE_ID, ").
			append("PROPERTY_DEFINITION_ID, NAMESPACE_ID) SELECT ?+0, ?+0, ?+0 ").
			append("FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM ").
			append(PROPERTY_NAMESPACES).
			append(" WHERE FILE_ID = ? AND ").
			append("PROPERTY_DEFINITION_ID = ? AND NAMESPACE_ID = ?)").toString());
		    // Markers 1-3 feed the inserted row and 4-6 feed the existence check; both sets must
		    // carry the same three values.
		    l_stmt.setInt(1, p_fileID);
		    l_stmt.setInt(2, p_defintionID);
		    l_stmt.setInt(3, p_internalNamespaceID);
		    l_stmt.setInt(4, p_fileID);
		    l_stmt.setInt(5, p_defintionID);
		    l_stmt.setInt(6, p_internalNamespaceID);
		    l_stmt.execute();
		  }finally{
		    // The statement is closed before any SQLException is wrapped.
		    if (l_stmt!=null){
			l_stmt.close();
		    }
		  }
		}catch (SQLException l_sqe){
		    // SQL errors from prepare, execute or close become an InternalException that carries
		    // the cause.
		    throw new InternalException("DeadPropertySql:50", l_sqe);
		}
	}

	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/sql/db2/DeadPropertySql.java,v 42.9 2004/09/08 21:23:38 wiggs Exp $");

}
