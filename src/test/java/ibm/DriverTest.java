/*
 * Runs ibm.Driver end to end against the Derby server that StandIn starts, writing command and SQL
 * files into a fresh temporary directory per test and checking the per-thread logs, the printed
 * summaries and the rows left behind. Going by the tests, the first argument turns on the time
 * keeper, the second print mode and the third report mode; the fifth is the command file, then the
 * thread count and the pass count, with the retry flag and log file name last.
 */
package ibm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DriverTest {
	@TempDir
	File dir;

	@BeforeAll
	static void tables() throws Exception {
		// Derby calls nap through the procedure by its class and method name. The triggers fire
		// only on updates of column a, and the cross updates change only b, so one update fires
		// one nap and one cross update and starts no chain.
		StandIn.sql("create table t (id int primary key, name varchar(40))",
				"create table p (a int, b int)", "create table q (a int, b int)",
				"create procedure nap(ms int) language java parameter style java no sql external name 'ibm.DriverTest.nap'",
				// Each update sleeps and then updates the other table: run together, they deadlock.
				"create trigger p1 after update of a on p for each statement call nap(500)",
				"create trigger p2 after update of a on p for each statement update q set b = b + 1",
				"create trigger q1 after update of a on q for each statement call nap(500)",
				"create trigger q2 after update of a on q for each statement update p set b = b + 1");
	}

	/**
	 * Must stay public and static so Derby can call it as the procedure's external method; an
	 * interrupt only ends the nap early.
	 */
	public static void nap(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) { }
	}

	private String read(String name) throws Exception {
		return Files.readString(new File(dir, name).toPath());
	}

	/**
	 * Fields go to the question marks in order: for 1,one,1,-x,1,1,1 the insert takes 1 and one,
	 * the select 1, the update -x and 1, the second select 1 and the delete 1. The select prints
	 * one and the second select prints 1~one-x, and the closing delete lets the next pass insert
	 * the same id again.
	 */
	private String commands() throws Exception {
		String sql = StandIn.write(dir, "t.sql", "# one row's life\n"
				+ "insert into t (id, name)\n   values (?, ?) ;\n"
				+ "-- the fields run on across the statements\n"
				+ "select name from t where id = ?;\n"
				+ "update t set name = name || ? where id = ?;\n"
				+ "select id, name from t where id = ?;\n"
				+ "delete from t where id = ?;\n").getPath();
		// The comment lines and the blank line are skipped, leaving three commands.
		return StandIn.write(dir, "commands.txt", "# commands\n  -- a comment\n\n"
				+ sql + ",1,one,1,-x,1,1,1\n" + sql + ",2,two,2,-y,2,2,2\n" + sql + ",3,three,3,-z,3,3,3\n").getPath();
	}

	@Test
	void printModeRunsEveryCommandAndReportsEachSQL() throws Exception {
		String out = StandIn.run(dir, "ibm.Driver", "false", "true", "false", "1", commands(), "2", "2L", "0", "false", "");
		// Round robin: passenger 0 has commands 0 and 2, passenger 1 has command 1.
		String log0 = read("Thread_ps_00.log"), log1 = read("Thread_ps_01.log");
		// The columns of a fetched row are joined by ~.
		assertTrue(log0.contains("\none\n") && log0.contains("\n1~one-x\n") && log0.contains("\n3~three-z\n"), log0);
		assertTrue(log1.contains("\n2~two-y\n") && !log1.contains("one"), log1);
		assertTrue(Pattern.compile("\\d\\.\\d{3} sec for \"select name").matcher(log0).find(), log0);
		assertTrue(log0.contains("1 rows fetched in") && log0.contains("1 rows affected \"delete from t where id = ?\""), log0);
		// 2 passes of 3 commands each.
		for (String sql : new String[] { "insert into t (id, name) values (?, ?)", "select name from t where id = ?",
				"update t set name = name || ? where id = ?", "delete from t where id = ?" })
			assertTrue(Pattern.compile("(?m)^\\s+6\\s+[\\d.]+\\s+[\\d.]+ " + Pattern.quote(sql) + "\\s+:$").matcher(out).find(), out);
	}

	// A statement that fails to prepare is left out; the command's other statements still run.
	@Test
	void statementThatFailsToPrepareIsSkipped() throws Exception {
		// The first statement names a table that does not exist; each command line still gives one
		// field per statement.
		String sql = StandIn.write(dir, "bad.sql", "select name from nosuch where id = ?;\nselect name from t where id = ?;\n").getPath();
		String cmds = StandIn.write(dir, "bad.txt", sql + ",1,1\n" + sql + ",2,2\n").getPath();
		String out = StandIn.run(dir, "ibm.Driver", "false", "true", "false", "1", cmds, "1", "1L", "0", "false", "");
		// 2 executions: one per command in the single pass.
		assertTrue(Pattern.compile("(?m)^\\s+2\\s+[\\d.]+\\s+[\\d.]+ select name from t where id = \\?\\s+:$").matcher(out).find(), out);
	}

	// A missing properties file is reported, and every setting takes its default.
	@Test
	void missingPropertiesFileLeavesTheDefaults() {
		// The property names the file that loadProgramProperties reads, so a file that was never
		// written yields no properties.
		System.setProperty("test.propertiesFile", new File(dir, "none.properties").getPath());
		assertTrue(Utils.loadProgramProperties("test.propertiesFile").isEmpty());
		assertEquals("purescale", Utils.clientProgramName);
	}

	@Test
	void sqlFileIsJoinedAndSplitWithoutComments() throws Exception {
		File f = StandIn.write(dir, "s.sql", "# comment\nselect a\n   from   t ;\n  -- comment\n  insert into t values (?) ;  \n");
		// Comment lines are dropped, runs of whitespace become one space, the space before each
		// semicolon goes, and the statements follow each other directly after their semicolons.
		assertEquals("select a from t;insert into t values (?);", Utils.readSQLCommandFile(f.getPath()));
	}

	@Test
	void threadsAreCappedAtTheNumberOfCommands() throws Exception {
		StandIn.run(dir, "ibm.Driver", "false", "true", "false", "1", commands(), "8", "1L", "0", "false", "");
		// Eight threads are asked for but there are only three commands, so logs 00 to 02 appear
		// and 03 does not.
		assertTrue(new File(dir, "Thread_ps_02.log").exists());
		assertFalse(new File(dir, "Thread_ps_03.log").exists());
	}

	@Test
	void logFileCopiesStandardOutput() throws Exception {
		String out = StandIn.run(dir, "ibm.Driver", "false", "true", "false", "1", commands(), "1", "1L", "0", "false", "run.log");
		String copy = read("run.log");
		// Only the OUTPUT_DIR line comes before the copy starts.
		assertTrue(copy.contains("select id, name from t where id = ?") && out.endsWith(copy), copy);
	}

	@Test
	void timeKeeperPrintsComponentTimes() throws Exception {
		String out = StandIn.run(dir, "ibm.Driver", "true", "true", "false", "1", commands(), "1", "1L", "0", "false", "");
		assertTrue(Pattern.compile("Blade_00\\s+:\\s+\\d+ ms").matcher(out).find(), out);
		assertTrue(Pattern.compile("MainProgram\\s+:\\s+\\d+ ms").matcher(out).find(), out);
	}

	@Test
	void usageWithFewerThanTenArguments() throws Exception {
		// Runs in its own JVM because the usage path ends the process; 255 is the exit status the
		// parent sees from System.exit(-1).
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "ibm.Driver", "true").redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(255, p.waitFor());
		assertTrue(out.startsWith("usage: "), out);
	}

	// Only a deadlock (-911 reason 2) is run again, and only when retry is on.
	@Test
	void deadlockIsRetriedOnlyWhenRetryIsOn() throws Exception {
		// Each of the two threads gets one command. Each update holds its own row, naps 500 ms in
		// its trigger, then waits for the other's row, so Derby rolls one back as a deadlock after
		// the 1 second timeout that StandIn sets.
		String pq = StandIn.write(dir, "pq.sql", "update p set a = a + 1;").getPath();
		String qp = StandIn.write(dir, "qp.sql", "update q set a = a + 1;").getPath();
		String cmds = StandIn.write(dir, "deadlock.txt", pq + "\n" + qp + "\n").getPath();
		for (String retry : new String[] { "true", "false" }) {
			// Both rows start at 0 each round, so the sum counts only this run's successful
			// updates.
			StandIn.sql("delete from p", "delete from q", "insert into p values (0, 0)", "insert into q values (0, 0)");
			StandIn.run(dir, "ibm.Driver", "false", "true", "false", "1", cmds, "2", "1L", "0", retry, "");
			try (Connection con = StandIn.connect()) {
				ResultSet rs = con.createStatement().executeQuery("values (select a from p) + (select a from q)");
				rs.next();
				// With retry the rolled-back update runs again and both land, giving 2; without it
				// only one does, giving 1.
				assertEquals(retry.equals("true") ? 2 : 1, rs.getInt(1), "retry " + retry);
			}
		}
	}
}
