/*
 * Brings a database schema up to a release level the user chooses. For each change entry listed in
 * an XML file it runs an external load script, then records the run in a tracking table. main
 * gathers paths from system properties and answers from the console, and opens one JDBC connection
 * with autocommit off. It then makes sure the tracking table exists, caches the XML entries in two
 * hashtables keyed by release level, and loops in checkNApplyChanges until no higher level
 * remains. All steps share state through static fields, so getEnvNProcessInputs must run first and
 * cacheDBUpdateEntries must run before checkNApplyChanges. Whether a script passed is judged by
 * the size of the .err file it leaves in the temp directory.
 */
package com.lanvebex.CESDatabaseUpdate.cesdbserver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds only static members: getEnvNProcessInputs and cacheDBUpdateEntries fill the fields at the
 * end of the class, and clearNCloseObjects resets the paths, reader and connection.
 */
class CESDBUpdate {
	
	public static final String ORACLE_DB_VENDOR = "ORACLE";
	public static final String ORACLE_JDBC_DRIVER = "oracle.jdbc.driver.OracleDriver";
	/**
	 * The connection templates carry <host>, <port> and <dbname> placeholders, which
	 * getDBConnection replaces with the user's answers.
	 */
	public static final String ORACLE_CONN_STRING = "jdbc:oracle:thin:@<host>:<port>:<dbname>";
	public static final String IBMDB2_DB_VENDOR = "DB2";
	public static final String IBMDB2_JDBC_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	public static final String IBMDB2_CONN_STRING = "jdbc:db2://<host>:<port>/<dbname>";
	/**
	 * The one user name sent with every connection; only the password is asked for.
	 */
	public static final String DB_USER = "cisdba";
	public static final String WINDOWS_OS = "WINDOWS";
	public static final String UNIX_OS = "UNIX";
	/**
	 * PASSED and FAILED are the values logReleaseEntry writes into script_exec_status.
	 */
	public static final String SCRIPT_EXEC_PASSED = "PASSED";
	public static final String SCRIPT_EXEC_FAILED = "FAILED";
	public static final String SCRIPT_EXEC_RUNNING = "RUNNING";
	
	/**
	 * Set to true only when the first program argument is -debug; it gates the extra diagnostic
	 * prints.
	 */
	public static boolean _debug = false;
	
	/**
	 * Picks the driver class and URL template by vendor, fills in the placeholders and connects.
	 * It returns null instead of throwing when the connect fails or the driver class is missing,
	 * and the caller must check for that null.
	 */
	public static Connection getDBConnection(String dbVendor, String host, String port, String database, String passwd)
	{
		String jdbcDriver = null;
		String jdbcConnectString = null;
		Connection conn = null;
		try 
		{
			if (dbVendor.equals(ORACLE_DB_VENDOR))
			{
				jdbcDriver = ORACLE_JDBC_DRIVER;
				jdbcConnectString = ORACLE_CONN_STRING;
			} else if (dbVendor.equals(IBMDB2_DB_VENDOR)) 
			{
				jdbcDriver = IBMDB2_JDBC_DRIVER;
				jdbcConnectString = IBMDB2_CONN_STRING;
			}
			// Register the driver with DriverManager
			Class.forName(jdbcDriver);
			// For example, host dbsrv, port 1521 and database CES turn the first template into
			// jdbc:oracle:thin:@dbsrv:1521:CES. replaceAll reads its first argument as a regular
			// expression.
			jdbcConnectString = jdbcConnectString.replaceAll("<host>",host).replaceAll("<port>", port).replaceAll("<dbname>", database);
			if (_debug)
		        System.out.println("Database connect string: " + jdbcConnectString);
			
			// Make a database connection
			conn = DriverManager.getConnection(jdbcConnectString,DB_USER,passwd);
			// With autocommit off, writes become durable only at the explicit commit calls in
			// createRelTable, logReleaseEntry and clearNCloseObjects.
			conn.setAutoCommit(false);
			System.out.println("CES Database Connection successful.");
		}catch (SQLException sql)
		{
			// The SQL error text is printed only in debug mode; otherwise the caller just sees
			// null.
			if (_debug)
				System.out.println("getDBConnection::SQLException: " + sql.getMessage());
		} catch (ClassNotFoundException cnfe) {
			System.out.println("JDBC Driver class not found!\n");
		}
		return conn;
	}
	
	public static void main(String[] args) 
	{
		try{
			// Only the first argument is checked, and the check ignores case.
			if (args.length > 0 && args[0].equalsIgnoreCase("-debug"))
			{
				_debug = true;
			}
			getEnvNProcessInputs();
			// The table is created only when the catalog count is not exactly one.
			if (!(checkRelTableExists()))
			{
				createRelTable();
			}
			// Cache the DB Update entries by parsing the CESDBUpdate.xml 
			if (cacheDBUpdateEntries())
				checkNApplyChanges();
			// This runs even when caching found nothing. An exception from any earlier step skips
			// it and lands in the catch below.
			clearNCloseObjects();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to get the context info from the Java System variables.
	 * Any inputs from user are obtained here.
	 * @throws Exception
	 */
	public static void getEnvNProcessInputs() throws Exception
	{
		String dbHost = null;
		String dbPort = null;
		String dbName = null;
		String dbPassword = null;
		
		// These values feed prepareExecCmdArray, cacheDBUpdateEntries and the file paths built in
		// checkNApplyChanges.
		_osName = System.getProperty("os.name");
		_fileSep = System.getProperty("file.separator");
		_pathSep = System.getProperty("path.separator");
		
		// Get the CATInstallPath from the Java System variables
		_cesCATInstallPath = System.getProperty("CES_CAT_INSTALL_PATH");
		_cesCATTempPath = System.getProperty("CES_CAT_TEMP_PATH");
		
		// path.separator is ';' on Windows and ':' elsewhere, so a value holding it names more
		// than one directory. The program then exits with status 0. A null install path passes
		// this check.
		if (((null != _cesCATInstallPath) && (-1 != _cesCATInstallPath.indexOf(_pathSep))))
		{
			System.out.println("Invalid CATInstallPath as it contains multiple directories in the PATH.\n");
			System.exit(0);
		}
		
		System.out.println("\nCATInstallPath: " + _cesCATInstallPath);
		
		if (_debug)
		{
			System.out.println("getEnvNProcessInputs::CATTempPath: " + _cesCATTempPath);
		}

		// Keeps prompting until the answer names an existing file or directory. An IOException
		// from reading is ignored and the prompt repeats.
		boolean foundCATTempPath = false;
		while (foundCATTempPath == false)
		{
			try{
			  if (null == _cesCATTempPath || !(new File(_cesCATTempPath).exists()))
			  {
				  System.out.println("\nInvalid CATTempPath."); 
				  _cesCATTempPath = getInputValue("Enter valid Output directory: ");
			  }else
			  {
				  foundCATTempPath = true;
			  }
			}catch(IOException ioe)
			{
				
			}
		}
		
		//Get the Operating system from the Java System variables
		System.out.println("\nOperating System: " + _osName);
		// Any os.name not starting with "Windows" counts as UNIX, which selects the .sh load
		// script in prepareExecCmdArray.
		if ((_osName.startsWith("Windows")))
			_osName = WINDOWS_OS;
		else
			_osName = UNIX_OS;
		
		// User inputs to be obtained for
		// Database Vendor
		// Database Host
		// Database Port
		// Database Password
		// Dataservice name to use in load command
		// Location where App Server installed
		System.out.println("\nNOTE: ");
		System.out.println("CES Database Update is irreversible operation.");
		System.out.println("Take backup of your CES database before proceeding with update.\n");

		do
		{
			_dbVendor = getInputValue("Enter valid Database Vendor [ORACLE/DB2]: ");
			// Upper-casing lets "oracle" or "db2" pass the loop test, which accepts only the two
			// vendor constants.
			_dbVendor = _dbVendor.toUpperCase();
		} while (((!(_dbVendor.equals(ORACLE_DB_VENDOR))) && (!(_dbVendor.equals(IBMDB2_DB_VENDOR)))));
		
		
		do
		{
			dbName = getInputValue("\nEnter valid Database Name: ");
			// A null or empty answer is rejected and the prompt repeats. The host, port and
			// password loops below use the same check.
			if (null == dbName || 0 == dbName.length())
				System.out.println("Database Name cannot be null."); 
			else
				break;
		}while(true);
		
		do
		{
			dbHost = getInputValue("\nEnter valid Database Host: ");
			
			if (null == dbHost || 0 == dbHost.length())
				System.out.println("Database Host cannot be null.");
			else
				break;
		}while(true);
		
		do
		{
			dbPort = getInputValue("\nEnter valid Database Port: ");
			if (null == dbPort || 0 == dbPort.length())
				System.out.println("Database Port cannot be null.");
			else
				break;
		}while(true);
		
		PasswordField pf = new PasswordField();
		do
		{
			dbPassword = pf.readPassword("\nEnter password for 'cisdba' database user: ");
			if (null == dbPassword || 0 == dbPassword.length())
				System.out.println("Password cannot be null.");
			else
				break;
		}while(true);
		
		// The password is left out of the debug output.
		if (_debug)
		{
			System.out.println("getEnvNProcessInputs::DBVendor: " + _dbVendor);
			System.out.println("getEnvNProcessInputs::DBHost  : " + dbHost);
			System.out.println("getEnvNProcessInputs::DBPort  : " + dbPort);
			System.out.println("getEnvNProcessInputs::DBName  : " + dbName);
		}
		// Create the connection & make it available across the entire program
		_conn = getDBConnection(_dbVendor,dbHost,dbPort,dbName,dbPassword);
		
		// A failed connection ends the program with status 0. The cause is visible only when debug
		// is on, because getDBConnection prints SQL errors only then.
		if (null == _conn)
		{
			System.out.println("Database connection failed!.\n"); 
			System.exit(0);
		}
		// This value is not checked. It is passed to the load script after -ds.
		_dsDBLoad = getInputValue("\nEnter valid Database Service name (as configured in dbload.cfg file): ");
		
		// A directory is accepted only if it exists and has both java and lib subdirectories.
		boolean foundAppHome = false;
		while (foundAppHome == false)
		{
			_appServerHome = getInputValue("\nEnter valid Application Server Home directory: ");
			File asHome = new File(_appServerHome);
			File asHomeJava = new File(_appServerHome + _fileSep + "java");
			File asHomeLib = new File(_appServerHome + _fileSep + "lib");
			
			if (!(asHome.exists()))
				System.out.println("Invalid Application Server Home directory.\n");
			else
			{
				if (!((asHomeJava.exists()) && (asHomeLib.exists())))
				{
					System.out.println("Directories java, lib does not exist under Application Server Home directory.");
					System.out.println("Ensure that these exist under Application Server Home directory.\n"); 
				}else
					foundAppHome = true;
			}
		}
		
		// The connection is already open, so the local copies of the login values are no longer
		// needed.
		dbPort = null;
		dbHost = null;
		dbName = null;
		dbPassword = null;
		
		if (_debug)
		{
			System.out.println("getEnvNProcessInputs::Database Service name            : " + _dsDBLoad);
			System.out.println("getEnvNProcessInputs::Application Server Home directory: " + _appServerHome);
		}
		return;
	}
	
	/**
	 * Precondition: _dbVendor and _conn are set. Catalog names are matched in upper case. The
	 * method returns true only when the count is exactly 1.
	 */
	public static boolean checkRelTableExists() throws SQLException
	{
		String tbExistsSQL = null;
		Statement stmt = null;
		ResultSet rs = null;
		int tabCount = 0;
		
		// Construct the Table exists SQL based on the Database used
		if (_dbVendor.equals(ORACLE_DB_VENDOR))
			tbExistsSQL = "SELECT COUNT(object_name) FROM user_objects WHERE object_name = 'CES_RELEASE_INFO'";
		else if (_dbVendor.equals(IBMDB2_DB_VENDOR))
			tbExistsSQL = "SELECT COUNT(tabname) FROM syscat.tables WHERE tabname = 'CES_RELEASE_INFO'";
		
		stmt = _conn.createStatement();
		rs = stmt.executeQuery(tbExistsSQL);
		
		// The statement and result set are closed only when a row came back.
		if (null != rs)
		{
			if (rs.next())
			{
				tabCount = rs.getInt(1);
				rs.close();
				stmt.close();
			}
		}
		
		stmt = null;
		rs = null;
		if (_debug){
			System.out.println("checkRelTableExists::Release table exists SQL: " + tbExistsSQL);
			System.out.println("checkRelTableExists::tabCount (1=yes,0=no)   : " + tabCount);
		}
		
		if (1 == tabCount)
			return true;
		else
			return false;
	}
	
	/**
	 * Creates the tracking table with the same seven columns for both vendors, differing only in
	 * the VARCHAR type name. release_level is a string column, so the MAX in checkNApplyChanges
	 * compares strings.
	 */
	public static void createRelTable() throws SQLException
	{
		String tbCreationSQL = null;
		Statement stmt = null;
		int status = 0;
		
		// Construct the Table creation SQL based on the database used
		if (_dbVendor.equals(ORACLE_DB_VENDOR))
			tbCreationSQL = "CREATE TABLE ces_release_info (  " +
							 "major_release        VARCHAR2(10),  " +
							 "release_type         VARCHAR2(10),  " +
							 "release_level        VARCHAR2(10),  " +
							 "script_name          VARCHAR2(80),  " +
							 "script_exec_status   VARCHAR2(10),  " +
							 "script_last_executed TIMESTAMP,  " +
							 "comments             VARCHAR2(80)" +
							")";
		else if (_dbVendor.equals(IBMDB2_DB_VENDOR))
			tbCreationSQL = "CREATE TABLE ces_release_info (  " +
							 "major_release        VARCHAR(10),  " +
							 "release_type         VARCHAR(10),  " +
							 "release_level        VARCHAR(10),  " +
							 "script_name          VARCHAR(80),  " +
							 "script_exec_status   VARCHAR(10),  " +
							 "script_last_executed TIMESTAMP,  " +
							 "comments             VARCHAR(80)" +
							")";
		
		stmt = _conn.createStatement();
		status = stmt.executeUpdate(tbCreationSQL);
		if (_debug){
			System.out.println("createRelTable::Release table creation SQL: " + tbCreationSQL);
			System.out.println("createRelTable::Creation Execution status : " + status);
		}
		stmt.close();
		// The commit is needed because getDBConnection turned autocommit off.
		_conn.commit();
		stmt = null;
		tbCreationSQL = null;
	}
	
	/**
	 * Each pass of the endless loop re-reads the tracking table. If the table is empty, the pass
	 * seeds rows for keys 17.0 to 17.3 as PASSED without running scripts, and the next pass
	 * applies updates. If rows exist, the pass offers every cached level above the current
	 * maximum, runs the chosen ones and writes the log. The loop then repeats until no higher
	 * level remains. The break statements are the only normal exits.
	 */
	public static void checkNApplyChanges() throws Exception
	{
		Statement stmt = null; 
		int rows = 0;
		String presentRelVal = null;
		String presentRelName = null;
		String[] levelsToApply = null;
		String loadOption = null;
		File errFile = null;
		String errFileName = null;
		RandomAccessFile errRaf = null;
		StringBuffer outputBuf = null;
		
		String queryRows = "SELECT COUNT(*) FROM ces_release_info";
		// MAX is taken over the stored strings, and the result is then parsed as a float when it
		// is compared with the cached keys.
		String queryMaxRel = "SELECT MAX(release_level) FROM ces_release_info";
		while(true)
		{
			// Get the entries in CES_RELEASE_INFO Table
			stmt = _conn.createStatement();
			ResultSet rs = stmt.executeQuery(queryRows);
			if (null != rs)
			{
				if (rs.next())
				{
					rows = rs.getInt(1);
					rs.close();
				}
			}
			
			if (_debug)
				System.out.println("checkNApplyChanges::Entries in release table: " + rows);
			
			if (rows > 0)
			{
				// Get the Present CES Database Level
				ResultSet rs1 = stmt.executeQuery(queryMaxRel);
				if (null != rs1)
				{
					if (rs1.next())
					{
						presentRelVal = rs1.getString(1);
						// If the stored level has no matching RelName in the XML, this prints
						// "null".
						presentRelName = (String) _dbRelNames.get(presentRelVal);
						System.out.println("\nCurrent CES Database release level: " + presentRelName);
						rs1.close();
					}
				}
				
				//Enumeration to find the levels to apply
				Enumeration keysEnum = _dbUpdateEntries.keys();
				ArrayList dbLevels = new ArrayList();
				while(keysEnum.hasMoreElements())
				{
					String key = (String)keysEnum.nextElement();
					// The comparison is numeric. With present level "17.3" and keys "17.3", "18.0"
					// and "18.1", only "18.0" and "18.1" are kept. A key that is not a number
					// throws NumberFormatException, which propagates to main.
					if (Float.parseFloat(key) > Float.parseFloat(presentRelVal))
					{
						dbLevels.add(key);
					}
				}
				
				if (0 == dbLevels.size())
				{
					System.out.println("CES Database is updated to latest level.\n");
					break;
				}else
				{
					levelsToApply = new String[dbLevels.size()];
					for (int ii = 0; ii < dbLevels.size(); ii++)
					{
						levelsToApply[ii] = (String) dbLevels.get(ii);
					}
					dbLevels = null; 
				}
				
				// Sort the levels in Ascending order
				for(int ii=0; ii<levelsToApply.length; ii++)
					for(int jj=0; jj<levelsToApply.length-(ii+1); jj++)
					{
						if (Float.parseFloat(levelsToApply[jj]) > Float.parseFloat(levelsToApply[jj+1]))
						{
							String temp = levelsToApply[jj];
			                levelsToApply[jj] = levelsToApply[jj+1];
			                levelsToApply[jj+1] = temp;
						}
					}
				
				if (_debug)
					System.out.println("checkNApplyChanges::No. of levels that can be upgraded: " + levelsToApply.length);
				
				// Option to let the user choose.
				System.out.println("\nCES Database can be updated to following level(s):");
				// The menu numbers start at 0. Choosing a number applies every listed level up to
				// and including that one.
				for(int ii=0; ii < levelsToApply.length; ii++)
				{
					System.out.println(ii + ":" + _dbRelNames.get(levelsToApply[ii]));
				}
							
				boolean foundOpt = false;
				String relOption = null;
				int option = 0;
				while(!foundOpt)
				{
					// Get the user inputs
					relOption = getInputValue("\nChoose the level from above list: ");
					try
					{
						option = Integer.parseInt(relOption);
						// Only an integer from 0 to length−1 ends the loop. Non-numeric answers
						// are caught below, and the prompt repeats.
						if (option >= 0 && option < levelsToApply.length)
							foundOpt = true;
						else
							System.out.println("Invalid option.\n"); 
					}catch(NumberFormatException nfe)
					{
						System.out.println("Invalid number.\n");
						if (_debug) nfe.printStackTrace();
					}
				}
				
				rs = null;
				rs1 = null;
				keysEnum = null;
				relOption = null;
				errFile = null;
				errFileName = null;
				errRaf = null;
				foundOpt = false;
				// outputBuf is created once per call. It gathers the script output of every pass,
				// so each log write at the end holds all output from this run so far.
				if (null == outputBuf)
					outputBuf = new StringBuffer();
				String loadOut = null;
				// Based on the output found run the DBLoad Command 
				String[] preparedCmd = null;
				Process prc = null;
				BufferedReader br = null;
				// With levels ["18.0","18.1","18.2"] and option 1, the code runs 18.0 and then
				// 18.1. Within a level, entries run in XML document order.
				for (int ii=0; ii<=option; ii++)
				{
					String level = levelsToApply[ii];
					ArrayList updateArray = (ArrayList) _dbUpdateEntries.get(level);
					
					// Update the DB entries one by one.
					for (int jj=0; jj<updateArray.size(); jj++)
					{
						Element element = (Element) updateArray.get(jj);
						// When LoadOption is absent this is null, and prepareExecCmdArray then
						// leaves it out of the command.
						loadOption = getAttributeValue(element, "LoadOption");
						String scriptWithPath = getAttributeValue(element, "ExecFileName");
						preparedCmd = prepareExecCmdArray(false,scriptWithPath,loadOption);
						if (_debug){
							System.out.println("checkNApplyChanges::cmd to execute: ");
							for(int kk=0;kk<preparedCmd.length;kk++)
								System.out.print(preparedCmd[kk] + " ");
							System.out.println("\n");
						}
						// Execute the commands
						prc = new ProcessBuilder(preparedCmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
						// Output of the load command is logged in CESDBUpdate.log under CATTempPath
						br = new BufferedReader(new InputStreamReader(prc.getInputStream()));
						loadOut = br.readLine(); 
						// Also writing the o/p messages on the Console
						while(null != loadOut)
						{
							System.out.println(loadOut);
                            outputBuf.append(loadOut + "\n");
                            loadOut = br.readLine();
                        }
						prc.waitFor();
						
						String majorRel = getAttributeValue(element, "MajorRelease");
						String relType = getAttributeValue(element, "ReleaseType");
						// scriptName drops everything up to the first '/', and scriptFileName
						// keeps only what follows the last '/'. For "v18/sp0/alter.sql" this gives
						// "sp0/alter.sql" and "alter.sql". A name without '/' is kept whole,
						// because indexOf returns -1 and -1+1 is 0.
						String scriptName = scriptWithPath.substring(scriptWithPath.indexOf("/")+1);
						String comments = getAttributeValue(element, "Comments");
						String scriptFileName = scriptName.substring(scriptName.lastIndexOf("/")+1);
						if (_debug){
							System.out.println("===================================================");
							System.out.println("checkNApplyChanges::Major Release: " + majorRel);
							System.out.println("checkNApplyChanges::Release Type : " + relType);
							System.out.println("checkNApplyChanges::Script Name  : " + scriptName);
							System.out.println("checkNApplyChanges::Comments     : " + comments);
						}
						
						// This path has to match the -ef argument built in prepareExecCmdArray, or
						// the status check would look at the wrong file.
						errFileName = _cesCATTempPath + _fileSep + scriptFileName + ".err";
						
						// Check the existence & size of error file 
						errFile = new File(errFileName);
						if (_debug)
						{
							if (null != errFile && errFile.exists())
							{
								System.out.println("checkNApplyChanges::Error file exists");
								System.out.println("checkNApplyChanges::File Name: " + _cesCATTempPath + _fileSep + scriptFileName + ".err");
							}else
								System.out.println("checkNApplyChanges::Error file does not exists");
						}
						
						// A non-empty .err file means FAILED; an empty or missing one means
						// PASSED. Either way a row with this level is inserted, so the next pass's
						// MAX counts the level as reached.
						if (errFile.exists())
						{
							errRaf = new RandomAccessFile((_cesCATTempPath + _fileSep + scriptFileName + ".err"),"r");
							if (errRaf.length() > 0)
							{
								// Log the error in the table
								logReleaseEntry(majorRel,relType,level,scriptName,SCRIPT_EXEC_FAILED,comments);
							}else
								logReleaseEntry(majorRel,relType,level,scriptName,SCRIPT_EXEC_PASSED,comments);
							errRaf.close();
							errRaf = null;
						}else
						{
							// Log the entry in Release table
							logReleaseEntry(majorRel,relType,level,scriptName,SCRIPT_EXEC_PASSED,comments);
							if (_debug) System.out.println("checkNApplyChanges::After logging release entry successfully!");
						}
					}
				}
				if (null != outputBuf)
				{
					 // Write the contents of the buffer to the log file
					BufferedWriter bw = new BufferedWriter(new FileWriter((_cesCATTempPath + _fileSep + "CESDBUpdate.log")));
			        bw.write(outputBuf.toString());
			        bw.close();
			        System.out.println("\nOutput is logged in: " + _cesCATTempPath + _fileSep + "CESDBUpdate.log");
				}
			}else 
			{
				if (_debug) System.out.println("checkNApplyChanges::Populating entries till V5R17 SP3");
				// This branch runs when the table has no rows. Every entry under keys 17.0 to 17.3
				// is recorded as PASSED without running its script.
				Enumeration keysEnum = _dbUpdateEntries.keys();
				ArrayList updateArray = null;
				Element element = null; 
				String majorRel = null;
				String relType = null;
				String scriptWithPath = null;
				String scriptName = null;
				while(keysEnum.hasMoreElements())
				{
					String key = (String)keysEnum.nextElement();
					if (key.equals("17.0")|| key.equals("17.1") || key.equals("17.2") || key.equals("17.3"))
					{
						updateArray = (ArrayList) _dbUpdateEntries.get(key);
						for (int jj=0; jj<updateArray.size(); jj++)
						{
							element = (Element)updateArray.get(jj);
							majorRel = getAttributeValue(element, "MajorRelease");
							relType = getAttributeValue(element, "ReleaseType");
							scriptWithPath = getAttributeValue(element, "ExecFileName");
							scriptName = scriptWithPath.substring(scriptWithPath.indexOf("/")+1);
							logReleaseEntry(majorRel,relType,key,scriptName,SCRIPT_EXEC_PASSED,getAttributeValue(element, "Comments"));
						}
					}
				}
				// updateArray stays null only when none of those four keys was cached. In that
				// case the loop ends, because another pass would find the table still empty.
				if (null == updateArray)
				{
					System.out.println("Entries till V5R17 SP3 are not found in CESDBUpdate.xml.\n");
					break;
				}
			}
			// Each pass creates a fresh Statement, so the old one is closed before looping. Passes
			// that end in a break skip this close.
			if (null != stmt){
				stmt.close();
				stmt = null;
			}
		}
	}
	
	/**
	 * Returns null for a missing attribute rather than the empty string DOM getAttribute would
	 * give, so callers can tell "absent" from "empty".
	 */
	public static String getAttributeValue(Element element, String attrName)
	{
		String attrVal = null;
		if (element.hasAttribute(attrName))
			attrVal = element.getAttribute(attrName);
		return attrVal;
	}
	
	/**
	 * Builds the argument array for the load script in a fixed order. Each value is its own
	 * element, so ProcessBuilder passes paths and the load option without shell word-splitting.
	 * onlyCheck adds -c; the one call shown passes false.
	 */
	public static String[] prepareExecCmdArray(boolean onlyCheck, String schemaPath,String loadOption)
	{
		ArrayList cmdList = new ArrayList();
		String[] execCmd = null;
		String scriptCmd = null;
		if (_osName.equals(WINDOWS_OS))
			scriptCmd = _cesCATInstallPath + _fileSep + "code" + _fileSep + "command" + _fileSep + "CESDBLoad.bat";
		else
			scriptCmd = _cesCATInstallPath + _fileSep + "code" + _fileSep + "command" + _fileSep + "CESDBLoad.sh";
		
		cmdList.add(scriptCmd);
		cmdList.add(_appServerHome);
		cmdList.add(_cesCATInstallPath);
		// Reference for Update files to be set as exploreJS directory
		cmdList.add(_cesCATInstallPath + _fileSep + "resources" + _fileSep + "sdm" + _fileSep + "exploreJS");
		cmdList.add("WAS60");
		cmdList.add("-f");
		// schemaPath is appended with its own '/' separators after the platform separator.
		cmdList.add(_cesCATInstallPath + _fileSep + "resources" + _fileSep + "sdm" + _fileSep + "sdmdb" + _fileSep + "dbUpdate" + _fileSep + schemaPath);
		cmdList.add("-ds");
		cmdList.add(_dsDBLoad);
		if (null != loadOption)
			cmdList.add(loadOption);
		if (true == onlyCheck)
			cmdList.add("-c");
		
		cmdList.add("-sf");
		// The base name after the last '/' names the .stat, .err and .upr files in the temp
		// directory; for "v18/alter.sql" the error file is <temp>/alter.sql.err.
		String schemaFileName = schemaPath.substring(schemaPath.lastIndexOf("/") + 1);

		cmdList.add(_cesCATTempPath + _fileSep + schemaFileName + ".stat");
		
		cmdList.add("-ef");
		schemaFileName = schemaPath.substring(schemaPath.lastIndexOf("/") + 1);
		cmdList.add(_cesCATTempPath + _fileSep + schemaFileName + ".err");
		
		cmdList.add("-uf");
		schemaFileName = schemaPath.substring(schemaPath.lastIndexOf("/") + 1);
		cmdList.add(_cesCATTempPath + _fileSep + schemaFileName + ".upr");
		
		// Copy the arraylist to array
		execCmd = new String[cmdList.size()];
		for (int ii=0; ii<cmdList.size(); ii++)
			execCmd[ii] = (String) cmdList.get(ii);
		cmdList = null;
		
		return execCmd;
	}
	
	/**
	 * Method to cache the DB update entries from CESDBUpdate.xml file
	 * @return true if release entries were found and cached
	 * @throws Exception
	 */
	public static boolean cacheDBUpdateEntries() throws Exception
	{
		NodeList releaseNodeList = null;
		String dbxmlFile = null;
		
		dbxmlFile = _cesCATInstallPath + _fileSep + "resources" + _fileSep + "sdm" + _fileSep + "sdmdb" + _fileSep + "dbUpdate" + _fileSep + "CESDBUpdate.xml";
		// Check if the file exists
		if (!(new File(dbxmlFile).exists()))
		{
			System.out.println(dbxmlFile + " does not exists.");
			System.out.println("Current operation is halted due to non-availability of this file.\n");
			releaseNodeList = null;
			return false;
		}
		Document doc = parseXml(dbxmlFile);
		if (null == doc)
			return false;
		// Get the DB Change entries from the parsed document
		releaseNodeList = doc.getDocumentElement().getElementsByTagName("CESRelease");
		if (_debug)
		{
			System.out.println("cacheDBUpdateEntries::DBUpdate xml file: " + dbxmlFile);
			System.out.println("cacheDBUpdateEntries::Node length      : " + releaseNodeList.getLength());
		}
		
		if (releaseNodeList.getLength() > 0)
		{
			_dbUpdateEntries = new Hashtable();
			_dbRelNames = new Hashtable();
			ArrayList eachReleaseEntries = null;
			Element relElement = null; 
			NodeList relElementNodeList = null;
			String relName = null;
			String relLevel = null;
			// All the release have their DB Update entries
			for (int ii=0; ii<releaseNodeList.getLength(); ii++)
			{
				// Get the Attributes of CESRelease node to get the release name & level 
				relElement = (Element) releaseNodeList.item(ii);
				relLevel = relElement.getAttribute("RelLevel");
				relName = relElement.getAttribute("RelName");
				_dbRelNames.put(relLevel, relName);
				relElementNodeList = relElement.getElementsByTagName("DBChangeEntry");
				eachReleaseEntries = new ArrayList(5);
				for(int jj=0; jj<relElementNodeList.getLength();jj++)
				{
					eachReleaseEntries.add(relElementNodeList.item(jj));
				}
				// Add this entry in hash table 
				_dbUpdateEntries.put(relLevel, eachReleaseEntries);
				relElement = null;
				relElementNodeList = null;
				relLevel = null;
				relName = null;
				eachReleaseEntries = null;
			}
			return true;
		}
		return false;
	}

	/**
	 * Parses the file with external general and parameter entities and external DTD loading
	 * switched off. Any failure, including a missing file or an unsupported feature, is printed
	 * and yields null.
	 */
	public static Document parseXml(String xmlFile) 
    {
        DocumentBuilderFactory dbf = null;
        DocumentBuilder db = null;
        InputSource is = null;
        Document doc = null;
        try 
        {
            dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            db = dbf.newDocumentBuilder();
            is = new InputSource(new FileInputStream(new File(xmlFile)));
            doc = db.parse(is);
        } catch (Exception exc) 
        {
            exc.printStackTrace();
        }
        dbf = null;
        db = null;
        is = null;
        return doc;
    }
	
	
	/**
	 * Prints the attribute value, and prints nothing at all when the attribute is absent.
	 */
	public static void displayValue(Element element, String attrName)
	{
		String attrValue = null;
		if (element.hasAttribute(attrName))
		{
			attrValue = element.getAttribute(attrName);
			System.out.println(attrValue);
		}
	}
	
	public static String getInputValue(String prompt) throws IOException
	{
		System.out.print(prompt);
		// One reader for all prompts, as it may buffer the lines of later prompts
		if (null == _inputReader)
			_inputReader = new BufferedReader(new InputStreamReader(System.in));
		// readLine returns null at end of input; the callers' empty checks treat null the same as
		// an empty answer.
		return(_inputReader.readLine());
	}
	
	/**
	 * Inserts one tracking row, with the timestamp taken from the database clock in each vendor's
	 * syntax. Each insert is committed at once, so rows already logged survive a later failure in
	 * the same run.
	 */
	public static void logReleaseEntry(String majorRel, String relType, String relLevel, 
			                            String scriptName, String status, String comments) throws SQLException
	{
		PreparedStatement preparedStmt = null;
		
		String insertSQL = null;
		if (_dbVendor.equals(ORACLE_DB_VENDOR))
			insertSQL = "INSERT INTO ces_release_info (" +
					    "major_release, " +
					    "release_type, " +
					    "release_level, " +
					    "script_name, " +
					    "script_exec_status, " +
					    "script_last_executed, " +
					    "comments " + 
					    ") VALUES " +
					    "(?, ?, ?, ?, ?, SYSTIMESTAMP, ?)";
		else if (_dbVendor.equals(IBMDB2_DB_VENDOR))
			insertSQL = "INSERT INTO ces_release_info (" +
						    "major_release, " +
						    "release_type, " +
						    "release_level, " +
						    "script_name, " +
						    "script_exec_status, " +
						    "script_last_executed, " +
						    "comments " + 
						    ") VALUES " +
						    "(?, ?, ?, ?, ?, CURRENT TIMESTAMP, ?)";
		
		preparedStmt = _conn.prepareStatement(insertSQL);
		if (_debug)
		{
			System.out.println("===================================================");
			System.out.println("logReleaseEntry::Insert SQL   : " + insertSQL);
			System.out.println("logReleaseEntry::Major Release: " + majorRel);
			System.out.println("logReleaseEntry::Release Type : " + relType);
			System.out.println("logReleaseEntry::Release Level: " + relLevel);
			System.out.println("logReleaseEntry::Script Name  : " + scriptName);
			System.out.println("logReleaseEntry::Exec Status  : " + status);
			System.out.println("logReleaseEntry::Comments     : " + comments);
		}
		
		// Bind the column values
		preparedStmt.setString(1, majorRel);
		preparedStmt.setString(2, relType);
		preparedStmt.setString(3, relLevel);
		preparedStmt.setString(4, scriptName);
		preparedStmt.setString(5, status);
		preparedStmt.setString(6, comments);
		int insertExecStatus = preparedStmt.executeUpdate();
		if (_debug) System.out.println("logReleaseEntry::Insert SQL exec status: " + insertExecStatus);
		preparedStmt.close();
		_conn.commit();
	}
	
	/**
	 * Commits only for DB2 before closing. Every insert was already committed in logReleaseEntry.
	 * A SQLException here is printed only in debug mode.
	 */
	public static void clearNCloseObjects()
	{
		// Close the DB connection
		try{
			// Commit all the transactions which were not yet commited.
			if (_dbVendor.equals(IBMDB2_DB_VENDOR))
				_conn.commit();
			
			if (null != _conn)
				_conn.close();
		}catch(SQLException e){
			if (_debug) e.printStackTrace();
		}
		_conn = null;
		_appServerHome = null;
		_cesCATInstallPath = null;
		_cesCATTempPath = null;
		_osName = null;
		_fileSep = null;
		_pathSep = null;
		_inputReader = null;
	}
	
	private static String _cesCATInstallPath = null;
	private static String _cesCATTempPath = null;
	private static String _appServerHome = null;
	private static String _dbVendor = null;
	private static String _dsDBLoad = null;
	private static Connection _conn = null;
	private static String _osName = null;
	private static String _fileSep = null;
	private static String _pathSep = null;
	/**
	 * Maps a RelLevel string to an ArrayList of its DBChangeEntry Elements.
	 */
	private static Hashtable _dbUpdateEntries = null;
	/**
	 * Maps a RelLevel string to its RelName, used for display.
	 */
	private static Hashtable _dbRelNames = null;
	/**
	 * Created on first use in getInputValue and shared by every prompt.
	 */
	private static BufferedReader _inputReader = null;
}
