/*
 * Builds DB2 SQL fragments that filter files by dead properties. Each call appends an aliased
 * XYF_FILE_PROPERTIES table to a caller-owned FROM buffer, a condition to the WHERE buffer, and
 * bind values to a Vector. The binds must stay in the same order as the `?` placeholders. When
 * FROM already names a first table, the new alias is joined to it on file and version. Otherwise
 * the alias itself supplies the selected FILE_ID and VERSION_NUMBER.
 */
package com.bridelin.fileSystem.properties.sql.db2;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

public class InlineViewDaslSql extends DaslSql
{
    /**
     *  Build sql comparing a dead property value in the where-statement, using an
     *  inline XYF_FILE_PROPERTIES table joined to the first table of the from clause.
     */
    public void deadPropertyWhereSql(StringBuffer p_from,  StringBuffer p_where,  Vector p_whereBinds, String p_value,  int p_operator,  boolean p_isCaseSensitive,  int p_propDef,  int p_sqlCounter,  int p_column,  boolean p_isNot) throws ParseException, BadRequestException
    {

    	// The counter makes the alias unique per call, so several property tests in one query do
    	// not clash, e.g. counter 2 gives XFP2.
    	String l_xfp = "XFP"+p_sqlCounter;
    	String l_firstPrefix = null;

    	// Only the first ten characters are scanned, and a later dot overwrites an earlier one.
    	// For "F.FILE_ID, F.VERSION_NUMBER FROM XYF_FILES F" the prefix found is "F".
    	for( int i = 0; i < 10 && i < p_from.length(); ++i )
            if( p_from.charAt(i) == '.' )
                l_firstPrefix = p_from.substring(0, i);

        // No dot means no table has been added yet, so this alias opens the select list and the
        // FROM keyword.
        if( l_firstPrefix == null )
        {
        	p_from.append(l_xfp+".FILE_ID, "+l_xfp+".VERSION_NUMBER FROM ");
        }
        else
            p_from.append(", ");

        p_from.append("XYF_FILE_PROPERTIES ");
        p_from.append(l_xfp);

        boolean l_noWhere = (p_where.length() == 0);
        p_where.append(l_xfp);
        // The trailing AND needs the value comparison below to complete it, so both must always be
        // appended together.
        p_where.append(".PROPERTY_DEFINITION_ID = ? AND ");

        StringBuffer l_prefix = new StringBuffer();
        StringBuffer l_suffix = new StringBuffer(" ");
        if(p_isNot) l_prefix.append("NOT ");

        // The property definition bind is added before the value bind, matching the order of the
        // two placeholders.
        p_whereBinds.addElement(new Integer(p_propDef));

        // Columns 0 and 3 get case folding on both sides. For LIKE (operator 5), column 1 is cast
        // to VARCHAR and column 2 is formatted as text so a string pattern can match. With no
        // wrapping, the suffix is just a space.
        if( !p_isCaseSensitive && (p_column == 0 || p_column == 3) ){
            // Add UPPER around the dead prop value column and a binding parameter. We need operator parenthesis too.
            l_prefix.append(" UPPER( ");
            l_suffix.append(") ");
        }
        else
           if(p_column == 1 && p_operator == 5)
           {
               l_prefix.append(" CAST( ");
               l_suffix.append(" AS VARCHAR(100)) ");

           }
           else
              if(p_column == 2 && p_operator == 5)
              {
                  l_prefix.append(" TO_CHAR( ");
                  l_suffix.append(", 'YYYY-MM-DD HH24:MI:SS') ");
              }

        p_where.append( getWhereColumnName( l_xfp, p_column, l_prefix.toString(), l_suffix.toString() ) );

        p_where.append(" ");

        p_where.append(operatorLookup(p_operator));
        if( !p_isCaseSensitive && (p_column == 0 || p_column == 3) ){
            // The bound value is folded with UPPER as well, so a case-insensitive test compares
            // upper case to upper case.
            p_where.append(" UPPER( ?||'' ");
        }
        else  p_where.append(" ? ");

        if( !p_isCaseSensitive && (p_column == 0 || p_column == 3) ){
             p_where.append(") ");
        }
        // each LIKE gets its own ESCAPE clause, its value being escaped
        if(p_operator == 5) p_where.append(" ESCAPE '\\' ");

        // A FILE_PROPERTIES row counts if its version equals the first table's version, or if the
        // first table's version is -1.
        if( l_firstPrefix != null )
        {
            p_where.append( " AND " );
            p_where.append( l_firstPrefix + ".FILE_ID = " + l_xfp + ".FILE_ID AND (" );
            p_where.append( l_firstPrefix + ".VERSION_NUMBER = " + l_xfp + ".VERSION_NUMBER OR " );
            p_where.append( l_firstPrefix + ".VERSION_NUMBER = -1)" );
        }

		// The value bind's type follows the branch: an escaped trimmed pattern for LIKE, an
		// untrimmed one-element String array for columns 0 and 3, a Long for column 1, and
		// otherwise a timestamp parsed from ISO 8601.
		if(p_operator == 5)
		{
		     p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));

		}
		else if ( p_column == 0 || p_column == 3)
		{
			p_whereBinds.addElement(new String[] {p_value});
		}
		else if(p_column == 1)
		{
			try{
				// For example, "42 " binds 42L. "abc" raises ParseException with offset 0.
				p_whereBinds.addElement(Long.valueOf(p_value.trim()));
			}catch (NumberFormatException l_nfe){
				throw new ParseException("InlineViewDaslSql:101", 0);
			}
		}
		else p_whereBinds.addElement( WebdavUtil.convertISO8601ToTimeStamp( p_value.trim() ) );

        // The trailing space separates this condition from whatever the caller appends next.
        p_where.append(" ");
    }

    /*
    * Build sql for "deadpropetyisdefined" in wehere-statement
    * @p_from from clause
    * @p_where where clause
    * @p_whereBinds bindings for whereclause
    * @p_propDefID definition id
    * @p_sqlCounter unique identifier for inline table index
    */
    public void deadPropertyIsDefinedSql(StringBuffer p_from,  StringBuffer p_where,
                                             Vector p_whereBinds,  int p_propDefID,  int p_sqlCounter)  throws ParseException
    {

    	// Same alias and first-table logic as the value comparison above, but it only tests that a
    	// row for the definition exists. It leaves no trailing AND or space.
    	String l_xfp = "XFP"+p_sqlCounter;
    	String l_firstPrefix = null;

    	for( int i = 0; i < 10 && i < p_from.length(); ++i )
            if( p_from.charAt(i) == '.' )
                l_firstPrefix = p_from.substring(0, i);

        if( l_firstPrefix == null )
        {
        	p_from.append(l_xfp+".FILE_ID, "+l_xfp+".VERSION_NUMBER FROM ");
        }
        else
            p_from.append(", ");

        p_from.append("XYF_FILE_PROPERTIES ");
        p_from.append(l_xfp);
        p_where.append(l_xfp);
        p_where.append(".PROPERTY_DEFINITION_ID = ? ");
        p_whereBinds.addElement(new Integer(p_propDefID));

        if( l_firstPrefix != null )
        {
            p_where.append( " AND " );
            p_where.append( l_firstPrefix + ".FILE_ID = " + l_xfp + ".FILE_ID AND (" );
            p_where.append( l_firstPrefix + ".VERSION_NUMBER = " + l_xfp + ".VERSION_NUMBER OR " );
            p_where.append( l_firstPrefix + ".VERSION_NUMBER = -1)" );
        }

    }

    /**
     * Evaluated once at class initialisation; the result of addClass is kept in this field.
     */
    private static final String RCSVersion =
        ClassVersionCache.addClass( "$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/sql/db2/InlineViewDaslSql.java,v 42.8 2005/02/05 16:59:14 devuser1 Exp $" );

    }
