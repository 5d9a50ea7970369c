/*
 * Runs CESDBUpdate.main end to end, as a user at a console would. Scripted answers go in through a
 * replaced System.in, and System.out and System.err are captured in one buffer whose text the
 * tests match. Each test then reads ces_release_info over JDBC to check which release scripts were
 * recorded and with what status. The Oracle and DB2 URLs open H2 files named after dbName under
 * java.io.tmpdir, so each test instance works on its own database.
 */
package com.lanvebex.CESDatabaseUpdate.cesdbserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CESDBUpdateTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * The nanoTime suffix gives each test instance a fresh database name, so an H2 file from an
	 * earlier test in the shared temp directory is never reused.
	 */
	private final String dbName = "CESTEST" + System.nanoTime();
	private final String appServerHome = new File("stubs/appserver").getAbsolutePath();
	private final String catPath = new File("stubs/cat").getAbsolutePath();
	
	@After
	public void dropDatabase()
	{
		// Removes the H2 file that the drivers create for dbName. The boolean result of delete is
		// ignored, so a missing file does not fail the test.
		new File(System.getProperty("java.io.tmpdir"), dbName + ".mv.db").delete();
	}
	
	/**
	 * The 20000 ms limit turns a run that stops progressing into a test failure instead of a hang.
	 */
	@Test(timeout = 20000)
	public void firstUpdateOnOracleAsksAgainForInvalidAnswers() throws Exception
	{
		// The cat tree is copied into a temporary folder, so this test can delete and rewrite
		// files without changing stubs/cat for the other tests.
		Path cat = tmp.newFolder("cat").toPath();
		try (Stream<Path> files = Files.walk(Paths.get(catPath)))
		{
			// The cast turns the stream's iterator into an Iterable for the for-each loop.
			// Directories are skipped here because createDirectories builds them from each file's
			// parent.
			for (Path from : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(from))
				{
					Path to = cat.resolve(Paths.get(catPath).relativize(from));
					Files.createDirectories(to.getParent());
					Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
				}
		}
		// Without this data file, the last V5R18 script fails, which produces the FAILED row
		// checked below and the "Loading" log line.
		Files.delete(cat.resolve("resources/sdm/sdmdb/dbUpdate/V5R18/CESData_18_0.xml"));
		// A load command that writes much to its error stream
		Files.write(cat.resolve("code/command/CESDBLoad.sh"), ("#!/bin/sh\nyes Warning | head -n 50000 >&2\nexec "
				+ catPath + "/code/command/CESDBLoad.sh \"$@\"\n").getBytes());
		String temp = tmp.newFolder("out").getPath();
		// The answers are read in order. The first CATTempPath is missing, so temp is asked for
		// and given. "SYBASE" is rejected and "oracle" accepted. Blank name, host, port and
		// password are each refused once. CESDS is the data service. The app server home fails
		// twice (missing, then temp without java and lib) before appServerHome is accepted. At the
		// level menu, "x" and "2" are rejected and "1" picks V5R18 GA.
		String out = run(cat.toString(), temp + "/missing", temp + "\nSYBASE\noracle\n\n" + dbName + "\n\nlocalhost\n\n1521\n\nsecret\nCESDS\n"
				+ temp + "/missing\n" + temp + "\n" + appServerHome + "\nx\n2\n1\n");
		
		assertTrue(out.contains("Invalid CATTempPath."));
		assertTrue(out.contains("[ORACLE/DB2]: Enter valid Database Vendor [ORACLE/DB2]: \nEnter valid Database Name"));
		assertTrue(out.contains("Database Name cannot be null."));
		assertTrue(out.contains("Database Host cannot be null."));
		assertTrue(out.contains("Database Port cannot be null."));
		assertTrue(out.contains("Password cannot be null."));
		assertTrue(out.contains("Invalid Application Server Home directory."));
		assertTrue(out.contains("Directories java, lib does not exist under Application Server Home directory."));
		assertTrue(out.contains("0:V5R17 SP4\n1:V5R18 GA\n"));
		assertTrue(out.contains("Invalid number."));
		assertTrue(out.contains("Invalid option."));
		assertTrue(out.endsWith("Current CES Database release level: V5R18 GA\nCES Database is updated to latest level.\n\n"));
		
		List<String> rows = rows("jdbc:oracle:thin:@localhost:1521:" + dbName);
		// The first four rows are compared as a set, ignoring their order, while the remaining
		// rows must match exactly and in order.
		assertTrue(rows.subList(0, 4).containsAll(Arrays.asList("17.0 CESSchema_17_0.xml PASSED", "17.1 CESUpdate_17_1.xml PASSED",
				"17.2 CESUpdate_17_2.xml PASSED", "17.3 CESUpdate_17_3.xml PASSED")));
		assertEquals(Arrays.asList("17.4 CESUpdate_17_4.xml PASSED", "18.0 CESSchema_18_0.xml PASSED", "18.0 CESData_18_0.xml FAILED"),
				rows.subList(4, rows.size()));
		String log = new String(Files.readAllBytes(Paths.get(temp, "CESDBUpdate.log")));
		assertTrue(log.contains("Loading " + cat + "/resources/sdm/sdmdb/dbUpdate/V5R18/CESData_18_0.xml with data service CESDS"));
	}
	
	@Test
	public void db2UpdatesLevelByLevelThenFindsLatest() throws Exception
	{
		// DB2 answers in prompt order: vendor, name, host, port, password, data service and app
		// server home.
		String answers = "DB2\n" + dbName + "\nlocalhost\n50000\nsecret\nCESDS\n" + appServerHome + "\n";
		// The first "0" picks V5R17 SP4. After that update, the menu lists only V5R18 GA, which
		// the second "0" picks.
		String out = run(catPath, tmp.getRoot().getPath(), answers + "0\n0\n");
		assertTrue(out.contains("Current CES Database release level: V5R17 SP4\n\nCES Database can be updated to following level(s):\n0:V5R18 GA\n"));
		assertEquals(7, rows("jdbc:db2://localhost:50000/" + dbName).size());
		
		// A second run with no level answer must report the latest level and add no rows, so the
		// count stays at 7.
		out = run(catPath, tmp.getRoot().getPath(), answers);
		assertTrue(out.endsWith("Current CES Database release level: V5R18 GA\nCES Database is updated to latest level.\n\n"));
		assertEquals(7, rows("jdbc:db2://localhost:50000/" + dbName).size());
	}
	
	@Test
	public void missingReleaseListHaltsTheUpdate() throws Exception
	{
		// The install path is the empty temp root, so CESDBUpdate.xml cannot be found. The run
		// must stop with a message, print no exception text and record nothing.
		String out = run(tmp.getRoot().getPath(), tmp.getRoot().getPath(), "ORACLE\n" + dbName + "\nlocalhost\n1521\nsecret\nCESDS\n" + appServerHome + "\n");
		assertTrue(out.contains("CESDBUpdate.xml does not exists.\nCurrent operation is halted due to non-availability of this file.\n"));
		assertFalse(out.contains("Exception"));
		assertEquals(0, rows("jdbc:oracle:thin:@localhost:1521:" + dbName).size());
	}
	
	@Test
	public void debugPrintsDiagnostics() throws Exception
	{
		String out = run(catPath, tmp.getRoot().getPath(), "DB2\n" + dbName + "\nlocalhost\n50000\nsecret\nCESDS\n" + appServerHome + "\n1\n", "-debug");
		assertTrue(out.contains("checkRelTableExists::Release table exists SQL: SELECT COUNT(tabname) FROM syscat.tables WHERE tabname = 'CES_RELEASE_INFO'"));
		assertTrue(out.contains("cacheDBUpdateEntries::Node length      : 6"));
		assertTrue(out.contains("checkNApplyChanges::Entries in release table: 7"));
	}
	
	/** Runs the program as a user does, handing over one answer per read as a terminal does. */
	private static String run(String catInstallPath, String catTempPath, String answers, String... args)
	{
		final byte[] input = answers.getBytes();
		InputStream in = System.in;
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setProperty("CES_CAT_INSTALL_PATH", catInstallPath);
		System.setProperty("CES_CAT_TEMP_PATH", catTempPath);
		// read(byte[]) stops right after a newline, so each call returns at most one answer. For
		// "DB2\nX\n", the first call returns 4 bytes ("DB2\n"). The n == 0 test lets the first
		// byte of the next line through, and -1 is returned once input runs out.
		System.setIn(new InputStream() {
			private int pos = 0;
			public int read()
			{
				return (pos < input.length) ? input[pos++] : -1;
			}
			public int read(byte[] b, int off, int len)
			{
				int n = 0;
				while (n < len && pos < input.length && (n == 0 || input[pos - 1] != '\n'))
					b[off + n++] = input[pos++];
				return (0 == n) ? -1 : n;
			}
		});
		System.setOut(new PrintStream(buf, true));
		// Error output shares the buffer, so messages written to System.err appear in the returned
		// text alongside normal output.
		System.setErr(System.out);
		// Clears the static flag so that debug output from a "-debug" run cannot show up in a
		// later test.
		CESDBUpdate._debug = false;
		try{
			CESDBUpdate.main(args);
		}finally
		{
			// Restored in finally, so a test that throws still leaves the real streams in place
			// for the next one.
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
		}
		return buf.toString();
	}
	
	private static List<String> rows(String url) throws Exception
	{
		List<String> rows = new ArrayList<String>();
		try (Connection conn = DriverManager.getConnection(url, "cisdba", "secret"))
		{
			ResultSet rs = conn.createStatement().executeQuery(
					"SELECT release_level, script_name, script_exec_status FROM ces_release_info ORDER BY _ROWID_");
			while (rs.next())
				rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
		}
		return rows;
	}
}
