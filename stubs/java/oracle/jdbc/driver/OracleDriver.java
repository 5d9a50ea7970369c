/*
 * Stand-in for Oracle's JDBC driver, as no Oracle server runs here.
 * It takes jdbc:oracle:thin:@<host>:<port>:<dbname> and hands the connection on
 * to an H2 file database <dbname> in Oracle mode under the system temp directory,
 * adding the catalog view user_objects that the program reads.
 */
package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class OracleDriver extends org.h2.Driver {
	
	static
	{
		try{
			DriverManager.registerDriver(new OracleDriver());
		}catch(SQLException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}
	
	public boolean acceptsURL(String url)
	{
		return (null != url && url.startsWith("jdbc:oracle:thin:@"));
	}
	
	public Connection connect(String url, Properties info) throws SQLException
	{
		if (!acceptsURL(url))
			return null;
		// Host and port are ignored, unlike Oracle's driver, which connects there.
		String dbName = url.substring(url.lastIndexOf(":") + 1);
		Connection conn = super.connect("jdbc:h2:file:" + System.getProperty("java.io.tmpdir") + File.separator + dbName + ";MODE=Oracle", info);
		Statement stmt = conn.createStatement();
		stmt.execute("CREATE VIEW IF NOT EXISTS user_objects(object_name) AS SELECT table_name FROM information_schema.tables");
		stmt.close();
		return conn;
	}
}
