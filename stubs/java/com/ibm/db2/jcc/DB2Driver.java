/*
 * Stand-in for IBM's DB2 JDBC driver, as no DB2 server runs here.
 * It takes jdbc:db2://<host>:<port>/<dbname> and hands the connection on
 * to an H2 file database <dbname> in DB2 mode under the system temp directory,
 * adding the catalog view syscat.tables that the program reads.
 */
package com.ibm.db2.jcc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DB2Driver extends org.h2.Driver {
	
	static
	{
		try{
			DriverManager.registerDriver(new DB2Driver());
		}catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}
	
	public boolean acceptsURL(String url)
	{
		return (null != url && url.startsWith("jdbc:db2://"));
	}
	
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		// Host and port are ignored, unlike IBM's driver, which connects there.
		String dbName = url.substring(url.lastIndexOf("/") + 1);
		Connection conn = super.connect("jdbc:h2:file:" + System.getProperty("java.io.tmpdir") + File.separator + dbName + ";MODE=DB2", info);
		Statement stmt = conn.createStatement();
		stmt.execute("CREATE SCHEMA IF NOT EXISTS syscat");
		stmt.execute("CREATE VIEW IF NOT EXISTS syscat.tables(tabname) AS SELECT table_name FROM information_schema.tables");
		stmt.close();
		return conn;
	}
}
