/*
 * Builds the DB2 pieces of a DASL search query by appending to caller-owned FROM, WHERE and ORDER
 * BY buffers and pushing each bind value onto p_whereBinds in the same order as the ? markers
 * written. Each method covers one kind of property: live string, principal, integer, date, etag,
 * version, dead and indexed dead properties. Operator code 5 is the LIKE case: it gets an ESCAPE
 * clause and its value goes through JDBCUtil.escapeDavLikeString. Joined tables carry a
 * p_sqlCounter suffix so that several property tests in one query get distinct aliases.
 */
package com.bridelin.fileSystem.properties.sql.db2;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.fileSystem.properties.PropertyID;
import com.bridelin.util.WebdavUtil;
import com.bridelin.webdav.api.BadRequestException;

import java.text.ParseException;
import java.util.Vector;

///////////////////////////////////////////////////////////////////////////////////////////////////
// class: DaslSql
//
//		This is the DB2 implementation of methods to run DASL queries.
///////////////////////////////////////////////////////////////////////////////////////////////////
public class DaslSql extends com.bridelin.fileSystem.properties.sql.DaslSql{

	/**
	 * Writes "[NOT] (col op ?||'' [file type test])" for a live string property. For example, with
	 * case-insensitive matching and p_isDefined 1 it gives "(UPPER(col) op UPPER(?||'') AND
	 * XF.FILE_TYPE_CODE = 'F')". NOT comes before the opening parenthesis, so it negates the file
	 * type test as well.
	 */
	public void webdavPropertyStringWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds,  String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot)  throws ParseException, InternalException, BadRequestException{

		if (p_isNot){
			p_where.append(" NOT ");
		}

		if (!p_isCaseSensitive){

			//upper, like, upper, ?
			p_where.append("(UPPER(");
			p_where.append(DaslSql.columnLookupByPropertyID(p_propID));
			p_where.append(") ");
			p_where.append(operatorLookup(p_operator));
			// Concatenating the marker with a string literal makes it a character expression, so
			// UPPER and the comparison operator get a typed operand instead of a bare ?.
			p_where.append(" UPPER(?||'') ");
		} else{

			//  like, ?
			p_where.append("(");
			p_where.append(DaslSql.columnLookupByPropertyID(p_propID));
			p_where.append(" ");
			p_where.append(operatorLookup(p_operator));
			p_where.append(" ?||'' ");
		}
		// The ESCAPE clause must come before the closing parenthesis written below, and it matches
		// the backslash escaping applied to the bound value further down.
		if (p_operator == 5){
				p_where.append(" ESCAPE '\\' ");
		}
		// A p_isDefined of 1 limits the match to FILE_TYPE_CODE 'F' and 2 limits it to 'D'. Any
		// other value adds no test. Each branch also closes the parenthesis opened above.
		if (p_isDefined == 1) {
			p_where.append("AND XF.FILE_TYPE_CODE = 'F') ");
		} else if (p_isDefined == 2){
			p_where.append("AND XF.FILE_TYPE_CODE = 'D') ");
		} else{
			p_where.append(") ");
		}
		// The value is trimmed before binding, so a null p_value throws NullPointerException here.
		if (p_operator == 5){
			p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
		}else{
			p_whereBinds.addElement(p_value.trim());
		}
	}

	/**
	 * Produces the same fragment and the same bind as webdavPropertyStringWhereSql, step for step.
	 */
	public void webdavPropertyUtfStringWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds,  String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot)  throws ParseException, InternalException, BadRequestException{

		if (p_isNot){
			p_where.append(" NOT ");
		}
		if (!p_isCaseSensitive){

				//upper, like, upper, ?
			p_where.append("(UPPER(");
			p_where.append(DaslSql.columnLookupByPropertyID(p_propID));
			p_where.append(") ");
			p_where.append(operatorLookup(p_operator));
			p_where.append(" UPPER(?||'') ");
		} else{

			//  like, ?
			p_where.append("(");
			p_where.append(DaslSql.columnLookupByPropertyID(p_propID));
			p_where.append(" ");
			p_where.append(operatorLookup(p_operator));
			p_where.append(" ?||'' ");
		}
		if (p_operator == 5){
				p_where.append(" ESCAPE '\\' ");
			}
			if (p_isDefined == 1) {
				p_where.append("AND XF.FILE_TYPE_CODE = 'F') ");
			} else if (p_isDefined == 2){
				p_where.append("AND XF.FILE_TYPE_CODE = 'D') ");
			} else{
				p_where.append(") ");
			}
		if (p_operator == 5){
			p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
		}else{
			p_whereBinds.addElement(p_value.trim());
		}
	}

	/**
	 * Orders by principal name. It joins XYF_PRINCIPAL_LOOKUPS as XPL<counter> on
	 * INTERNAL_PRINCIPAL_ID and sorts by its PRINCIPAL_ID. With counter 3 and case-insensitive
	 * sorting, ORDER BY gets " UPPER( XPL3.PRINCIPAL_ID) ". No binds are added.
	 */
	public void webdavPropertyPrincipalStringOrderBySql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, boolean p_isCaseSensitive, PropertyID p_propID, int p_sqlCounter) throws ParseException, InternalException, BadRequestException{

		//do join
		p_from.append(", XYF_PRINCIPAL_LOOKUPS XPL");
		p_from.append(p_sqlCounter);
		// The join condition starts with AND, so the WHERE buffer must already hold a condition
		// when this runs.
		p_where.append(" AND ");
		p_where.append(DaslSql.columnLookupByPropertyID(p_propID));
		p_where.append(" = XPL");
		p_where.append(p_sqlCounter);
		p_where.append(".INTERNAL_PRINCIPAL_ID ");

		//do orderBy
		if (!p_isCaseSensitive){
			p_orderBy.append(" UPPER(");
		}
		p_orderBy.append(" XPL");
		p_orderBy.append(p_sqlCounter);
		p_orderBy.append(".PRINCIPAL_ID");

		if (!p_isCaseSensitive){
			p_orderBy.append(") ");
		}
	}


	/**
	 * Joins XPL<counter> inside the parenthesis and compares UPPER(PRINCIPAL_ID) with the bound
	 * value. That value is upper-cased too, so the comparison ignores case whatever
	 * p_isCaseSensitive says.
	 */
	public void webdavPropertyPrincipalStringWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds,  String p_value, int p_operator, boolean p_isCaseSensitive, int p_isDefined, PropertyID p_propID, boolean p_isNot, int p_sqlCounter)  throws ParseException, InternalException, BadRequestException{

		p_from.append(", XYF_PRINCIPAL_LOOKUPS XPL");
		p_from.append(p_sqlCounter);

		if (p_isNot){
			p_where.append(" NOT ");
		}

		p_where.append("(");
		p_where.append(DaslSql.columnLookupByPropertyID(p_propID));
		p_where.append(" = XPL");
		p_where.append(p_sqlCounter);
		p_where.append(".INTERNAL_PRINCIPAL_ID AND ");

			p_where.append("UPPER(XPL");
			p_where.append(p_sqlCounter);
			p_where.append(".PRINCIPAL_ID) ");
			p_where.append(operatorLookup(p_operator));
			p_where.append(" ?||'' ");
			if (p_operator == 5){
				p_where.append(" ESCAPE '\\' ");
			}

			if (p_isDefined == 1) {
					p_where.append("AND XF.FILE_TYPE_CODE = 'F') ");
			} else if (p_isDefined == 2){
					p_where.append("AND XF.FILE_TYPE_CODE = 'D') ");
			} else{
					p_where.append(") ");
			}

		// The bind is a one-element String array rather than a String. For LIKE it is escaped
		// first and then upper-cased; for example " ann " with operator 4 becomes {"ANN"}.
		if (p_operator == 5){
			String l_principals[] =  {JDBCUtil.escapeDavLikeString(p_value.trim()).toUpperCase()};
			p_whereBinds.addElement(l_principals);
		} else {
			String l_principals[] =  {p_value.trim().toUpperCase()};
			p_whereBinds.addElement(l_principals);
		}

	}

	/**
	 * For an integer property, "?+0" gives the marker a numeric type. For a value other than LIKE,
	 * " 42 " is trimmed and bound as Long 42, while "4x" turns the NumberFormatException into a
	 * ParseException at offset 0.
	 */
	public void webdavPropertyIntWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, PropertyID p_propID, int p_isDefined, boolean p_isCaseSensitive, boolean p_isNot) throws ParseException, InternalException, BadRequestException{

		if (p_isNot){
			p_where.append(" NOT ");
		}
		p_where.append("(");
		p_where.append(DaslSql.columnLookupByPropertyID(p_propID));
		p_where.append(" ");
		p_where.append(operatorLookup(p_operator));
		p_where.append(" ?+0 ");
			if (p_isDefined == 1) {
				p_where.append("AND XF.FILE_TYPE_CODE = 'F') ");
			} else if (p_isDefined == 2){
				p_where.append("AND XF.FILE_TYPE_CODE = 'D') ");
			} else{
				p_where.append(") ");
			}
		if (p_operator == 5){
			p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
		}else{
			try{
				p_whereBinds.addElement(new Long(p_value.trim()));
			}catch (NumberFormatException l_nfe){
				throw new ParseException("DaslSql:160", 0);
			}
		}
	}

	/**
	 * For LIKE, the column is formatted with TO_CHAR as 'YYYY-MM-DD HH24:MI:SS' and matched as
	 * text. Any other operator binds the value converted by WebdavUtil.convertISO8601ToTimeStamp.
	 * No parentheses wrap this fragment.
	 */
	public void webdavPropertyDateWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, PropertyID p_propID, boolean p_isCaseSensitive, boolean p_isNot
) throws ParseException, InternalException, BadRequestException{
	 if (p_isNot){
			p_where.append(" NOT ");
  	}
		if (p_operator == 5){
			p_where.append("TO_CHAR(");
			p_where.append(DaslSql.columnLookupByPropertyID(p_propID));
			p_where.append(", 'YYYY-MM-DD HH24:MI:SS') LIKE ? ");
			p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
		}else {
			p_where.append(DaslSql.columnLookupByPropertyID(p_propID));
			p_where.append(" ");
			p_where.append(operatorLookup(p_operator));
			p_where.append(" ? ");
			try{
				p_whereBinds.addElement(WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()));
			}catch (NumberFormatException l_nfe){
				throw new ParseException("DaslSql:187", 0);
			}
		}
	}

	//etag just gets ordered by the etag
	public void eTagOrderBySql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds) throws ParseException{

		// Joins file versions as XFV33, limited to the row whose VERSION equals XF.LATEST_VERSION,
		// and sorts by that row's FILE_VERSION_ID. The WHERE text starts with AND, so a prior
		// condition is required.
		p_from.append(", XYF_FILE_VERSIONS XFV33 ");
		p_where.append("AND XF.FILE_ID = XFV33.FILE_ID AND XF.LATEST_VERSION = XFV33.VERSION ");
    p_orderBy.append(" XFV33.FILE_VERSION_ID ");
	}

	public void eTagWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws ParseException, BadRequestException{

		// Joins file versions as XFV22 on FILE_ID only, so the test is not limited to the latest
		// version. NOT wraps both the join condition and the comparison.
		p_from.append(", XYF_FILE_VERSIONS XFV22 ");

		if (p_isNot){
			p_where.append(" NOT ");
  	}
		p_where.append("(XF.FILE_ID = XFV22.FILE_ID AND XFV22.FILE_VERSION_ID ");
		p_where.append(operatorLookup(p_operator));
		p_where.append(" ?+0) ");

		if (p_operator == 5){
			p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
		}else{
			p_whereBinds.addElement(p_value.trim());
		}
	}

	/**
	 * Has the same shape as eTagWhereSql but compares XFV44.VERSION. The bind is the trimmed
	 * string, or its escaped form for LIKE.
	 */
	public void versionWhereSql(StringBuffer p_from, StringBuffer p_where, StringBuffer p_orderBy, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, boolean p_isNot) throws ParseException, BadRequestException{

		p_from.append(", XYF_FILE_VERSIONS XFV44 ");
		if (p_isNot){
			p_where.append(" NOT ");
  	}
		p_where.append("(XF.FILE_ID = XFV44.FILE_ID AND XFV44.VERSION ");
		p_where.append(operatorLookup(p_operator));
		p_where.append(" ?+0) ");

		if (p_operator == 5){
			p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));
		}else{
			p_whereBinds.addElement(p_value.trim());
		}
	}

	/**
	 * Tests that a dead property is defined by joining XYF_FILE_PROPERTIES as XFP<counter>, for
	 * example XFP2 when the counter is 2. A row matches if it has the bound definition id and the
	 * same file, and its VERSION_NUMBER is -1 or the latest version. The Integer bind is added
	 * right after its marker, keeping the order.
	 */
	public void deadPropertyIsDefinedSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, int p_propDefID, int p_sqlCounter) throws ParseException{

		String l_xfp = new StringBuffer().append("XFP").append(p_sqlCounter).toString();
		p_from.append(", XYF_FILE_PROPERTIES ");
		p_from.append(l_xfp);
		p_from.append(" ");

		p_where.append("(");
		p_where.append(l_xfp);
		p_where.append(".PROPERTY_DEFINITION_ID = ? ");
		p_whereBinds.addElement(new Integer(p_propDefID));
		p_where.append("AND ");
		p_where.append(l_xfp);
		p_where.append(".FILE_ID = XF.FILE_ID AND (");
		p_where.append(l_xfp);
		p_where.append(".VERSION_NUMBER = -1 OR ");
		p_where.append(l_xfp);
		p_where.append(".VERSION_NUMBER = XF.LATEST_VERSION ) ) ");
	}


	//=========to do sorting on dead property=========================
	public void deadPropertyOrderBySql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, StringBuffer p_orderBy, boolean p_isCaseSensitive, int p_propDefID, int p_sqlCounter, int p_column) throws ParseException{

	// Sorts by a dead property. It joins XFP<counter>, keeps only rows with VALUE_POSITION 1, and
	// orders by the alias followed directly by getColumnName(p_column). UPPER wraps that column
	// when sorting ignores case. The WHERE text starts with AND.
	String l_xfp = new StringBuffer().append("XFP").append(p_sqlCounter).toString();
		p_from.append(", XYF_FILE_PROPERTIES ");
		p_from.append(l_xfp);
		p_from.append(" ");

		p_where.append("AND (");
		p_where.append(l_xfp);
		p_where.append(".PROPERTY_DEFINITION_ID = ? AND ");
		p_whereBinds.addElement(new Integer(p_propDefID));
		p_where.append(l_xfp);
		p_where.append(".VALUE_POSITION = 1 AND ");
		p_where.append(l_xfp);
		p_where.append(".FILE_ID = XF.FILE_ID AND (");
		p_where.append(l_xfp);
		p_where.append(".VERSION_NUMBER = -1 OR ");
		p_where.append(l_xfp);
		p_where.append(".VERSION_NUMBER = XF.LATEST_VERSION ) ) ");

		if (!p_isCaseSensitive){
			p_orderBy.append(" UPPER(");
		}
		p_orderBy.append(l_xfp);
		p_orderBy.append(getColumnName(p_column));

		if (!p_isCaseSensitive){
			p_orderBy.append(") ");
		}

	}

	/**
	 * Matches a dead property through an EXISTS subquery, so FROM is left unchanged. By binding,
	 * column 0 or 3 holds strings, 1 holds Long values and 2 holds timestamps. The subquery is
	 * tied to the outer row through FILE_ID and the -1 or latest version test at the end.
	 */
	public void deadPropertyWhereSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, int p_propDef, int p_sqlCounter, int p_column, boolean p_isNot) throws ParseException, BadRequestException{

		//look up column
		String l_xfp = new StringBuffer().append("XFP").append(p_sqlCounter).toString();

    p_where.append("EXISTS (");
    p_where.append("SELECT 1 FROM XYF_FILE_PROPERTIES ");
    p_where.append(l_xfp);
    p_where.append(" WHERE ");

     p_where.append(l_xfp);
		p_where.append(".PROPERTY_DEFINITION_ID = ? AND ");
		p_whereBinds.addElement(new Integer(p_propDef));

		StringBuffer l_prefix = new StringBuffer();
		StringBuffer l_suffix = new StringBuffer(" ");
		// NOT goes into the prefix that getWhereColumnName puts before the column, so it sits
		// inside EXISTS and negates the comparison, not the existence of a row.
		if (p_isNot){
			l_prefix.append("NOT ");
		}
		// String columns are upper-cased when matching ignores case. Under LIKE, number columns
		// are cast to VARCHAR(100) and date columns are formatted with TO_CHAR, so they can be
		// matched as text.
		if (!p_isCaseSensitive && ( (p_column == 0) || (p_column == 3) ) ){
			l_prefix.append(" UPPER( ");
			l_suffix.append(") ");
		}else if ( (p_column == 1) && (p_operator == 5) ) {
			l_prefix.append(" CAST( ");
			l_suffix.append(" AS VARCHAR(100)) ");
    } else if ((p_column == 2) && (p_operator == 5)) {
			l_prefix.append(" TO_CHAR( ");
			l_suffix.append(", 'YYYY-MM-DD HH24:MI:SS') ");
    }
		p_where.append(getWhereColumnName(l_xfp, p_column, l_prefix.toString(), l_suffix.toString()));
		p_where.append(operatorLookup(p_operator));
		// The "UPPER( " opened here is closed only after the bind is chosen, further down, so the
		// order of these appends matters.
		if (!p_isCaseSensitive && ( (p_column == 0) || (p_column == 3)) ){

			//upper, like, upper, ?
			p_where.append(" UPPER( ?||'' ");
		} else{
			//  like, ?
			p_where.append(" ? ");
		}
		// Under LIKE the escaped text is bound whatever the column. String columns bind an
		// untrimmed one-element array, and number columns bind a Long, with parse failures turned
		// into ParseException.
		if (p_operator == 5){
    	p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));

		}else if ( (p_column == 0) || (p_column == 3) ){

			String principals[] = {p_value};
			p_whereBinds.addElement(principals);

		}else if (p_column == 1){
			try{
				p_whereBinds.addElement(Long.valueOf(p_value.trim()));
			}catch (NumberFormatException l_nfe){
				throw new ParseException("DaslSql:359", 0);
			}
		} else{
			p_whereBinds.addElement(WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()));
		}

		if (!p_isCaseSensitive && ( (p_column == 0) || (p_column == 3)) ){
			p_where.append(") ");
		}
    p_where.append(" ");
    if (p_operator == 5){
			p_where.append(" ESCAPE '\\' ");
    }

		//add the usual suspects
		p_where.append(" AND " );
		p_where.append(l_xfp);
		p_where.append(".FILE_ID = XF.FILE_ID AND ");
		p_where.append("( ");
		p_where.append(l_xfp);
		p_where.append(".VERSION_NUMBER = -1 OR ");
		p_where.append(l_xfp);
		p_where.append(".VERSION_NUMBER = XF.LATEST_VERSION) ) ");
	}


  /**
   * Like deadPropertyWhereSql but for indexed values, keyed on p_datatype: 9 holds strings, 3
   * holds Long values and 5 holds timestamps. It adds nothing to FROM, so whatever the
   * XFIP-prefixed column name refers to must already be in the query. NOT is not followed by
   * parentheses here.
   */
  public void deadIndexedPropertyWhereSql(StringBuffer p_from, StringBuffer p_where, Vector p_whereBinds, String p_value, int p_operator, boolean p_isCaseSensitive, int p_datatype, int p_columnNumber, boolean p_isNot) throws ParseException, BadRequestException{

    if (p_isNot){
			p_where.append(" NOT ");
  	}

    // The wrapper opened here must match the one closed after the column name: UPPER for strings
    // that ignore case, and CAST or TO_CHAR for numbers or dates under LIKE.
    if(!p_isCaseSensitive && (p_datatype == 9) ){
      p_where.append(" UPPER( ");
    }else if (p_datatype == 3 && (p_operator == 5)){
      p_where.append(" CAST( ");
    } else if (p_datatype == 5 && p_operator == 5){
      p_where.append(" TO_CHAR( ");
    }

		p_where.append(" XFIP");
		p_where.append(getColumnName(p_datatype, p_columnNumber));

    if(!p_isCaseSensitive && (p_datatype == 9)){
      p_where.append(") ");
    }else if (p_datatype == 3 && (p_operator == 5)){
      p_where.append(" AS VARCHAR(100)) ");
    } else if (p_datatype == 5 && (p_operator == 5)){
      p_where.append(", 'YYYY-MM-DD HH24:MI:SS') ");
    }

    p_where.append(" ");
		p_where.append(operatorLookup(p_operator));

		if (!p_isCaseSensitive &&  (p_datatype == 9) ){

			//upper, like, upper, ?
			p_where.append(" UPPER( ?||'' ");
		}else{
			//  like, ?
			p_where.append(" ? ");
		}
		if (p_operator == 5){
    	p_whereBinds.addElement(JDBCUtil.escapeDavLikeString(p_value.trim()));

		}
		else if (p_datatype == 9){
			String principals[] = {p_value};
			p_whereBinds.addElement(principals);

		}else if (p_datatype == 3){
			try{
				p_whereBinds.addElement(Long.valueOf(p_value.trim()));
			}catch (NumberFormatException l_nfe){
				throw new ParseException("DaslSql:429", 0);
			}
		} else{
			p_whereBinds.addElement(WebdavUtil.convertISO8601ToTimeStamp(p_value.trim()));
		}

		if (!p_isCaseSensitive && (p_datatype == 9) ) {
			p_where.append(") ");
		}

    p_where.append(" ");
    if (p_operator == 5){
			p_where.append(" ESCAPE '\\' ");
    }
	}

  /**
   * Being static, this hides the base method rather than overriding it. Calls from this class
   * resolve here and only forward the operator code.
   */
  protected static String operatorLookup(int p_operator){
    return(com.bridelin.fileSystem.properties.sql.DaslSql.operatorLookup(p_operator));
  }

	/**
	 * Registers this class's header string with ClassVersionCache when the class is initialized.
	 */
	private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/fileSystem/properties/sql/db2/DaslSql.java,v 42.16 2004/09/24 04:45:17 kwiggen Exp $");
}
