/*
 * Appends tagged text lines to a file at the external storage root. The constructor creates or
 * truncates the file. writeInput and writeOutput split the data on newlines and write each line
 * prefixed with 'i' or 'o' and a space. Every line opens the file in append mode, writes and
 * closes it. Any exception nulls the filename, which silently turns off all later logging.
 */
package com.branedor.android.timecalc;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class Logger {
	public static final char CMD_TOKEN = 'i';// input
	public static final char OUTPUT_TOKEN = 'o';
	
	private String mLogFilename = null;
	
	public Logger(String filename) { 
		mLogFilename = Environment.getExternalStorageDirectory()+"/"+filename;
		
		// truncate the log file
		FileWriter fileWriter = null;
		try { 
			fileWriter = new FileWriter(mLogFilename);
			BufferedWriter bw = new BufferedWriter(fileWriter);
			bw.close();
			fileWriter.close();
		} catch (Exception e) { 
			System.err.println("Error: "+e.getMessage());
			// A null filename makes writeData and writeLine return at once for the rest of this
			// object's life.
			mLogFilename = null;
		}
	}
	
	public void writeInput(String data) { 
		writeData(CMD_TOKEN, data);
	}
	
	public void writeOutput(String data) { 
		writeData(OUTPUT_TOKEN, data);
	}
	
	private void writeData(char cmd, String data) { 
		if (mLogFilename == null)
			return;

		// Trailing empty lines are dropped by split, so "a\n\n" logs only "a".
		String[] lines = data.split("\n");
		for (int i = 0; i<lines.length; i++) { 
			writeLine(cmd + " " + lines[i]);
		}
	}
	
	private void writeLine(String data) {
		if (mLogFilename == null)
			return;
		
		FileWriter fileWriter = null;
		try { 
			// Append mode, so lines add to the file truncated in the constructor.
			fileWriter = new FileWriter(mLogFilename, true);
			BufferedWriter bw = new BufferedWriter(fileWriter);
			bw.write(data+"\n");
			bw.close();
			fileWriter.close();
		} catch (Exception e) {
			System.err.println("Error: "+e.getMessage());
			mLogFilename = null;
		}
 	}
}
