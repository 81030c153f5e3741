// Stand-in for IBM's JDBC driver class: there is no DB2 server here, so jdbc:db2://host:port/db is
// opened on Apache Derby's network server as jdbc:derby://host:port/memory:db, and every
// SQLException that leaves the connection or its statements is a DB2Exception with DB2's SQLCODE.
package com.ibm.db2.jcc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Driver implements Driver {
	private static final Pattern URL = Pattern.compile("jdbc:db2://([^:/]+):(\\d+)/(\\w+)");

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
			return (Connection)wrap(DriverManager.getConnection(derbyUrl, info), Connection.class);
		} catch (SQLException e) {
			throw DB2Exception.of(e);
		}
	}

	// The connection and the statements it prepares are wrapped, so their SQLExceptions leave as
	// DB2Exceptions.
	private static Object wrap(Object target, Class<?> type) {
		InvocationHandler handler = (Object proxy, Method method, Object[] args) -> {
			try {
				Object result = method.invoke(target, args);
				return result instanceof Statement ? wrap(result, method.getReturnType()) : result;
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw cause instanceof SQLException ? DB2Exception.of((SQLException)cause) : cause;
			}
		};
		return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class<?>[] { type }, handler);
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
