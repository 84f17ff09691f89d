package com.bridelin.installer.databases.db2;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.application.InstallerException;
import com.bridelin.installer.databases.DatabaseConnectionInfo;

import java.util.Properties;

/**
 * Provides database connection information specific to DB2.
 */
public class DB2ConnectionInfo extends DatabaseConnectionInfo
{
  //
  // CONSTRUCTORS
  //

  /**
   * Creates a new object to store configuration information used to connect
   * to the application database.
   *
   * @param p_schemaType The schema type
   */
  public DB2ConnectionInfo(int p_schemaType) {
    // These defaults are set after super(), so they are the values in effect after construction
    // until setProperties is called.
    super(p_schemaType);
    setDatabasePort(DB2_DATABASE_PORT_DEFAULT);
    // The driver name is an instance field. Its initializer runs as soon as super() returns, so it
    // is already assigned here.
    setJDBCDriverName(DB2_JDBC_DRIVER_NAME_DEFAULT);
    setTableTablespace(TABLE_TABLESPACE_DEFAULT);
    setIndexTablespace(INDEX_TABLESPACE_DEFAULT);
  }

//
// PUBLIC METHODS
//

  public String getConstructedJDBCConnectionURL() {
    StringBuffer l_return = new StringBuffer("jdbc:db2://");
    l_return.append(getDatabaseMachine());
    l_return.append(":");
    l_return.append(getDatabasePort());
    l_return.append("/");
    l_return.append(getDatabaseName());

    return l_return.toString();
  }


  /**
   * Get the default tablespace for bridelin tables.
   * @return the default tablespace for bridelin tables
   */
  public String getTableTablespace() {
    return m_tableTablespace;
  }

  /**
   * Set the default tablespace for bridelin tables.
   * @param p_TableTablespace The default tablespace for bridelin tables
   */
  public void setTableTablespace(String p_TableTablespace) {
    m_tableTablespace = p_TableTablespace;
  }


  /**
   * returns the default tablespace for bridelin indexes
   * @return return The default tablespace for bridelin indexes
   */
  public String getIndexTablespace() {
    return m_indexTablespace;
  }

  /**
   * Set the default tablespace for bridelin indexes
   * @param p_indexTablespace The default tablespace for bridelin indexes
   */
  public void setIndexTablespace(String p_indexTablespace) {
    m_indexTablespace = p_indexTablespace;
  }

  /**
   * Reads the connection settings, including the tablespaces, from the given properties.
   *
   * @param p_props The properties to read values from
   * @exception InstallerException If any of the properties are invalid
   */
  public void setProperties(Properties p_props) throws InstallerException
  {
    // Base settings are read first. A missing tablespace key falls back to its default, so this
    // call never leaves either tablespace null.
    super.setProperties(p_props);
    setTableTablespace(p_props.getProperty(TABLE_TABLESPACE_PROP, TABLE_TABLESPACE_DEFAULT));
    setIndexTablespace(p_props.getProperty(INDEX_TABLESPACE_PROP, INDEX_TABLESPACE_DEFAULT));
  }

  /**
   * Returns the same values used to initialized this object
   *
   * @return The properties that were used to initialize this ConnectionInfo object
   */
  public Properties getProperties()
  {
    // The tablespaces are written under the same keys setProperties reads, so the result can be
    // passed back to setProperties.
    Properties l_props = super.getProperties();
    l_props.setProperty(TABLE_TABLESPACE_PROP, getTableTablespace());
    l_props.setProperty(INDEX_TABLESPACE_PROP, getIndexTablespace());
    return l_props;
  }

  //
  // PROTECTED CONSTANTS
  //
  protected static final String TABLE_TABLESPACE_PROP = "Bridelin.Installer.TableTablespace";
  /**
   * Used by the constructor and by setProperties when the key is absent.
   */
  protected static String TABLE_TABLESPACE_DEFAULT = "";

  protected static final String INDEX_TABLESPACE_PROP = "Bridelin.Installer.IndexTablespace";
  protected static String INDEX_TABLESPACE_DEFAULT = "";

  ///////////////////////////////////////////////////////////////////////////////////////
  //
  // Fields
  //
  ///////////////////////////////////////////////////////////////////////////////////////

  private String    m_tableTablespace = null;
  private String    m_indexTablespace = null;

   protected static final String DB2_DATABASE_PORT_DEFAULT = "50000";

  private String DB2_JDBC_DRIVER_NAME_DEFAULT = "com.ibm.db2.jcc.DB2Driver";

  private static final String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/installer/databases/db2/DB2ConnectionInfo.java,v 42.1 2004/08/03 00:21:52 devuser2 Exp $");
}
