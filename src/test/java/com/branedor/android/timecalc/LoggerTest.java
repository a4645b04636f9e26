/*
 * Checks the logger that writes to a file under the external storage directory. Creating a logger
 * empties any earlier content of its file. Each input line gets an "i " prefix and each output
 * line an "o ", with multi-line output split and prefixed line by line. A name inside a folder
 * that does not exist leaves no file behind.
 */
package com.branedor.android.timecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	@Test
	public void startsAnEmptyFileAndPrefixesEveryLine() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "test.log");
		// Stale content goes in first, so the zero length checked below shows the constructor
		// truncates the file rather than appending to it.
		Files.write(file.toPath(), "old\n".getBytes("UTF-8"));
		Logger logger = new Logger("test.log");
		assertEquals(0, file.length());
		logger.writeInput("clickBtn(1, 1)");
		// One output call with an embedded newline becomes two lines, each with its own "o "
		// prefix.
		logger.writeOutput("Clipboard:\n1+2 = 3");
		assertEquals("i clickBtn(1, 1)\no Clipboard:\no 1+2 = 3\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void aFileThatCannotBeWrittenTurnsLoggingOff() {
		// The folder is never created, so opening the file fails and the next write must not make
		// it appear.
		Logger logger = new Logger("no/such/folder/test.log");
		logger.writeInput("clickBtn(1, 1)");
		assertFalse(new File(Environment.getExternalStorageDirectory(), "no/such/folder/test.log").exists());
	}
}
