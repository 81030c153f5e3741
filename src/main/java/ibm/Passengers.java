/*
 * Runs one worker thread of a DB2 load test: the constructor reads settings from Utils, opens this
 * worker's own JDBC connection and, when a task prefix is set, a per-thread output file. Commands
 * queued by add are run by run in repeated passes over the whole queue. Each command builds a
 * Prepare from the SQL list that GlobalSQLData holds for the command's key, and db2batch runs and
 * commits each statement. Query rows are written to the output file as "~"-separated lines, while
 * timings and error codes go to the shared GlobalSQLData. Passes stop after a transaction count
 * or, when no count is set, after a time limit.
 */
package ibm;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Passengers implements Runnable
{

	private int totalRunTimeInSeconds;
	private long appDelay;
	private long totalTransactions;
	/**
	 * Each entry is a comma-separated command. Its first field is the key for
	 * GlobalSQLData.getSQLArray, and the later fields are the bind values that Prepare assigns to
	 * the '?' markers in order.
	 */
	private ArrayList<String> queue = new ArrayList<String>();
	private Connection bladeConn = null;
	private String server;
	private String dbName;
	private String taskPrefix;
	/**
	 * Placed between column values of a written row, never after the last column.
	 */
	private String colsep = "~";
	private String linesep = System.getProperty("line.separator");
	/**
	 * Stays null when taskPrefix is empty, and every write to the file is then skipped.
	 */
	private BufferedWriter fp = null;
	private GlobalSQLData globalSQLData;
	/**
	 * Empty until run sets it to the thread name plus a space, so log lines written from the
	 * constructor carry no thread prefix.
	 */
	private String tname = "";
	private String nbrFormatted;
	
	//
	// Constructor
	//
	public Passengers(GlobalSQLData globalSQLData, int number)
	{
		this.globalSQLData = globalSQLData;
		
		// Format number for filename
		if ( number < 99 )
		{
			nbrFormatted = String.format("%02d", number);
		} else {
			nbrFormatted = String.format("%03d", number);
		}
		// Copied once into this instance, so later changes to these Utils values do not reach a
		// worker that is already built.
		totalTransactions = Utils.totalTransactions;
		totalRunTimeInSeconds = Utils.totalRunTimeInSeconds;
		appDelay = Utils.appDelay;
		// getProps must run before initDBSource, because it sets taskPrefix and Utils.autoCommit,
		// which the connection and log file setup read.
		getProps();
		initDBSource();	
	}

	//
	// Method for printing to log
	//
	private void log(String s)
	{
		// Utils.print chooses console-style logging or file logging, and both get the thread-name
		// prefix.
		if ( Utils.print )
		{
			Utils.log(tname + s);
		} else
		{
			Utils.fplog(tname + s);
		}
	}

	//
	// Build JDBC url
	//
	private String getURL()
	{
		server = Utils.getDefaultString(Utils.programProp.getProperty("server"), "localhost");
		String port = Utils.getDefaultString(Utils.programProp.getProperty("port"), "50000");
		dbName = Utils.getDefaultString(Utils.programProp.getProperty("dbName"), "sample");
		return "jdbc:db2://" + server + ":" + port + "/" + dbName;
	}

	//
	// Add a command to an Arraylist.  
	// This is essentially a reservation list
	//
	public void add(String command)
	{
		queue.add(command);
	}

	//
	// Get jdbc properties - may or may not be used
	//
	private void getProps()
	{
		Utils.getDefaultString(Utils.programProp.getProperty("user"), "n.a.");
		taskPrefix = Utils.getDefaultString(Utils.programProp.getProperty("taskPrefix"), "ps");
		String autoCommit = Utils.getDefaultString(Utils.programProp.getProperty("autoCommit"), "false");
		String fetchSize = Utils.getDefaultString(Utils.programProp.getProperty("fetchSize"), "1000");
		// Integer.valueOf throws NumberFormatException on a non-numeric fetchSize, and nothing
		// here catches it. These are shared static fields, so each worker overwrites them.
		Utils.fetchSize = Integer.valueOf(fetchSize);
		Utils.autoCommit = Boolean.parseBoolean(autoCommit);
		Utils.getDefaultString(Utils.programProp.getProperty("wkStationName"), "");
	}

	//
	// Make JDBC connection
	//
	private void initDBSource()
	{
		Utils.StartTimeKeeper("initDBSource");
		//
		// Get connection
		//

		try
		{
			// The whole programProp set is handed to the driver as connection properties.
			bladeConn = DriverManager.getConnection(getURL(), Utils.programProp);
			bladeConn.setAutoCommit(Utils.autoCommit);

			log("JDBC driver " + bladeConn.getMetaData().getDriverName() + " Version = " + bladeConn.getMetaData().getDriverVersion());



		} catch (Exception ex)
		{
			// Any connection failure ends the whole JVM with status -1, not just this thread.
			log("sql exception connecting " + getURL() + " " + ex.getMessage());
			System.exit(-1);
		}


		//
		// Open log file
		//
		try
		{
			if ( taskPrefix != null && taskPrefix.length() > 0 )
			{
				// With the default prefix and number 7 the file name is "Thread_ps_07.log" under
				// OUTPUT_DIR. Append is false, so an existing file is overwritten.
				String fileName = Utils.OUTPUT_DIR + Utils.filesep + getFileName(taskPrefix, nbrFormatted) + ".log";

				fp = new BufferedWriter(new FileWriter(fileName, false));
			}

		} catch (IOException e)
		{
			e.printStackTrace();
			System.exit(-1);
		}

		Utils.StopTimeKeeper("initDBSource");
	}

	//
	// Get name for thread log file
	//
	private String getFileName(String prefix, String nbrFormatted)
	{
		return "Thread_" + prefix + "_" + nbrFormatted;
	}

	//
	// Get column value from resultset
	//
	private String getColumnValue(ResultSet rs, ResultSetMetaData metaData, int colIndex)
			throws Exception
	{

		String tmp = "";

		try
		{
			tmp = rs.getString(colIndex);
		} catch (SQLException e)
		{
			log("Col[" + colIndex + "] Error:" + e.getMessage());
			// The marker makes getResultSet drop the whole row. A real column value equal to this
			// text is treated the same way.
			return "SkipThisRow";

		}

		return (tmp);

	}

	//
	// Process result set and write to file, with user log message at end
	// Side effect = log any problem columns and skip those rows
	//
	private void getResultSet(PreparedStatement queryStatement, ResultSet reader)
			throws Exception
	{

		// A CALL that returns no result set passes null here, and nothing is written.
		if ( reader == null )
			return;

		ResultSetMetaData rsmtadta = null;
		int colCount = 0;
		int j = 0;
		StringBuffer stringbuffer = new StringBuffer();
		String tmpstring = "";
		long totalRows = 0L;

		boolean skip = false;
		String colValue = "";
		long t1 = System.currentTimeMillis();
		long t2 = t1;
		long start = 0L;

		// Statement metadata can be null for a prepared statement, so the result set's own
		// metadata is used instead.
		rsmtadta = queryStatement.getMetaData();
		if ( rsmtadta == null )
		{

			// Fall back to the result set metadata
			rsmtadta = reader.getMetaData();

		}
		colCount = rsmtadta.getColumnCount();

		start = System.currentTimeMillis();
		while (reader.next())
		{

			stringbuffer.setLength(0);
			skip = false;
			for (j = 1; j <= colCount; j++)
			{
				colValue = getColumnValue(reader, rsmtadta, j);
				stringbuffer.append(colValue == null ? "" : colValue);

				if ( colValue != null && colValue.equals("SkipThisRow") )
				{
					skip = true;
				} else
				{ // Append col separater unless last column
					if ( j != colCount )
						stringbuffer.append(colsep);
				}
			}
			// Write each row
			stringbuffer.append(linesep);
			// Skipped rows are not written but are still counted in totalRows.
			if ( !skip && fp != null )
				fp.write(stringbuffer.toString());
			totalRows++;
			// Every 10000 rows, the time since the previous checkpoint is logged and t1 moves
			// forward to that checkpoint.
			if ( ( totalRows % 10000 ) == 0 )
			{
				t2 = System.currentTimeMillis();

				log(" 10000 rows fetched in " + Utils.getElapsedTime(t1));

				t1 = t2;
			}
		}

		// Do last row count
		tmpstring = totalRows + " rows fetched in " + Utils.getElapsedTime(start);
		if ( fp != null )
			fp.write(tmpstring + linesep);
		log(tmpstring);
	}

	//
	// Execute single DB2 batch
	//
	private void db2batch(String key, Prepare prepare, int idx)
	{

		ResultSet reader = null;
		long currentTimeMillisBefore = -1L;
		boolean doRetry = true;
		String sql = prepare.getSQL(idx);
		String type = prepare.sqlType[idx];
		PreparedStatement pstmt = prepare.pstmt[idx];
		CallableStatement cstmt = prepare.cstmt[idx];
		
		// The delay applies before every statement, including blank or unprepared ones.
		if ( appDelay > 0 )
		{
			log("Delaying app by " + appDelay);
			
			try
			{
				Thread.sleep(appDelay);
			} catch (InterruptedException e) {}
		}

		// Blank entries, and statements that failed to prepare, have no prepared statement, so they
		// return before anything is timed or committed.
		if ( Pattern.matches("^\\s*$", sql) || ( pstmt == null && cstmt == null ) )
			return;

		// Execute statement and time it
		currentTimeMillisBefore = System.currentTimeMillis();
		try
		{
			// Timing is keyed by the SQL text, so identical statements share one timer in
			// GlobalSQLData.
			globalSQLData.StartTime(sql);
			if ( fp != null )
				fp.write("Starting to execute: \"" + sql + "\"" + linesep);
			// Errors while reading rows are only logged here. They skip the rollback, and the
			// commit below still runs.
			if ( type.equals("SELECT") || type.equals("VALUES") )
			{
				reader = pstmt.executeQuery();
				try
				{
					getResultSet(pstmt, reader);
				} catch (Exception e)
				{
					log("SQL=" + sql + " command=" + prepare.command);
					e.printStackTrace();
				}
			} else if ( type.equals("IUD") )
			{
				do
				{
					// Cleared on every attempt, so the loop repeats only when the -911 branch sees
					// reason text "2" with Utils.retry on.
					doRetry = false;

					try
					{
						int rows = pstmt.executeUpdate();
						if ( fp != null )
							fp.write(rows + " rows affected \"" + sql + "\"" + linesep);

					} catch (java.sql.SQLException ex)
					{
						int errorCode = ex.getErrorCode();
						globalSQLData.putErrorData(sql, errorCode);
						if ( errorCode == -911 )
						{
							if ( ex instanceof com.ibm.db2.jcc.DB2Diagnosable )
							{
								com.ibm.db2.jcc.DB2Sqlca sqlca = ( (com.ibm.db2.jcc.DB2Diagnosable)ex ).getSqlca();
								if ( sqlca != null )
								{
									String sqlerrmc = sqlca.getSqlErrmc();
									if ( sqlerrmc != null && sqlerrmc.trim().equals("2") && Utils.retry )
									{
										log("Retrying -911 RC=2 for " + sql);
										doRetry = true;
									} else
									{
										doRetry = false;
										ex.printStackTrace();
									}
								}
							}
						} else if ( errorCode == -30108 || errorCode == -803 )
						// ignore
						{
							;
						} else
						{
							doRetry = false;
							ex.printStackTrace();
						}
					}
				} while (doRetry);

			} else
			// CALL
			if ( type.equals("CALL") )
			{

				// Every result set of the call is drained through getMoreResults. A -2310 error
				// whose error text is "-911" is retried when Utils.retry is set.
				do
				{

					doRetry = false;
					try
					{
						cstmt.execute();
						reader = cstmt.getResultSet();
						getResultSet(cstmt, reader);

						while (cstmt.getMoreResults())
						{
							reader = cstmt.getResultSet();
							getResultSet(cstmt, reader);
						}

					} catch (java.sql.SQLException ex)
					{

						int errorCode = ex.getErrorCode();
						globalSQLData.putErrorData(sql, errorCode);
						if ( errorCode == -2310 )
						{

							if ( ex instanceof com.ibm.db2.jcc.DB2Diagnosable )
							{
								com.ibm.db2.jcc.DB2Sqlca sqlca = ( (com.ibm.db2.jcc.DB2Diagnosable)ex ).getSqlca();
								if ( sqlca != null )
								{
									String sqlerrmc = sqlca.getSqlErrmc();
									if ( sqlerrmc != null && sqlerrmc.trim().equals("-911") )
									{
										if ( Utils.retry )
										{
											log("Retrying -911 error for " + sql);
											doRetry = true;
										}
									} else
									{

										doRetry = false;
										ex.printStackTrace();
									}
								}
							}
						} else if ( ex.getErrorCode() == -30108 || ex.getErrorCode() == -803 )
						// ignore
						{
							;
						} else
						{

							doRetry = false;
							ex.printStackTrace();
						}
					}

					// The pause follows every attempt, successful or not. An InterruptedException
					// from it falls to the generic Exception handler, which rolls back.
					Thread.sleep(50L);

				} while (doRetry);

			} else
			{
				// OTHER statements are run as updates with no row count recorded.
				pstmt.executeUpdate();
			}

			// Measured from before StartTime, so the figure includes retries, the retry pauses and
			// file writes.
			String sqlstmt = Utils.getElapsedTime(currentTimeMillisBefore) + " for \"" + sql + "\"";
			globalSQLData.RecordTime(sql);
			if ( fp != null )
				fp.write(sqlstmt + linesep);
			log(sqlstmt);

			// Each statement is committed on its own, even inside a multi-statement command.
			bladeConn.commit();

			if ( fp != null )
				fp.write("=================================================================="
					+ linesep);

		} catch (SQLException qex)
		{
			int errorCode = qex.getErrorCode();
			globalSQLData.putErrorData(sql, errorCode);
			// A -30108 error is recorded but neither logged nor rolled back. Every other SQL error
			// rolls back the work since the last commit.
			if ( errorCode != -30108 )
			{
				log("exception executing = " + sql + " Error Code= " + qex.getErrorCode() + " Message=" + qex.getMessage());
				qex.printStackTrace();
				try
				{
					bladeConn.rollback();
				} catch (SQLException e)
				{
					e.printStackTrace();
				}
			}
		} catch (Exception qex)
		{
			// Reached by non-SQL failures such as IOException from file writes or an interrupted
			// sleep.
			log("SQL=" + sql);

			log("exception executing SQL = " + qex.getMessage());
			qex.printStackTrace();
			try
			{
				bladeConn.rollback();
			} catch (SQLException e)
			{
				e.printStackTrace();
			}
		}

		// Free up reader
		if ( reader != null )
		{
			try
			{
				reader.close();
			} catch (SQLException ex)
			{
				log("Reader.close() error " + ex.getMessage());
			}
		}

	}

	//
	// Close log file and connection
	//
	public void close()
	{
		// run does not call this, so the file and connection stay open until something else calls
		// close.
		if ( fp != null )
			try
			{
				fp.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		if ( bladeConn != null )
			try
			{
				bladeConn.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

	}

	//
	// Main run method for each thread
	//
	public void run()
	{

		Utils.plog("Starting Passenger run here");
		boolean finished = false;
		long numTransactions = 0L;
		long elapsedTime = 0; 
		long beginTime = 0;
		
		long startTime = System.currentTimeMillis();
		// Set only here, so log lines from the constructor carry no thread name.
		tname = Thread.currentThread().getName() + " ";
		long before = System.currentTimeMillis();
		long now = 0;
		
		Utils.StartTimeKeeper("Blade_" + nbrFormatted);

		do
		{
			beginTime = System.currentTimeMillis();
			// Measured at the start of a pass but checked after it. With a 60-second limit, a pass
			// starting at 59 s still leads to one more pass. run always makes at least one pass.
			elapsedTime = (beginTime - startTime) / 1000;

			for (int i = 0; i < queue.size(); i++)
			{
				String command = queue.get(i);

				// Retrieve queryIDs from command string and convert to an array of queryIDs
				String[] varargs = command.split(",", -1);

				// Create prepare object for this command
				String key = varargs[0];
				// A new Prepare is built for each command in each pass, so statements are prepared
				// and bound again every time, then freed by prepare.close.
				Prepare prepare = new Prepare(bladeConn, command, globalSQLData.getSQLArray(key));

				int size = prepare.size;
				for (int j = 0; j < size; j++)
				{
					db2batch(key, prepare, j);
				}
				now = System.currentTimeMillis();
				// The time shown runs from the end of the previous command, e.g. "Finished Run002
				// for 004 SQLs" for queue index 2.
				Utils.plog(String.format("%-10sFinished Run%03d for %03d SQLs in %6.3f secs", tname,i,size, (now-before)/1000f));
				before = now;
				// Free statements
				prepare.close();
			}

			try
			{
				bladeConn.commit();
			} catch (Exception ex)
			{
				log("Problem in commit" + ex.getMessage());
				ex.printStackTrace();
			}

			numTransactions++;

			// A positive totalTransactions takes precedence over the time limit, and it counts
			// passes over the whole queue: a value of 3 gives exactly three passes.
			if ( totalTransactions > 0 )
			{
				if ( numTransactions >= totalTransactions )
					finished = true;
			} else
			{
				finished = ( elapsedTime >= totalRunTimeInSeconds );
			}

		} while (!finished);

		Utils.StopTimeKeeper("Blade_" + nbrFormatted);
	}
}
