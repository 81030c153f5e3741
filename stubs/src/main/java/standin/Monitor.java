// Stand-in for DB2's monitor table functions MON_GET_PKG_CACHE_STMT and MON_GET_WORKLOAD. They run
// inside the Derby server that plays DB2, over the activities that the stand-in driver
// (com.ibm.db2.jcc.DB2Driver) records in STANDIN.ACTIVITY; only the columns the project reads.
package standin;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Monitor {
	// A row per member and statement text: MEMBER, NUM_EXECUTIONS, STMT_TEXT.
	public static ResultSet pkgCacheStmt(String sectionType, byte[] executableId, String searchArgs, int member)
			throws SQLException {
		return DriverManager.getConnection("jdbc:default:connection").prepareStatement(
				"select m.id, count(*), a.stmt_text from standin.db2_member m, standin.activity a"
				+ " group by m.id, a.stmt_text").executeQuery();
	}

	// For a workload that exists, a row per member over the activities of its application name:
	// MEMBER, ACT_COMPLETED_TOTAL, ACT_ABORTED_TOTAL, TOTAL_ACT_TIME (ms). No row for another name.
	public static ResultSet workload(String name, int member) throws SQLException {
		PreparedStatement ps = DriverManager.getConnection("jdbc:default:connection").prepareStatement(
				"select m.id, sum(case when a.completed = 1 then 1 else 0 end),"
				+ " sum(case when a.completed = 0 then 1 else 0 end), coalesce(sum(a.elapsed_ms), 0)"
				+ " from standin.db2_member m join standin.wlm w on w.kind = 'WORKLOAD' and w.name = ?"
				+ " left outer join standin.activity a on a.applname = w.applname group by m.id");
		ps.setString(1, name);
		return ps.executeQuery();
	}
}
