// Stand-in for the interface of IBM's JDBC driver that DB2 exceptions implement: it hands out the
// SQLCA, whose message tokens hold the reason code of an error such as -911.
package com.ibm.db2.jcc;

public interface DB2Diagnosable {
	DB2Sqlca getSqlca();
}
