package ibm;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Holds the execution count, total elapsed milliseconds and per-code error counts for one SQL.
 */
public class SQLTimerData
{
	private Stopwatch watch;
	private int NumExecutions;
	private long ElapsedTime;
	private HashMap<Integer, Integer> errorMap = null;

	/**
	 * Constructor
	 */

	public SQLTimerData()
	{
		NumExecutions = 0;
		ElapsedTime = 0;
		watch = new Stopwatch();
	}

	//
	//  Returns true if any errors have been recorded.
	//
	public boolean ErrorsExist()
	{

		if ( errorMap != null && !errorMap.isEmpty() )
		{
			return true;
		} else
		{
			return false;
		}
	}

	//
	//  Get a printable report of errors.  Blank if no errors
	//
	public String PrintErrors()
	{

		int errorCode;
		Integer errorCount;
		StringBuilder sb;
		Iterator<Integer> it;

		if ( errorMap != null )
		{
			sb = new StringBuilder();
			sb.append(String.format("%1$10s %2$11s", "Error Code", "Error Count") + Utils.linesep);

			// HashMap iteration order is unspecified, so error codes appear in no fixed order.
			for (it = errorMap.keySet().iterator(); it.hasNext();)
			{
				errorCode = it.next();
				errorCount = errorMap.get(errorCode);
				sb.append(String.format("%1$10d %2$11d", errorCode, errorCount) + Utils.linesep);
			}
			return sb.toString();
		} else
		{
			return "";
		}
	}

	//
	//  Put an return code into map.  If it is already there, increment the count
	//
	public void putErrorData(int errorCode)
	{

		if ( errorMap == null )
			errorMap = new HashMap<Integer, Integer>();

		if ( errorMap.containsKey(errorCode) )
		{
			errorMap.put(errorCode, errorMap.get(errorCode) + 1);
		} else
		{
			errorMap.put(errorCode, 1);
		}
	}

	/**
	 * RecordTime record the time of the end time in milliseconds
	 */
	public void RecordTime()
	{
		watch.stop();
		ElapsedTime += watch.getElapsedTime();
	}

	/**
	 * StartTime record the start time in milliseconds
	 */
	public void StartTime()
	{
		// The execution is counted at start, so a start without a later RecordTime adds to the
		// count but not to the time, which lowers the average.
		watch.reset();
		watch.start();
		NumExecutions++;
	}

	/**
	 * toTotalTime output the total time for the SQLs
	 */
	public String toTotalTime()
	{
		return String.format("%20.3f", (float)( 1.0 * ElapsedTime / 1000 ));
	}

	/**
	 * toAvgTime output the avg time for the SQLs
	 */
	public String toAvgTime()
	{
		if ( NumExecutions == 0 )
		{
			return String.format("%20.3f", 0.0f);
		} else
		{
			return String.format("%20.3f", (float)( 1.0 * ElapsedTime ) / ( 1000.0 * NumExecutions ));
		}
	}

	/**
	 * Getters
	 */
	public long getNumExecutions()
	{
		return NumExecutions;
	}

	public float getElapsedTime()
	{
		return (float)ElapsedTime / 1000;
	}

	public float getAvgTime()
	{
		// With no executions this is 0/0 and returns NaN, which toAvgTime guards against. For
		// example, 1500 ms over 3 executions gives 0.5.
		return (float)ElapsedTime / ( 1000.0f * NumExecutions );
	}

	/**
	 * Clear clear the errors tracked
	 */
	public void clear()
	{
		if ( errorMap != null )
			errorMap.clear();
	}
}
