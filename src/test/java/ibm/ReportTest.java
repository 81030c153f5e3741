/*
 * Checks the report side: the per-host execution and error summary that report mode prints,
 * GlobalSQLData's subtraction of each host's first reading, and WLMReport's workload totals before
 * and after a Driver run, all on the Derby server from StandIn.
 */
package ibm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {
	@TempDir
	File dir;

	@BeforeAll
	static void tables() throws Exception {
		StandIn.sql("create table dup (id int primary key)", "insert into dup values (1)");
	}

	// 2 passes of a command whose insert always hits the existing key: 4 executions, 2 of them -803.
	private String commands() throws Exception {
		// The single command line gives 1 to both statements; the insert's failed executions are
		// still counted.
		String sql = StandIn.write(dir, "dup.sql", "select id from dup where id = ?;\ninsert into dup values (?);\n").getPath();
		return StandIn.write(dir, "dup.txt", sql + ",1,1\n").getPath();
	}

	private static Matcher find(String regex, String out) {
		Matcher m = Pattern.compile(regex).matcher(out);
		assertTrue(m.find(), out);
		return m;
	}

	@Test
	void reportModeCountsHostExecutionsAndErrors() throws Exception {
		String out = StandIn.run(dir, "ibm.Driver", "false", "false", "true", "1", commands(), "1", "2L", "0", "false", "");
		// The host name localhost is the host of the connection URL, which becomes the member
		// row's host.
		find("(?m)^localhost\\s+\\d+\\s+TOT :", out);
		find("(?m)^localhost\\s+[\\d.]+\\s+4\\s", out);
		find("(?m)^All Hosts\\(Java\\)\\s+[\\d.]+\\s+4\\s", out);
		find("insert into dup values \\(\\?\\)\\s+Error Code Error Count\\s+-803\\s+2\\s", out);
	}

	// A host that first shows up in a later reading is measured from that reading.
	@Test
	void hostFirstSeenLaterIsMeasuredFromItsFirstReading() {
		GlobalSQLData data = new GlobalSQLData(new String[0]);
		data.enterHostName((short) 0, "one");
		data.RecordExecutions((short) 0, 10);
		// Host one's baseline is 10 and its later readings are 15 and 30, so it shows 30 - 10 =
		// 20. Host two's first reading is 10 and its last is 25, giving 15 rather than 25.
		data.copyMemberMap(true);
		data.enterHostName((short) 1, "two");
		for (long n : new long[] { 10, 25 }) {
			data.RecordExecutions((short) 0, n + 5);
			data.RecordExecutions((short) 1, n);
			data.copyMemberMap(false);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// RunHostReport prints to System.out, so output is captured here and restored in finally
		// even if the report throws.
		System.setOut(new PrintStream(buf, true));
		try {
			data.RunHostReport();
		} finally {
			System.setOut(out);
		}
		find("(?m)^one\\s+[\\d.]+\\s+20\\s", buf.toString());
		find("(?m)^two\\s+[\\d.]+\\s+15\\s", buf.toString());
	}

	@Test
	void wlmReportShowsTheWorkloadOfTheApplicationName() throws Exception {
		String before = StandIn.run(dir, "ibm.WLMReport");
		// Read first, because the shared server may already hold activities from other tests.
		long total = Long.parseLong(find("(?m)^localhost\\s+(\\d+)", before).group(1));
		StandIn.run(dir, "ibm.Driver", "false", "true", "false", "1", commands(), "1", "2L", "0", "false", "");
		// The second run drops the objects the first made and makes them again.
		String out = StandIn.run(dir, "ibm.WLMReport");
		assertTrue(out.contains("Success:drop workload pstestwl") && out.contains("Success:create workload pstestwl"), out);
		assertFalse(out.contains("Exception"), out);
		// The Driver's 4 executions must raise both totals by exactly 4, so neither WLMReport run
		// adds to them.
		assertEquals(total + 4, Long.parseLong(find("(?m)^localhost\\s+(\\d+)", out).group(1)), out);
		assertEquals(total + 4, Long.parseLong(find("(?m)^All Hosts\\s+(\\d+)", out).group(1)), out);
	}
}
