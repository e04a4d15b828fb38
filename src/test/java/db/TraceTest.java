package db;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TraceTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void tracedLevelsReachTheFile() throws Exception {
		File trace = new File(dir.getRoot(), "trace.txt");
		File prp = new File(dir.getRoot(), "t.prp");
		try (FileWriter w = new FileWriter(prp)) {
			w.write("tablePath=" + dir.getRoot().getPath().replace('\\', '/') + "\n");
			w.write("traceFile=" + trace.getPath().replace('\\', '/') + "\ntraceLevel=16\n");
		}
		Database db = new Database("jdbc:idb:" + prp);
		db.loadProperties(prp.getPath());
		assertTrue(Trace.traceIt(16));
		assertFalse(Trace.traceIt(128));
		db.journal.allocateTransactionId(); // traced at level 16
		db.logMemory(); // traced at level 128
		Trace.close();
		String out = new String(Files.readAllBytes(trace.toPath()));
		assertTrue(out.contains("Allocated trans ID"));
		assertFalse(out.contains("Total Memory"));
	}
}
