/*
 * Holds the SQL text for each command, a timer per distinct statement, and per-host execution
 * readings. The constructor reads a SQL file for each command's first comma field, splits it on
 * the terminator, and gives every non-empty statement a timer keyed by its exact text. Workers
 * time statements through StartTime, RecordTime and putErrorData. Sampling adds readings with
 * RecordExecutions and then rolls them with copyMemberMap. RunTPSReport compares the previous and
 * current readings for each host, and RunHostReport compares the baseline with the latest reading.
 */
package ibm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class GlobalSQLData {
	/**
	 * Maps a command's first comma field to its statements split on the terminator; pieces are
	 * kept with their positions, including empty ones, since getSQL reads them by index.
	 */
	private HashMap<String, String[]> sqlMap = new HashMap<String, String[]>();
	/**
	 * Maps member numbers to host names; members with no entry are reported under their number as
	 * text.
	 */
	private HashMap<Short, String> hostnameMap;
	/**
	 * Baseline reading per host name, used by RunHostReport.
	 */
	private HashMap<String, ExecData> initialMemberMap;
	/**
	 * Readings gathered since the last copyMemberMap; cleared by it and by close.
	 */
	private HashMap<String, ExecData> currentMemberMap;
	/**
	 * Last rolled reading per host, which RunTPSReport compares with the current one.
	 */
	private HashMap<String, ExecData> previousMemberMap;
	/**
	 * One timer per distinct statement text, so a statement appearing in several files shares a
	 * single timer.
	 */
	private Hashtable<String, SQLTimerData> globalSQLTable = new Hashtable<String, SQLTimerData>();
	/**
	 * Keys of globalSQLTable as of construction, in the table's iteration order rather than file
	 * order; timers added later by StartTime or RecordTime are not in it, so the reports skip
	 * them.
	 */
	public String[] globalSQLArray;
	public int size;

	public GlobalSQLData(String[] commands) {
		initialMemberMap = new HashMap<String, ExecData>();
		currentMemberMap = new HashMap<String, ExecData>();
		previousMemberMap = new HashMap<String, ExecData>();
		hostnameMap = new HashMap<Short, String>();

		// put all commands in the sqlMap
		for (String command : commands) {
			// A command without a comma uses the whole line as its key; a repeated key rereads its
			// file and replaces the earlier entry.
			String key = command.split(",", -1)[0];
			String sqls = Utils.readSQLCommandFile(key);
			sqlMap.put(key, sqls.split(Utils.sqlTerminator, -1));
		}
		// put all sqls in globalSQLTable
		for (Iterator<String> it = sqlMap.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			String[] val = sqlMap.get(key);
			for (int i = 0; i < val.length; i++) {
				// Empty pieces, such as the one after a final terminator, get no timer.
				if (val[i].length() > 0) {
					globalSQLTable.put(val[i], new SQLTimerData());
				}
			}
		}

		//update globalSQLArray
		globalSQLArray = getAllSQLs();
	}

	private String[] getAllSQLs(){
		ArrayList<String> al = new ArrayList<String>();

		for (Iterator<String> it = globalSQLTable.keySet().iterator();it.hasNext();){
			String key = it.next();
			al.add(key);
		}
		return al.toArray(new String[0]);
	}

	public void enterHostName(Short member, String hostName) {
		hostnameMap.put(member, hostName);
	}

	public String[] getSQLArray(String key) {
		return sqlMap.get(key);
	}

	public String getSQL(String key, int index) {
		// An unknown key throws NullPointerException, and an index outside the split array throws
		// ArrayIndexOutOfBoundsException.
		return sqlMap.get(key)[index];
	}

	/**
	 * Clears every timer, then the table and the current readings, so reports run after this find
	 * no data.
	 */
	public void close() {
		for (Iterator<String> it = globalSQLTable.keySet().iterator(); it
				.hasNext();) {
			String sql = it.next();
			SQLTimerData val = globalSQLTable.get(sql);
			val.clear();
		}
		globalSQLTable.clear();
		currentMemberMap.clear();
	}

	/**
	 * Member 3 with no registered name is reported as "3".
	 */
	private String getHostName(short member) {
		if (hostnameMap.containsKey(member)) {
			return (hostnameMap.get(member));
		} else {
			return ("" + member);
		}
	}

	/**
	 * Returns false and prints nothing when there are no statements; otherwise prints one row per
	 * statement, truncating the text to 100 characters.
	 */
	public boolean RunSQLElapsedTimeReport() {
		if (globalSQLArray.length == 0)
			return false;

		/* print out data */
		String fmt = "%1$14s%2$20s%3$20s %4$-100s:";
		System.out.println(String.format(fmt, "Num Executions",
				"Avg Elapsed Time", "Total Time", "SQL"));
		for (int i = 0; i < globalSQLArray.length; i++) {
			SQLTimerData data = globalSQLTable.get(globalSQLArray[i]);
			System.out.println(String.format(fmt, data.getNumExecutions(),
					data.toAvgTime(), data.toTotalTime(), Utils.truncStr(
							globalSQLArray[i], 100, "...")));
		}
		return true;
	}

	public boolean RunSQLErrorCodeReport() {
		if (globalSQLArray.length == 0)
			return false;

		System.out
				.println("====================================================================");
		System.out
				.println("        Error Report - List of errors and count ====================");
		System.out
				.println("====================================================================");

		// Only statements whose timer recorded errors are printed, each followed by its error
		// list.
		for (int i = 0; i < globalSQLArray.length; i++) {
			String sql = globalSQLArray[i];
			SQLTimerData data = globalSQLTable.get(sql);
			if (data.ErrorsExist()) {
				System.out.println(String.format("%1$-100s",
						Utils.truncStr(sql, 100, "...")));
				System.out.println(data.PrintErrors());
				System.out.println();
			}
		}
		return true;
	}

	public void RunHostReport() {
		int numMember = 0;
		long totalExecutions = 0;
		float totalElapsedTime = 0.0f;

		long elpasedExecutions = 0;
		float elapsedTime = 0;

		Iterator<String> it;
		boolean current;
		if (currentMemberMap.size() == 0) { // if logging started but
											// program not
											// finished
			it = previousMemberMap.keySet().iterator();
			current = false;
		} else {
			it = currentMemberMap.keySet().iterator();
			current = true;
		}
		System.out.println(String.format("%1$-15s %2$-8s %3$10s %4$8s",
				"Host", "Total Time", "Num Exec", "Avg TPS"));

		while (it.hasNext()) { //for all hosts
			String key = it.next();
			ExecData e1 = initialMemberMap.get(key);
			ExecData e2 = (current ? currentMemberMap.get(key)
					: previousMemberMap.get(key));

			// Executions and seconds since the baseline: cumulative counts of 200 and 1200 with
			// creation times 30000 ms apart give 1000 executions in 30.0 s, or 33.33 TPS.
			elpasedExecutions = e2.getCumulativeExecutions()
					- e1.getCumulativeExecutions();
			elapsedTime = (e2.getCreationTime() - e1.getCreationTime()) / 1000f;

			totalExecutions += elpasedExecutions;
			totalElapsedTime += elapsedTime;
			numMember++;
			// When the baseline and latest entries are the same reading, elapsed time is 0 and the
			// float division gives NaN or infinity.
			float tps = elpasedExecutions / elapsedTime;
			System.out.println(String.format("%1$-15s %2$10.2f %3$10d %4$8.2f",
					key, elapsedTime, elpasedExecutions, tps));
		}
		// The all-host time is the mean of the per-host times, not their sum: hosts at 30 s and 32
		// s give 31 s, and the summed executions are divided by that.
		float avgTime = totalElapsedTime / numMember;
		float tps = totalExecutions / avgTime;
		System.out.println(String.format("%1$-15s %2$10.2f %3$10d %4$8.2f",
				"All Hosts", avgTime, totalExecutions, tps));

		totalElapsedTime = 0;
		totalExecutions =0;
		// Second total built from the client-side timers: summed elapsed time and execution counts
		// over every timer in the table.
		for (it = globalSQLTable.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			SQLTimerData data = globalSQLTable.get(key);
			elapsedTime = data.getElapsedTime();
			totalElapsedTime +=  elapsedTime;
			elpasedExecutions = data.getNumExecutions();

			totalExecutions += elpasedExecutions;
		}
		tps = totalExecutions / totalElapsedTime;
		System.out.println(String.format("%1$-15s %2$10.2f %3$10d %4$8.2f",
				"All Hosts(Java)", totalElapsedTime, totalExecutions, tps));
	}

	/**
	 * Prints one line per sampling interval: each host's executions since the previous reading,
	 * then totals. Hosts missing from either the previous or current map are skipped, so a
	 * copyMemberMap call and fresh RecordExecutions calls must both come first.
	 */
	public void RunTPSReport() {
		int numMember = 0;
		long totalExecutions = 0;
		long elapsedHostExecutions = 0;

		float totalElapsedTime = 0.0f;
		for (Iterator<String> it = previousMemberMap.keySet().iterator(); it
				.hasNext();) {
			String key = it.next();
			ExecData e1 = previousMemberMap.get(key);
			ExecData e2 = currentMemberMap.get(key);
			if (e1 == null || e2 == null)
				continue;
			elapsedHostExecutions = e2.getCumulativeExecutions()
					- e1.getCumulativeExecutions();
			float elapsedTime = (e2.getCreationTime() - e1.getCreationTime()) / 1000f;

			totalExecutions += elapsedHostExecutions;
			totalElapsedTime += elapsedTime;
			numMember++;
			System.out.print(String.format("%-7s %6d ", key,
					elapsedHostExecutions));
		}
		float avgTime = totalElapsedTime / numMember;
		float tps = totalExecutions / avgTime;
		System.out.println(String.format(" TOT : %6d AVG : %6.2f TPS : %6.2f ",
				totalExecutions, avgTime, tps));
	}

	/**
	 * The statement must already have a timer; otherwise the lookup returns null and the call
	 * throws NullPointerException.
	 */
	public void putErrorData(String sql, int errorCode) {
		globalSQLTable.get(sql).putErrorData(errorCode);
	}

	/**
	 * Unknown statement text gets a new timer, which RecordTime and putErrorData then find, though
	 * the reports do not list it.
	 */
	public void StartTime(String sql) {
		if (globalSQLTable.containsKey(sql)) {
			SQLTimerData data = globalSQLTable.get(sql);
			data.StartTime();
		} else { // create new timer
			SQLTimerData data = new SQLTimerData();
			data.StartTime();
			globalSQLTable.put(sql, data);
		}
	}

	public void RecordTime(String sql) {
		if (globalSQLTable.containsKey(sql)) {
			SQLTimerData data = globalSQLTable.get(sql);
			data.RecordTime();
		} else { // create new timer
			SQLTimerData data = new SQLTimerData();
			data.RecordTime();
			globalSQLTable.put(sql, data);
		}
	}

	/**
	 * Null or empty text gives false; other text is trimmed before the lookup, while stored keys
	 * are kept as split.
	 */
	public boolean SQLExists(String sql) {
		if (sql != null && sql.length() > 0) {
			return globalSQLTable.containsKey(sql.trim());
		}
		return false;
	}

	/**
	 * The first call fixes the baseline for RunHostReport; a host first seen in a later reading
	 * takes that reading as its baseline. putAll replaces entries for hosts seen again and keeps
	 * older ones. After the clear, the next reading for a host creates a fresh ExecData with a new
	 * creation time.
	 */
	public void copyMemberMap(boolean first) {
		if (first) {
			initialMemberMap.putAll(currentMemberMap);
		}
		currentMemberMap.forEach(initialMemberMap::putIfAbsent);
		previousMemberMap.putAll(currentMemberMap);
		currentMemberMap.clear();
	}

	/**
	 * Readings for the same host within one interval add up: member 1 reported with 100 and then
	 * 50 holds 150. The first reading creates an entry stamped with the current time.
	 */
	public void RecordExecutions(short member, long numExecutions) {
		String hostName = getHostName(member);
		if (currentMemberMap.containsKey(hostName)) {
			currentMemberMap.get(hostName).addCumulativeExecutions(numExecutions);
		} else {
			currentMemberMap.put(hostName, new ExecData(numExecutions));
		}
	}
}
