// Stand-in for the SQLCA of IBM's JDBC driver: only the message tokens (SQLERRMC) that callers read.
package com.ibm.db2.jcc;

public class DB2Sqlca {
	private final String sqlErrmc;

	public DB2Sqlca(String sqlErrmc) {
		this.sqlErrmc = sqlErrmc;
	}

	public String getSqlErrmc() {
		return sqlErrmc;
	}
}
