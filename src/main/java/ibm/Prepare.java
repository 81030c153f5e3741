package ibm;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.regex.Pattern;

/**
 * Prepares the SQLs of one command on a connection and binds the command's comma-separated fields
 * to their parameter markers in order.
 */
public class Prepare
{
	private int[] numVars;
	private int[] offsetVars;

	public PreparedStatement[] pstmt;
	public CallableStatement[] cstmt;
	public String[] sqlType;
	private String[] sqlArray;
	private String[] varArgs;
	public int size;
	public String command;

	//
	// Constructor
	//
	public Prepare(Connection con, String command, String[] sqlArray)
	{

		// Save command and sqls
		this.command = command;
		this.sqlArray = sqlArray;
		int size = sqlArray.length;
		int offset = 0;

		// pull out variable names i.e. qIDs for this run
		varArgs = command.split(",", -1);

		// array for num params for each sql
		numVars = new int[size];
		offsetVars = new int[size];

		//  Loop through SQLs and save num variable list i.e. number of parms to bind
		for (int i = 0; i < size; i++)
		{
			// Count number of parms
			numVars[i] = Utils.countParams(sqlArray[i], '?');
			offsetVars[i] = offset;
			offset += numVars[i];
		}

		// Prepare and bind to this connection
		prepare(con);
		bind();

	}

	// Get single SQL
	public String getSQL(int ix)
	{
		return sqlArray[ix];
	}

	// Get all SQLs
	public String[] getSQLs()
	{
		return sqlArray;
	}

	//  Prepare SQL statement types
	private void prepare(Connection con)
	{
		size = sqlArray.length;

		// Prepared statement and callable statement arrays
		pstmt = new PreparedStatement[size];
		cstmt = new CallableStatement[size];
		sqlType = new String[size];

		// Loop thru each sql and prepare as the appropriate statement
		for (int i = 0; i < size; i++)
		{
			String sql = sqlArray[i];

			// Account for blank sql
			if ( Pattern.matches("^\\s*$", sql) )
			{
				// Account for blank sql
				continue;
			} else
			// PREPARE SQL STATEMENT
			{
				// The type comes from the first word, ignoring case. Pattern.matches must cover
				// the whole text and "." does not match a line break. So a statement spread over
				// several lines falls through to OTHER and is run with executeUpdate.
				try
				{
					// Prepare as choose statement type based on first word
					if ( Pattern.matches("^\\s*values.*", sql.toLowerCase()) )
					{
						pstmt[i] = con.prepareStatement(sql);
						pstmt[i].setFetchSize(Utils.fetchSize);
						sqlType[i] = "VALUES";
					} else if ( Pattern.matches("^\\s*select.*", sql.toLowerCase()) )
					{
						pstmt[i] = con.prepareStatement(sql);
						pstmt[i].setFetchSize(Utils.fetchSize);
						sqlType[i] = "SELECT";

					// I/U/D
					} else if ( Pattern.matches("^\\s*(insert|update|delete).*", sql.toLowerCase()) )
					{
						sqlType[i] = "IUD";
						pstmt[i] = con.prepareStatement(sql);
					} else
					// CALL
					if ( Pattern.matches("^\\s*(call).*", sql.toLowerCase()) )
					{
						sqlType[i] = "CALL";
						cstmt[i] = con.prepareCall(sql);
					} else
					// OTHER
					{
						sqlType[i] = "OTHER";
						pstmt[i] = con.prepareStatement(sql);
					}
				} catch (SQLException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	//  Bind all variables to prepare statements
	private void bind()
	{
		int i,j,k;
		String value = "";
		int offset = 0;

		// Loop thru all SQLs
		for (i = 0; i < size; i++)
		{

			// There may be no params if all literals
			if ( numVars[i] > 0 )
			{

				// Loop thru the vars and bind
				// Note array for parm status ranges 0-n. Calculate array index
				for (j = 1; j <= numVars[i]; j++)
				{
					// A statement that failed to prepare has nothing to bind.
					if ( pstmt[i] == null && cstmt[i] == null )
						break;
					// Field 0 is the key, so parameter values start at index 1 and run on across
					// the SQLs. For "Q1,a,b,c" with two markers in the first SQL and one in the
					// second, the first binds a and b and the second binds c. Fewer fields than
					// markers throws ArrayIndexOutOfBoundsException.
					value = varArgs[offset + j];
					try
					{
						// Every value is bound as a string. CALL statements bind on the callable
						// array because their pstmt slot is null.
						if ( "CALL".equals(sqlType[i]) )
						{
							cstmt[i].setString(j, value);
						} else
						{
							pstmt[i].setString(j, value);
						}

					} catch (SQLException e)
					{
						StringBuilder sb = new StringBuilder();

						sb.append("SQL=" + sqlArray[i] + Utils.linesep);

						sb.append("Params=");
						if ( numVars[i] > 0 )
						{
							for (k=1;k<=numVars[i];k++)
							{
								if (k > 1)
									sb.append(",");
								sb.append(varArgs[offset + k]);
							}

						}
						sb.append(Utils.linesep + "Value causing error=" + value + Utils.linesep);
						
						System.out.println(sb.toString());

						e.printStackTrace();

					}
				}
				offset += numVars[i];
			}
		}
	}


	//  Close all statements
	public void close()
	{
		for (int i = 0; i < size; i++)
		{

			try
			{
				// Blank entries hold null here and are skipped.
				if ( pstmt[i] != null )
					pstmt[i].close();
				if ( cstmt[i] != null )
					cstmt[i].close();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
