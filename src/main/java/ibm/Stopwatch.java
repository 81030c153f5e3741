package ibm;

/**
 * Measures the milliseconds between start and stop; while running, up to now. reset clears it.
 */
public class Stopwatch {
	private long startTime = 0;
	private long stopTime = 0;
	private boolean running = false;

	public void start() {
		startTime = System.currentTimeMillis();
		running = true;
	}

	public void stop() {
		stopTime = System.currentTimeMillis();
		running = false;
	}

	public void reset() {
		startTime = 0;
		stopTime = 0;
		running = false;
	}

	public long getElapsedTime() {
		return (running ? System.currentTimeMillis() : stopTime) - startTime;
	}

	public String toString() {
		return getElapsedTime() + " ms";
	}
}
