package com.bridelin.installer.databases.db2;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbAbstract.BigIntColumn;
import com.bridelin.common.dbAbstract.BlobColumn;
import com.bridelin.common.dbAbstract.Column;
import com.bridelin.common.dbAbstract.DataColumn;
import com.bridelin.common.dbAbstract.DecimalColumn;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.IndexIncludeColumns;
import com.bridelin.common.dbAbstract.IntColumn;
import com.bridelin.common.dbAbstract.LongStringColumn;
import com.bridelin.common.dbAbstract.MediumStringColumn;
import com.bridelin.common.dbAbstract.PathColumn;
import com.bridelin.common.dbAbstract.RawColumn;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.common.dbAbstract.StringColumn;
import com.bridelin.common.dbAbstract.TimestampColumn;
import com.bridelin.installer.databases.TableHandler;

/**
 *  Provides the table and index creation statements for DB2.
 */
public class DB2TableHandler extends TableHandler
{
  /**
   * Creates a new table handler with the provided tablespaces.
   *
   * @param p_tableTablespace The tablespace to use for all tables.
   * @param p_indexTablespace The tablespace to use for all indices.
   */
  public DB2TableHandler(String p_tableTablespace,
                         String p_indexTablespace)
  {
    // Both names are inserted verbatim into the CREATE TABLE text, with no quoting or checks.
    m_tableTablespace = p_tableTablespace;
    m_indexTablespace = p_indexTablespace;
  }

  /**
   * Returns the statement to create the passed in index. Columns that aren't
   * part of the key can be included in the index.
   *
   * @param p_index  Index to create
   * @param p_table  SqlTable the index applies too
   * @return String with DB2 create index statement
   */
  public String getCreateIndexStatement(Index p_index, SqlTable p_table)
  {
    // Example: a unique index IX1 on T1 over "A, B" including "C" gives "CREATE UNIQUE INDEX IX1
    // ON T1 (A, B)  INCLUDE (C) ". Without include columns the text ends after "(A, B) ".
    StringBuffer l_statement = new StringBuffer();
    l_statement.append("CREATE");
    if (p_index.isUnique())
      l_statement.append(" UNIQUE");
    l_statement.append(" INDEX ");
    l_statement.append(p_index.getName());
    l_statement.append(" ON ");
    l_statement.append(p_table.getName());
    l_statement.append(" (");
    l_statement.append(p_index.getColumnList());
    l_statement.append(") ");

    IndexIncludeColumns l_iic = p_index.getIncludeColumns();
    if (l_iic != null) {
      l_statement.append(" INCLUDE (");
      l_statement.append(l_iic.getColumnList());
      l_statement.append(") ");
    }

    return l_statement.toString();
  }

  /**
   * Returns String with type for the column based on db2 type mapping.
   *
   * @param p_column Column to get type for
   * @return String with DB2 column type definition
   * @exception IllegalArgumentException On unknown column type
   */
  public String getColumnTypeString(Column p_column)
  {
    // The first matching branch wins, so a StringColumn never reaches the later checks. A null
    // column falls through to the else branch and fails on getName().
    if (p_column instanceof StringColumn)
    {
      StringColumn l_stringColumn = (StringColumn) p_column;
      int l_size = l_stringColumn.getSize();
      // Fixed widths override getSize(): 900 for PathColumn, 2000 for MediumStringColumn and 8000
      // for LongStringColumn. Any other string keeps its own size, so size 64 gives VARCHAR(64).
      if (l_stringColumn instanceof PathColumn)
      {
        l_size = 900;
      } else if (l_stringColumn instanceof MediumStringColumn) {
        l_size = 2000;
      } else if (l_stringColumn instanceof LongStringColumn) {
        l_size = 8000;
      }

      return "VARCHAR(" + l_size + ")";
    }
    else if (p_column instanceof IntColumn)
    {
      return "INT";
    }
    else if (p_column instanceof BigIntColumn)
    {
      return "BIGINT";
    }
    else if (p_column instanceof TimestampColumn)
    {
      return "TIMESTAMP";
    }
    else if (p_column instanceof RawColumn)
    {
      return "VARCHAR(" + ((RawColumn)p_column).getSize() + ") FOR BIT DATA";
    }
    else if (p_column instanceof DataColumn)
    {
      return "VARCHAR(32000) FOR BIT DATA";
    }
    else if (p_column instanceof BlobColumn)
    {
      // A BlobColumn is declared INT, so the column holds an integer value, not the blob bytes.
      return "INT";
    }
    else if (p_column instanceof DecimalColumn)
    {
      // 20 digits with 10 after the point, leaving at most 10 before it.
      return "NUMERIC(20,10)";
    }
    else
    {
      throw new IllegalArgumentException("Db2TableHandler:104, Unknown Column Type encountered "
                              + p_column.getName());
    }
  }

  /**
   * Returns the statement to create the passed in table with the given concatenated list of columns.
   *
   * @param p_table       Table to create
   * @param p_columnList  String with the table column list
   * @return String       String with a DB2 create table statement
   */
  protected String getCreateStatement(SqlTable p_table, String p_columnList)
  {
    // p_columnList is appended as given, so it must carry its own parentheses. Example: T1, "(A
    // INT)", TS_DATA and TS_IDX give "CREATE TABLE T1 (A INT) IN TS_DATA INDEX IN TS_IDX".
    StringBuffer l_statement = new StringBuffer();

    l_statement.append("CREATE TABLE ");
    l_statement.append(p_table.getName());
    l_statement.append(" ");
    l_statement.append(p_columnList);
    l_statement.append(" IN ");
    l_statement.append(m_tableTablespace);
    l_statement.append(" INDEX IN ");
    l_statement.append(m_indexTablespace);

    return l_statement.toString();
  }

  // tablespace in which to place all bridelin tables and indices
  private String m_tableTablespace;
  private String m_indexTablespace;

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/databases/db2/DB2TableHandler.java,v 42.4 2004/07/01 17:08:15 devuser1 Exp $");

}
