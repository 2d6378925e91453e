package com.sap.fcms.dlclient;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Writes to a file named dlmanager.trc in the user's home directory, only while active; inactive
 * by default.
 */
public class Tracer {
	/* class variables */
	private boolean mbActive = false;
	private String msFileName = "";
	private DateFormat moDateFormat = null;
	/**
	 * Set once from the platform so every trace entry ends with the local line separator.
	 */
	private String sLineSep = "";

	/**
	 * Constructor for class Tracer.
	 * 
	 */
	public Tracer() {
		msFileName = new File(System.getProperty("user.home"), "dlmanager.trc").getAbsolutePath();
		moDateFormat = DateFormat.getDateTimeInstance();
		sLineSep = System.getProperty("line.separator");
	}

	/**
	 * Returns true when trace is active, otherwise false.
	 * 
	 * @return <code>true</code> is trace is active, <code>false</code> otherwise
	 */
	public boolean getActive() {
		return mbActive;
	}

	/**
	 * Activates trace.
	 * 
	 * @param bActive
	 *            Activates trace when <code>true</code>, switches it off
	 *            otherwise.
	 */
	public void setActive(boolean bActive) {
		mbActive = bActive;
	}

	/**
	 * Writes message to the trace file if trace is active.
	 * 
	 * @param sMessage
	 *            Message to be written.
	 */
	public void trace(String sMessage) {
		FileWriter oWriter = null;
		File oFile = new File(msFileName);

		if (mbActive) {
			try {
				// Appends when the file exists and creates it otherwise, reopening the file for
				// every message.
				oWriter = new FileWriter(msFileName, oFile.exists());

				oWriter.write(moDateFormat.format(new Date()) + "   " + sMessage + sLineSep);
				oWriter.flush();
				oWriter.close();
				oWriter = null;
			} catch (Exception ex) {
				System.out.println("Unable to write to the trace file.");
				try {
					if (oWriter != null)
						oWriter.close();
				} catch (Exception ex2) {
				}
			}
			// Active trace also prints the undated message to the console, even when the file
			// write failed.
			System.out.println(sMessage);
		}
	}
}
