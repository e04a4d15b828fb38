/*
 * Holds trace and export settings for the database most recently initialised, reached through the
 * static current. init stores the level and picks the writer: a file in append mode when a name is
 * given, otherwise System.out if traceConsole is set. It also reads the export flags from the
 * database's int properties, each with a default. traceIt and traceOut check current and do
 * nothing before init or after close.
 */
package db;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Trace output of the most recently opened database: traceLevel bits select what is traced,
 * traceFile and traceConsole where it goes. The export flags shape Table.exportText.
 */
public class Trace {
	static Trace current;
	Database database;
	public PrintWriter writer;
	int level;
	boolean console, toFile;
	boolean exportCounts, exportHeadings, exportRowNumbers, exportDeleted, exportControl, exportCsv;

	public Trace(Database db) {
		database = db;
	}

	public void init(String file, int level) {
		try {
			this.level = level;
			console = database.traceConsole != 0;
			toFile = file != null;
			if (toFile) {
				writer = new PrintWriter(new FileWriter(file, true));
			} else if (console) {
				writer = new PrintWriter(System.out, true);
			}
			exportCounts = flag("exportCounts", "1");
			exportHeadings = flag("exportHeadings", "1");
			exportRowNumbers = flag("exportRowNumbers", "0");
			exportDeleted = flag("exportDeleted", "0");
			exportControl = flag("exportControl", "0");
			exportCsv = flag("exportCsv", "0");
			// current is set only after every flag is read, so a failing init leaves the previous
			// Trace in place.
			current = this;
		} catch (Throwable e) {
			throw Column.sneakyThrow(e);
		}
	}

	boolean flag(String name, String def) {
		return database.getIntProperty(name, def) != 0;
	}

	public static Trace current() {
		return current;
	}

	public int getLevel() {
		return level;
	}

	public static boolean traceIt(int bits) {
		Trace t = current;
		return t != null && (t.level & bits) != 0;
	}

	public static synchronized void traceOut(String s) {
		Trace t = current;
		if (t == null) return;
		if (t.writer != null) {
			t.writer.println(s);
			t.writer.flush();
		}
		// This echo happens only when the writer is a file; with console alone, the writer already
		// prints to System.out.
		if (t.console && t.toFile) System.out.println(s);
	}

	/** Quotes a CSV export field. */
	void quote(StringBuffer buf) {
		if (exportCsv) buf.append('"');
	}

	public static synchronized void close() {
		Trace t = current;
		current = null;
		// Only a file writer is closed, which leaves System.out open.
		if (t != null && t.toFile) t.writer.close();
	}
}
