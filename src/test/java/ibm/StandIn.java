/*
 * Tests call connect, sql or run, and each of these calls start first, which does its work only
 * once per JVM. The server, the database and the properties it sets up are shared by every test
 * class.
 */
package ibm;

import java.io.FileWriter;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Starts the stand-in server once in the test JVM on a free loopback port, points the programs'
 * properties file at it and runs their main methods with standard output captured.
 */
class StandIn {
	/**
	 * Null until start finishes, so it also marks the server as started; if start fails it stays
	 * null and the next call tries again.
	 */
	static String url;
	static Properties props = new Properties();

	static synchronized void start() throws Exception {
		if (url != null)
			return;
		// Deadlocks are found after 1 second instead of 20.
		System.setProperty("derby.locks.deadlockTimeout", "1");
		System.setProperty("derby.stream.error.file", "target/derby.log");
		int port;
		// Port 0 lets the system pick a free loopback port, which is released again before Derby
		// binds to it.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		NetworkServerControl server = new NetworkServerControl(InetAddress.getLoopbackAddress(), port);
		server.start(null);
		// Waits up to about 5 seconds (50 pings, 100 ms apart); if the server never answers, the
		// loop just ends and the first connection fails instead.
		for (int i = 0; i < 50; i++) {
			try {
				server.ping();
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		String[][] values = { { "server", "localhost" }, { "port", "" + port }, { "dbName", "test" },
				{ "user", "tester" }, { "password", "secret" }, { "clientProgramName", "pstest" },
				{ "taskPrefix", "ps" } };
		for (String[] v : values)
			props.setProperty(v[0], v[1]);
		File file = File.createTempFile("connection", ".properties");
		try (FileWriter w = new FileWriter(file)) {
			props.store(w, null);
		}
		System.setProperty("db2.jcc.propertiesFile", file.getPath());
		// Loading the class runs its static block, which registers the driver with DriverManager
		// before url is used.
		Class.forName("com.ibm.db2.jcc.DB2Driver");
		url = "jdbc:db2://localhost:" + port + "/test";
	}

	/**
	 * With autocommit, each statement passed to sql takes effect at once and is seen by the
	 * programs' own connections.
	 */
	static Connection connect() throws Exception {
		start();
		Connection con = DriverManager.getConnection(url, props);
		con.setAutoCommit(true);
		return con;
	}

	static void sql(String... statements) throws Exception {
		try (Connection con = connect()) {
			for (String s : statements)
				con.createStatement().execute(s);
		}
	}

	static File write(File dir, String name, String text) throws Exception {
		File f = new File(dir, name);
		Files.writeString(f.toPath(), text);
		return f;
	}

	// Runs main in dir (OUTPUT_DIR) and gives back what it printed, standard error included.
	static String run(File dir, String mainClass, String... args) throws Exception {
		start();
		Utils.OUTPUT_DIR = dir.getPath();
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		System.setErr(System.out);
		try {
			// The cast passes args as main's single array argument instead of spreading it as
			// varargs; an exception from main comes back wrapped in InvocationTargetException.
			Class.forName(mainClass).getMethod("main", String[].class).invoke(null, (Object)args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		out.print(buf);
		return buf.toString();
	}
}
