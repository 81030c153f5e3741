/*
 * Tracks execution counts and timings for one host between samples. One path builds an instance
 * from a count, stamps its creation time and adds later counts with addCumulativeExecutions;
 * callers compare creation times and cumulative counts of two instances. The other path, storeTPS,
 * takes running counter and server-time readings, turns them into per-interval deltas, and adds
 * those to cumulative totals. Every delta is clamped to zero when the new reading is not larger
 * than the old one.
 */
package ibm;

public class ExecData {
	/**
	 * False until the first storeTPS call, which uses it to make the first client-time interval
	 * zero.
	 */
	boolean aged =false;
	private long oldCurrentExecutions;
	private long newCurrentExecutions;
	private long elapsedCurrentExecution;
	private long cumulativeCurrentExecutions = 0;
	private long creationTime;
	private float oldServerTime;
	private float newServerTime;
	private float elapsedServerTime;
	private float cumulativeServerTime = 0;
	private long oldClientTime;
	private long newClientTime;
	private long elapsedClientTime;
	private long cumulativeClientTime = 0;
	
	public  ExecData(){
	}
	/**
	 * Both the cumulative and the latest counter start at numExecution, so a first reading of 100
	 * counts as 100 executions.
	 */
	public ExecData(long numExecution){
		cumulativeCurrentExecutions = numExecution;
		elapsedCurrentExecution = 0;
		oldCurrentExecutions = 0;
		newCurrentExecutions = numExecution;
		creationTime = System.currentTimeMillis();
	}
	/**
	 * With 100 stored, a reading of 150 gives an elapsed count of 50, while a drop to 80 gives 0;
	 * the cumulative count is left unchanged.
	 */
	public void setExecution(long numExecutions){
		oldCurrentExecutions = newCurrentExecutions;  
		newCurrentExecutions = numExecutions;
		if ( newCurrentExecutions > oldCurrentExecutions){
			elapsedCurrentExecution = newCurrentExecutions - oldCurrentExecutions;
		}else{
			elapsedCurrentExecution = 0; 				
		}
		
	}
	public long getCumulativeExecutions(){
		return cumulativeCurrentExecutions;
	}
	/**
	 * A timestamp in milliseconds, so callers subtract the values of two instances.
	 */
	public long getCreationTime(){
		return creationTime;
	}
	public void addCumulativeExecutions(long numExecutions){
		cumulativeCurrentExecutions += numExecutions;
	}
	public float getCumulativeServerTime(){
		return cumulativeServerTime;
	}

	public void setElapsed(long elapsedExecution){
		elapsedCurrentExecution = elapsedExecution;
	}
	/**
	 * Example: stored counter 100 and server time 2.0, then a call with 160 and 4.5 gives 60
	 * elapsed executions and 2.5 elapsed server seconds, both added to the cumulative totals.
	 */
	public void storeTPS(int currentNumExec, float currentTime){
		//counter
		oldCurrentExecutions = newCurrentExecutions;  
		newCurrentExecutions = currentNumExec;
		if ( newCurrentExecutions > oldCurrentExecutions){
			elapsedCurrentExecution = newCurrentExecutions - oldCurrentExecutions;
		}else{
			elapsedCurrentExecution = 0; 				
		}
		cumulativeCurrentExecutions += elapsedCurrentExecution;
		//Server time
		oldServerTime = newServerTime; 
		newServerTime = currentTime;

		if ( newServerTime > oldServerTime){
			elapsedServerTime = newServerTime - oldServerTime;
		}else{
			elapsedServerTime = 0;
		}
		cumulativeServerTime += elapsedServerTime;
		//Client Timer
		oldClientTime = newClientTime;
		newClientTime = System.currentTimeMillis();
		// On the first call old and new client times are made equal, so the first interval counts
		// as zero seconds.
		if ( !aged ) { 
			oldClientTime = newClientTime;
		}
		if ( newClientTime > oldClientTime){
			// Integer division truncates to whole seconds: 1999 ms gives 1 and 999 ms gives 0.
			elapsedClientTime = (newClientTime - oldClientTime) / 1000;
		}else{
			elapsedClientTime = 0;
		}
		cumulativeClientTime += elapsedClientTime;
		
		if ( !aged ) {
			aged = true;
		}
	}
	public long getElapsedCurrentExecution() {
		return elapsedCurrentExecution;
	}
	public float getServerElapsedTime(){
		return elapsedServerTime;
	}
	public float getClientElapsedTime(){
		return elapsedClientTime;
	}
	/**
	 * Example: 50 executions over 2.5 server seconds gives 20.0.
	 */
	public float getElapsedServerTPS(){
		/*
		 * if time starting zero. just return 0.0 to avoid an infinite
		 * result.
		 */
		return 
			( elapsedServerTime == 0.0 ? 0.0f: 
										(elapsedCurrentExecution / elapsedServerTime ));
	}
	/**
	 * The cast avoids integer division: 7 executions over 2 seconds gives 3.5 instead of 3.
	 */
	public float getElapsedClientTPS(){
		return 
			( elapsedClientTime == 0 ? 0.0f: 
										((float) elapsedCurrentExecution / elapsedClientTime ));
	}
	public long getCumulativeClientTime() {
		return cumulativeClientTime;
	}
}
