// Stand-in for IBM's JDBC driver class: there is no DB2 server here, so jdbc:db2://host:port/db is
// opened on Apache Derby's network server as jdbc:derby://host:port/memory:db, and every
// SQLException that leaves the connection or its statements is a DB2Exception with DB2's SQLCODE.
// Each execute of a statement prepared through it is recorded as an activity of the connection's
// clientProgramName (see Recorder), which the stand-in's monitor functions (standin.Monitor) read.
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Driver implements Driver {
	private static final Pattern URL = Pattern.compile("jdbc:db2://([^:/]+):(\\d+)/(\\w+)");
	// Derby refuses schema names that begin with SYS, and finds unqualified functions only in the
	// current schema, so the monitor's names are pointed at the stand-in's schema.
	private static final Pattern SYSIBMADM = Pattern.compile("(?i)\\bsysibmadm\\.");
	private static final Pattern MON_GET = Pattern.compile("(?i)(?<![.\\w])(mon_get_\\w+)\\s*\\(");
	private static final Pattern WLM = Pattern.compile("(?is)\\s*(create|alter|drop)\\s+(workload|service\\s+class)\\s+(\\w+)(.*)");
	private static final Pattern APPLNAME = Pattern.compile("(?i)applname\\s*\\(\\s*'([^']*)'");
	// The stand-in's objects, made on the first connection to a database
	private static final String[] MONITOR = {
		"create schema standin",
		"create table standin.activity (applname varchar(128), stmt_text varchar(32672), completed smallint, elapsed_ms bigint)",
		"create table standin.db2_member (id smallint, home_host varchar(255))",
		"insert into standin.db2_member values (0, ?)",
		"create table standin.wlm (kind varchar(16) not null, name varchar(128) not null, applname varchar(128), primary key (kind, name))",
		"create function standin.mon_get_pkg_cache_stmt(section_type char(1), executable_id varchar(32) for bit data,"
			+ " search_args varchar(1024), member int) returns table (member smallint, num_executions bigint, stmt_text varchar(32672))"
			+ " language java parameter style derby_jdbc_result_set reads sql data external name 'standin.Monitor.pkgCacheStmt'",
		"create function standin.mon_get_workload(name varchar(128), member int) returns table (member smallint,"
			+ " act_completed_total bigint, act_aborted_total bigint, total_act_time bigint)"
			+ " language java parameter style derby_jdbc_result_set reads sql data external name 'standin.Monitor.workload'"
	};

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(url);
		if (!m.matches())
			return null;
		String derbyUrl = "jdbc:derby://" + m.group(1) + ":" + m.group(2) + "/memory:" + m.group(3) + ";create=true";
		try {
			Recorder recorder = new Recorder(derbyUrl, info, m.group(1));
			return (Connection)wrap(DriverManager.getConnection(derbyUrl, info), Connection.class, recorder, null);
		} catch (SQLException e) {
			throw DB2Exception.of(e);
		}
	}

	// The connection and the statements it makes are wrapped, so their SQLExceptions leave as
	// DB2Exceptions; sql is a statement's text as prepared, whose executes are recorded.
	private static Object wrap(Object target, Class<?> type, Recorder recorder, String sql) {
		InvocationHandler handler = (Object proxy, Method method, Object[] args) -> {
			String name = method.getName();
			String text = null;
			if (target instanceof Connection && name.startsWith("prepare")) {
				text = (String)args[0];
				Matcher wlm = WLM.matcher(text);
				if (wlm.matches())
					return recorder.wlmStatement(wlm, text);
				args[0] = MON_GET.matcher(SYSIBMADM.matcher(text).replaceAll("STANDIN.")).replaceAll("STANDIN.$1(");
			}
			long start = System.currentTimeMillis();
			boolean completed = false;
			try {
				Object result = method.invoke(target, args);
				completed = true;
				return result instanceof Statement ? wrap(result, method.getReturnType(), recorder, text) : result;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw cause instanceof SQLException ? DB2Exception.of((SQLException)cause) : cause;
			} finally {
				if (sql != null && name.startsWith("execute"))
					recorder.record(sql, completed, System.currentTimeMillis() - start);
				else if (target instanceof Connection && name.equals("close"))
					recorder.con.close();
			}
		};
		return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	// The stand-in's own autocommit connection beside each caller's: it records the activities and
	// keeps the WLM objects, which every process connected to the server sees and which the
	// caller's commit or rollback does not touch.
	private static class Recorder {
		final Connection con;
		final PreparedStatement insert;
		final String applName;

		Recorder(String derbyUrl, Properties info, String host) throws SQLException {
			con = DriverManager.getConnection(derbyUrl, info);
			applName = info.getProperty("clientProgramName", "");
			if (!con.getMetaData().getSchemas(null, "STANDIN").next()) {
				con.setAutoCommit(false);
				try {
					for (String sql : MONITOR) {
						PreparedStatement ps = con.prepareStatement(sql);
						if (sql.contains("?"))
							ps.setString(1, host);
						ps.execute();
						ps.close();
					}
					con.commit();
				} catch (SQLException e) {
					con.rollback();
					// X0Y68: another connection made them first.
					if (!"X0Y68".equals(e.getSQLState()))
						throw e;
				}
				con.setAutoCommit(true);
			}
			insert = con.prepareStatement("insert into standin.activity values (?, ?, ?, ?)");
		}

		synchronized void record(String sql, boolean completed, long ms) throws SQLException {
			insert.setString(1, applName);
			insert.setString(2, sql.length() > 32672 ? sql.substring(0, 32672) : sql);
			insert.setShort(3, (short)(completed ? 1 : 0));
			insert.setLong(4, ms);
			insert.executeUpdate();
		}

		// A statement that runs CREATE, ALTER or DROP of a workload or service class on
		// STANDIN.WLM: ALTER or DROP of a missing object fails with -204, CREATE of an existing one
		// with -601.
		PreparedStatement wlmStatement(Matcher wlm, String text) {
			InvocationHandler handler = (Object proxy, Method method, Object[] args) -> {
				if (method.getName().equals("execute")) {
					long start = System.currentTimeMillis();
					boolean completed = false;
					try {
						wlm(wlm.group(1).toLowerCase(), wlm.group(2).toUpperCase().replaceAll("\\s+", " "),
								wlm.group(3).toUpperCase(), wlm.group(4));
						completed = true;
					} catch (SQLException e) {
						throw DB2Exception.of(e);
					} finally {
						record(text, completed, System.currentTimeMillis() - start);
					}
					return false;
				}
				if (method.getName().equals("close"))
					return null;
				throw new SQLFeatureNotSupportedException(method.getName());
			};
			return (PreparedStatement)Proxy.newProxyInstance(DB2Driver.class.getClassLoader(),
					new Class<?>[] { PreparedStatement.class }, handler);
		}

		private synchronized void wlm(String verb, String kind, String name, String rest) throws SQLException {
			PreparedStatement ps;
			if (verb.equals("create")) {
				ps = con.prepareStatement("insert into standin.wlm values (?, ?, ?)");
				Matcher applname = APPLNAME.matcher(rest);
				ps.setString(3, applname.find() ? applname.group(1) : null);
			} else if (verb.equals("alter")) {
				ps = con.prepareStatement("update standin.wlm set kind = kind where kind = ? and name = ?");
			} else {
				ps = con.prepareStatement("delete from standin.wlm where kind = ? and name = ?");
			}
			ps.setString(1, kind);
			ps.setString(2, name);
			try {
				if (ps.executeUpdate() == 0)
					throw new DB2Exception(kind + " " + name + " is an undefined name.", "42704", -204, name, null);
			} catch (SQLException e) {
				if ("23505".equals(e.getSQLState()))
					throw new DB2Exception(kind + " " + name + " already exists.", "42710", -601, name, e);
				throw e;
			} finally {
				ps.close();
			}
		}
	}

	public boolean acceptsURL(String url) {
		return URL.matcher(url).matches();
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
