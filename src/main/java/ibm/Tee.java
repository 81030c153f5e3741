package ibm;

import java.io.PrintStream;

/**
 * A PrintStream that writes everything to both streams it is built on, e.g. the console and a
 * log file.
 */
public class Tee extends PrintStream {
	private PrintStream second;

	public Tee(PrintStream first, PrintStream second) {
		super(first, true);
		this.second = second;
	}

	public void write(int b) {
		super.write(b);
		second.write(b);
	}

	public void write(byte[] buf, int off, int len) {
		super.write(buf, off, len);
		second.write(buf, off, len);
	}

	public void flush() {
		super.flush();
		second.flush();
	}

	public void close() {
		super.close();
		second.close();
	}
}
