package ibm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Samples, per host, the executions of the run's own SQL from the package cache every
 * reportDisplayTimeIntervalInSec, until stopped, and hands them to GlobalSQLData.
 */
public class RunReport implements Runnable {

	private GlobalSQLData globalSQLData;
	private volatile boolean run = true;
	private Connection bladeConn = null;
	private PreparedStatement pstmt = null;
	private String tname = "";

	public RunReport(GlobalSQLData globalSQLData) {
		this.globalSQLData = globalSQLData;
		initDBSource();
		prepare();
	}

	private void log(final String s) {
		if (Utils.print) {
			Utils.log(tname + s);
		} else {
			Utils.fplog(tname + s);
		}
	}

	private void initDBSource() {
		try {
			// As in WLMReport, the application name PSREPORT keeps these queries out of the
			// workload.
			Properties prop = Utils.programProp;
			prop.put("clientProgramName", "PSREPORT");
			bladeConn = DriverManager.getConnection(Utils.getURL(), prop);
			bladeConn.setAutoCommit(true);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Every host gets a row, with no statement before it has run anything.
	 */
	private void prepare() {
		String sql = "select m.id, substr(m.home_host,1,20) host, t.num_executions, t.stmt_text "
				+ " from sysibmadm.db2_member m left outer join "
				+ " table(mon_get_pkg_cache_stmt(null, null, null, -2)) as t on m.id = t.member";
		try {
			pstmt = bladeConn.prepareStatement(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Records one sample: each host's executions of the statements the run knows, 0 for the
	 * others. The first sample is the baseline; later ones print a TPS line when tpsreport is set.
	 */
	public void getHostSQLData(boolean first) {
		try {
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				short member = rs.getShort(1);
				globalSQLData.enterHostName(member, rs.getString(2).trim());
				long executions = globalSQLData.SQLExists(rs.getString(4)) ? rs.getLong(3) : 0;
				globalSQLData.RecordExecutions(member, executions);
			}
			rs.close();
		} catch (SQLException e) {
			log("Sampling the package cache failed: " + e.getMessage());
			e.printStackTrace();
		}
		if (!first && Utils.tpsreport) {
			globalSQLData.RunTPSReport();
		}
		globalSQLData.copyMemberMap(first);
	}

	public void stop() {
		run = false;
	}

	public void run() {
		tname = Thread.currentThread().getName() + " ";
		while (run) {
			try {
				// After stop, one more sample is taken once the current sleep ends, so the last
				// sample covers the whole run.
				Thread.sleep(Utils.reportDisplayTimeIntervalInSec * 1000);
			} catch (InterruptedException e) { }
			getHostSQLData(false);
		}
	}

	public void close() {
		try {
			if (pstmt != null) {
				pstmt.close();
			}
			if (bladeConn != null) {
				bladeConn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
