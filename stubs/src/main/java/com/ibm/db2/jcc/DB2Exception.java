// Stand-in for the DB2-style SQLException of IBM's JDBC driver: the error code is the SQLCODE that
// DB2 gives, mapped from the SQLSTATE of Apache Derby, which plays the server here, and the SQLCA
// carries the reason code of a -911.
package com.ibm.db2.jcc;

import java.sql.SQLException;

public class DB2Exception extends SQLException implements DB2Diagnosable {
	private final DB2Sqlca sqlca;

	public DB2Exception(String reason, String sqlState, int sqlCode, String sqlErrmc, Throwable cause) {
		super(reason, sqlState, sqlCode, cause);
		sqlca = new DB2Sqlca(sqlErrmc);
	}

	public DB2Sqlca getSqlca() {
		return sqlca;
	}

	// Derby's SQLSTATEs that have a DB2 SQLCODE; any other keeps the code Derby gives.
	static DB2Exception of(SQLException e) {
		if (e instanceof DB2Exception)
			return (DB2Exception)e;
		String state = e.getSQLState() == null ? "" : e.getSQLState();
		switch (state) {
		case "23505":	// duplicate key
			return new DB2Exception(e.getMessage(), state, -803, null, e);
		case "40001":	// deadlock, reason 2
			return new DB2Exception(e.getMessage(), state, -911, "2", e);
		case "40XL1":	// lock timeout, reason 68
			return new DB2Exception(e.getMessage(), state, -911, "68", e);
		case "42X05":	// undefined table
			return new DB2Exception(e.getMessage(), state, -204, null, e);
		default:
			return new DB2Exception(e.getMessage(), state, e.getErrorCode(), null, e);
		}
	}
}
