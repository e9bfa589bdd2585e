/*
 * Buffers named log lines and writes them in one batch to a PrintStream when commit is called.
 */
package SelroNix;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds recorded entries in order until commit writes them, one "name: value" line each, to the
 * stream it was made with.
 */
public class RequestLogger {
	private final PrintStream out;
	private final List<String> entries = new ArrayList<String>();

	public RequestLogger(PrintStream out) {
		this.out = out;
	}

	public void record(String name, String value) {
		entries.add(name + ": " + value);
	}

	public void recordStatus(String status, String description) {
		// With a null or empty description, the status line holds the status alone.
		record("status", StringUtil.isNullOrEmpty(description) ? status : status + " " + description);
	}

	public void commit() {
		for (String entry : entries) out.println(entry);
		out.flush();
		// The buffer is cleared after writing, so a second commit does not repeat the earlier
		// entries.
		entries.clear();
	}
}
