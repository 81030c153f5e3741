/*
 * Samples per-member activity figures for the workload named after Utils.clientProgramName and
 * prints counts, times and rates per host. Utils.programProp must be loaded before construction,
 * because the constructor connects with it and also truncates and opens wlmreport.log.
 * createWLMObjects must run before prepare: both assign pstmt, and only prepare leaves it holding
 * the report query that runWLMQuery executes. memberMap keeps one ExecData per host across calls,
 * so later rows and runHostReport build on earlier samples.
 */
package ibm;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class WLMReport implements Runnable {
	
	/**
	 * Keyed by the trimmed host name from the query's first column.
	 */
	private HashMap<String, ExecData> memberMap = new HashMap<String,ExecData>();
	/**
	 * Volatile so that a stop call from another thread is seen by the loop in run.
	 */
	private volatile boolean run=true;
	private Connection bladeConn=null;
	private PreparedStatement pstmt=null;
    private BufferedWriter bufferedWriter = null;
    private String tname="";
	
	public WLMReport() {
		initDBSource();
	}
	private void log(final String s) {
		if (Utils.print) {
			Utils.log(tname + s);
		}
	}
	private void initDBSource() {
		try {
			Properties prop = Utils.programProp;
			// Changes the shared Utils.programProp object in place before connecting, so later
			// users of that object see PSREPORT.
			prop.put("clientProgramName", "PSREPORT");
			bladeConn = DriverManager.getConnection(Utils.getURL(), prop);
		    bladeConn.setAutoCommit(true);
            
		} catch (Exception ex) {
            ex.printStackTrace();
            System.exit(-1);
        }	
	    try {
			final String fileName = Utils.OUTPUT_DIR + "/" + "wlmreport.log";
		    // The file is emptied first and then opened for append, so each report instance starts
		    // with an empty log.
		    Utils.truncateFile(fileName);	    
			bufferedWriter = new BufferedWriter(new FileWriter(fileName, true));            
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(-1);
        }

	}
	private void createWLMObjects() {
		// Disabling comes before dropping. Each statement runs on its own, and a failure does not
		// stop the loop.
		String  wlmDrop[] = {
			"alter workload " + Utils.clientProgramName + "wl disable",
			"alter service class  " + Utils.clientProgramName + "sc disable",
			"drop workload " + Utils.clientProgramName + "wl",
			"drop service class " + Utils.clientProgramName + "sc"
		};
		// Run in order: create the workload, create the service class, bind the workload to it,
		// then turn on activity collection.
		String wlmCreate[] = {
			"create workload " + Utils.clientProgramName + "wl applname ('" + Utils.clientProgramName + "')",
			"create service class  " + Utils.clientProgramName + "sc",
			"alter workload " + Utils.clientProgramName + "wl service class " + Utils.clientProgramName + "sc",
			"alter workloAD " + Utils.clientProgramName + "wl collect activity data on all members with details"
		};
		for(String sql: wlmDrop) {
			try {
				pstmt = bladeConn.prepareStatement(sql);
				pstmt.execute();
				log("Success:" + sql);
			
			} catch(SQLException e) {
				// These two error codes are only logged with a message, any other is printed with
				// its stack trace, and the next statement runs either way.
				if (e.getErrorCode() == -204) {
					log("Object already exists. " + sql);					
				} else if (e.getErrorCode() == -2090) {
					log("Object are already in use. Skipping creation .... " + sql);
				} else {
					e.printStackTrace();
				}
			} finally {
				try {
					pstmt.close();					
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
		}
		for(String sql: wlmCreate) {
			try {
				pstmt = bladeConn.prepareStatement(sql);
				pstmt.execute();
				log("Success:" + sql);
			
			} catch(SQLException e) {
				e.printStackTrace();
			} finally {
				try {
					pstmt.close();					
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			
		}

	}
	
	public void close() {
        try {
			if(pstmt != null) {
				pstmt.close();
			}
			if(bladeConn != null) {
				bladeConn.close();
			}
			if (bufferedWriter != null) {
				bufferedWriter.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	public void stop() {
		run = false;
	}

	public void run() {
		tname = Thread.currentThread().getName() + " "; 
		while (run) {
			try {
				// The interval is in seconds. An interrupt only cuts the sleep short, and the
				// query still runs, so after stop one more sample is printed before close.
				Thread.sleep(Utils.reportDisplayTimeIntervalInSec*1000);
			} catch (InterruptedException e) { }
			runWLMQuery();
		}
		close();
	}
	
	private void prepare() {
		// The workload name is upper-cased with "WL" appended to match "...wl" from
		// createWLMObjects, since unquoted SQL identifiers fold to upper case. Activity time is
		// divided by 1000.0 to show seconds.
		String sql = "select substr(home_host,1,20) host, "
				+ "act_completed_total + act_aborted_total AS TOTAL_TRANS, "
				+ " cast(total_act_time/1000.0 as decimal(8,2)) ACT_TIME_SECS "
				+ " from table(mon_get_workload('" + Utils.clientProgramName.toUpperCase() + "WL',-2)) as t, "
				+ "sysibmadm.db2_member m where m.id = t.member";
	    try {
	    	pstmt = bladeConn.prepareStatement(sql);
	    } catch (SQLException e) {
			e.printStackTrace();
			System.exit(-1);
		}	
	}
	
	private void runHostReport() {
		int numMember=0;
		long totalExecutions=0l;
		float totalServerElapsedTime=0;
		float totalClientElapsedTime=0;
		System.out.println("Host Name          Total   SrvTime       TPS   CliTime       TPS");
		System.out.println("                   Trans   in Secs       Srv   in Secs       Cli");
		Iterator<String> it = memberMap.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			ExecData e = memberMap.get(key);
			long elpasedExecutions = e.getCumulativeExecutions();
			float elapsedServerTime = e.getCumulativeServerTime();
			float elapsedClientTime = e.getCumulativeClientTime();
			float tpsServer = e.getElapsedServerTPS();
			float tpsClient = e.getElapsedClientTPS();
			totalExecutions += elpasedExecutions;
			totalServerElapsedTime += elapsedServerTime;
			totalClientElapsedTime += elapsedClientTime;
			numMember++;
			System.out.println(String.format("%-15s %8d  %8.2f  %8.2f  %8.2f  %8.2f", key, elpasedExecutions, elapsedServerTime, tpsServer, elapsedClientTime,tpsClient));
		}
		// Times are averaged over members, but transactions are summed, so TPS is total work over
		// mean time. For example, hosts with 100 and 300 transactions and 10 and 30 seconds give
		// an average of 20 and a TPS of 400/20 = 20.
		float avgServerTime = totalServerElapsedTime/numMember;
		float avgClientTime = totalClientElapsedTime/numMember;
		// A zero average gives a TPS of 0 instead of dividing by zero.
		float tpsServer = avgServerTime==0.0?0.0f:totalExecutions/avgServerTime;
		float tpsClient = avgClientTime==0.0?0.0f:totalExecutions/avgClientTime;
		System.out.println(String.format("%-15s %8d  %8.2f  %8.2f  %8.2f  %8.2f", "All Hosts", totalExecutions, avgServerTime, tpsServer, avgClientTime,tpsClient));
	}
	
	private void runWLMQuery() {
		ExecData ed=null;
		try {
			ResultSet rs = pstmt.executeQuery();
			System.out.println("Host Name          Total   SrvTime       TPS   CliTime       TPS");
			System.out.println("                   Trans   in Secs       Srv   in Secs       Cli");
			while(rs.next()) {
				// Trimming keeps the map key the same between samples despite padding from substr.
				String memberName = rs.getString(1).trim();
				int total_trans = rs.getInt(2);
				float act_time_secs = rs.getFloat(3);
				ed = memberMap.get(memberName);
				if (ed == null) {
					ed = new ExecData();
				}
				ed.storeTPS(total_trans, act_time_secs);
				// Needed for a first-seen host; for an existing one it re-stores the same object.
				memberMap.put(memberName, ed);
				
				String line = String.format("%-15s %8d  %8.2f  %8.2f  %8.2f  %8.2f", memberName, ed.getElapsedCurrentExecution(), ed.getServerElapsedTime(), ed.getElapsedServerTPS(), ed.getClientElapsedTime(),ed.getElapsedClientTPS());
				
				System.out.println(line);
				
			}
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
			
		}
	}
	public static void main(String[] args) {
		// Order matters: properties, settings, connection, WLM objects, prepared query. The ten
		// samples then run back to back, because reportDisplayTimeIntervalInSec is only used by
		// run.
		Utils.programProp = Utils.loadProgramProperties("db2.jcc.propertiesFile");
		Utils.reportDisplayTimeIntervalInSec = 1;
		Utils.print = true;
		WLMReport r = new WLMReport();
		r.createWLMObjects();
		r.prepare();
		for (int i = 0; i< 10; i++) 
			r.runWLMQuery();
		r.runHostReport();
		r.close();

	}
}
