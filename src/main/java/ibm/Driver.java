/*
 * Runs a workload of SQL command lines across a pool of worker threads and prints timing reports
 * when it ends. main parses ten positional arguments into static fields and Utils settings, then
 * builds a Driver, whose constructor reads the command file and loads each command's SQL into a
 * shared GlobalSQLData. run() spreads the commands over Passengers workers, runs them in a fixed
 * pool, and waits for the pool to drain. When print mode is off, a separate RunReport task samples
 * host data in the background. After the workers finish, main prints reports chosen by the print
 * and tpsreport flags and closes everything.
 */
package ibm;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class Driver {
	/**
	 * Set by main from args[4] and read by readCommands, so main must assign it before a Driver is
	 * constructed.
	 */
	private static String COMMAND_FILE;
	/**
	 * Requested worker count from args[5]; readCommands lowers it to the number of commands when
	 * there are fewer.
	 */
	private static int threads;
	private static int totalCommands = 1;
	private ExecutorService bladeService = null;
	private ExecutorService reportService = null;
	private Passengers[] blades;
	private static int totalRunTimeInSeconds = 0;
	private static long totalTransactions;
	private static long appDelay;
	private String[] commands;
	private GlobalSQLData globalSQLData;

	/**
	 * Copies the static run limits into Utils before anything else reads them, so main must set
	 * totalTransactions, totalRunTimeInSeconds and appDelay first. Reading commands here also
	 * fixes threads and totalCommands before init uses them.
	 */
	public Driver() {
		Utils.totalTransactions = totalTransactions;
		Utils.totalRunTimeInSeconds = totalRunTimeInSeconds;
		Utils.appDelay = appDelay;
		// read commands.
		commands = readCommands();
		globalSQLData = new GlobalSQLData(commands);
	}

	/**
	 * Closes each worker, then the shared SQL data, then the debug log writer if one was opened;
	 * it needs the blades array that init builds, so run must have been called first.
	 */
	public void cleanup() {
		for (int i = 0; i < threads; i++) {
			blades[i].close();
		}
		globalSQLData.close();
		try {
			if (Utils.logfp != null)
				Utils.logfp.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Commands are dealt round-robin by index modulo threads: with 5 commands and 2 threads, blade
	 * 0 gets commands 0, 2 and 4 and blade 1 gets 1 and 3. Because readCommands caps threads at
	 * the command count, every blade gets at least one command when threads is positive.
	 */
	private void init() {
		// create passengers
		blades = new Passengers[threads];
		// initialize passengers
		for (int i = 0; i < threads; i++) {
			blades[i] = new Passengers(globalSQLData, i);
		}
		// distribute commands to passengers
		for (int i = 0; i < totalCommands; i++) {
			blades[i % threads].add(commands[i]);
		}
		// Outside print mode, debug output goes to debug.log under the output directory, emptied
		// first and then opened for appending; a failure to open it ends the process.
		if (!Utils.print) {
			// just track debug in disk file.
			try {
				String fileName = Utils.OUTPUT_DIR + "/" + "debug.log";
				Utils.truncateFile(fileName);
				Utils.logfp = new BufferedWriter(new FileWriter(
						fileName, true));
			} catch (IOException e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}
	}

	/**
	 * Runs init first so the workers and log file exist, starts the reporter when print mode is
	 * off, and only returns after the worker pool and then the reporter pool have terminated.
	 */
	public void run() {
		// initialize blades
		init();
		RunReport runReport = null;
		if (!Utils.print) {
			Utils.plog("Before start of RunReport thread");
			// run reporter thread
			runReport = new RunReport(globalSQLData);
			// make first connection to get initial values for host map
			runReport.getHostSQLData(true);
			reportService = Executors.newFixedThreadPool(1);
			reportService.execute(runReport);
		}
		// run apps themselves
		// A command file with no commands leaves no threads, and a pool needs at least one.
		bladeService = Executors.newFixedThreadPool(Math.max(threads, 1));
		Utils.plog("Starting Blades");
		for (int i = 0; i < threads; i++) {
			bladeService.execute(blades[i]);
		}
		// shutdown executor service
		bladeService.shutdown();
		// Loop until all threads are finished
		while (!bladeService.isTerminated()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// once done with application, stop monitor task
		if (!Utils.print) {
			// The reporter is told to stop before its pool is shut down, because the polling loop
			// below waits for its task to end.
			runReport.stop();
			// shutdown executor service
			reportService.shutdown();
			// Loop until all threads are finished
			while (!reportService.isTerminated()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			runReport.close();
		}
	}

	/**
	 * Keeps every line except blank ones and those whose first non-blank text is "--" or "#": "
	 * -- note" and "# x" are skipped, while "q1,5" is kept. A missing or unreadable file ends the
	 * process.
	 */
	private String[] readCommands() {
		ArrayList<String> commandLines = new ArrayList<String>();
		try {
			LineNumberReader r = new LineNumberReader(new FileReader(
					COMMAND_FILE));
			String line;
			while ((line = r.readLine()) != null) {
				if (Pattern.matches("^\\s*?--.*", line))
					continue;
				if (Pattern.matches("^\\s*$", line))
					continue;
				if (Pattern.matches("^\\s*#.*", line))
					continue;
				commandLines.add(line);
			}
			r.close();
		} catch (FileNotFoundException e) {
			log("Configuration file '" + COMMAND_FILE
					+ "' not found. Existing ...");
			System.exit(-1);
		} catch (Exception ex) {
			log("Error reading commands command  file '" + COMMAND_FILE + "'");
			System.exit(-1);
		}
		totalCommands = commandLines.size();
		log("Configuration file loaded: '" + COMMAND_FILE + "'");
		// For example, 8 requested threads with 3 commands leaves threads at 3.
		if (totalCommands < threads) {
			threads = totalCommands;
		}

		String[] commands = new String[totalCommands];
		int i = 0;
		for (Iterator<String> itr = commandLines.iterator(); itr.hasNext();) {
			String line = itr.next();
			commands[i] = line;
			i++;
		}
		return commands;
	}

	private static void log(String s) {
		Utils.log(s);
	}

	/**
	 * Fewer than ten arguments prints usage and exits; any arguments beyond the tenth are ignored.
	 */
	public static void main(String[] args) {
		if (args.length < 10) {
			System.out
					.println("usage: java -Xmx600m -Ddb2.jcc.propertiesFile=./conn.properties -DOUTPUT_DIR=/db2home/taskman/logs ibm.Driver perfstatprint[true|false] print[true|false] tpsreport[true|false] reportDisplayTimeIntervalInSec command_file threads Iterations appDelay retryDeadLockFailSQL[true|false] logFile");
			System.out
					.println("if you specify iterations as 100L --> It will run 100 iterations of same run");
			System.out
					.println("if you specify iterations as 100  --> It will run same run for 100 seconds.");
			System.exit(-1);
		}
		Utils.programProp = Utils
				.loadProgramProperties("db2.jcc.propertiesFile");
		Utils.perfStatPrint = Boolean.parseBoolean(args[0]);
		Utils.print = Boolean.parseBoolean(args[1]);
		Utils.tpsreport = Boolean.parseBoolean(args[2]);
		Utils.reportDisplayTimeIntervalInSec = Integer
				.valueOf(args[3]);
		COMMAND_FILE = args[4];
		threads = Integer.parseInt(args[5]);
		String iterations = args[6];
		appDelay = Long.valueOf(args[7]);
		Utils.retry = Boolean.parseBoolean(args[8]);
		String logFile = args[9];

		Utils.createOutputDir();
		// An empty logFile argument leaves standard output and error unchanged.
		if (logFile.length() > 0) {
			Utils.ReplaceStandardOutput(logFile);
			Utils.ReplaceStandardError(logFile);
		}
		log("OS Type:" + Utils.osType);
		log("perfstatprint:" + Utils.perfStatPrint);
		log("print:" + Utils.print);
		log("tpsreport:" + Utils.tpsreport);
		log("reportDisplayTimeIntervalInSec:"
				+ Utils.reportDisplayTimeIntervalInSec);
		log("COMMAND_FILE:" + COMMAND_FILE);
		log("threads:" + threads);
		// A trailing L in either case means a transaction count: "100L" sets totalTransactions to
		// 100 and runtime to 0, while "100" sets a 100-second runtime and zero transactions. A
		// value that is not a number throws NumberFormatException.
		if (iterations.toUpperCase().endsWith("L")) {
			totalTransactions = Long.valueOf(iterations.substring(0,
					iterations.length() - 1));
			totalRunTimeInSeconds = 0;
			log("totalTransactions:" + totalTransactions);
		} else {
			totalTransactions = 0;
			totalRunTimeInSeconds = Integer.parseInt(iterations);
			log("totalRunTimeInSeconds:" + totalRunTimeInSeconds);
		}
		log("appDelay:" + appDelay);
		log("retry:" + Utils.retry);
		log("logFile:" + logFile);
		Utils.StartTimeKeeper("MainProgram");

		// Constructed only after all statics are set, since the constructor copies them into Utils
		// and reads the command file.
		Driver pg = new Driver();
		// start running workload
		pg.run();
		// The per-SQL elapsed-time report runs only in print mode; the host and error-code reports
		// below run only when print mode is off.
		if (Utils.print) {
			pg.globalSQLData.RunSQLElapsedTimeReport();
		}

		if (!Utils.tpsreport) {
			Utils.RunTimeReport();
		}

		Utils.StopTimeKeeper("MainProgram");
		if (!Utils.print) {
			pg.globalSQLData.RunHostReport();
			pg.globalSQLData.RunSQLErrorCodeReport();
		}
		pg.cleanup();
	}

}
