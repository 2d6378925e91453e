/*
 * Keeps a list of recent download records, loaded from a serialized file in the user's home
 * directory and rewritten in full after each addition. The constructor reads the file once.
 * addHistoryEntry appends a record built from a basket item, trims the list and saves it.
 * getHistory returns the same vector that these calls change.
 */
package com.sap.fcms.dlclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * This class provides access to an internal vector of download history
 * entries for recently downloaded objects.
 */
public class DownloadHistory 
{
	/**
	 * The largest number of entries kept; addHistoryEntry drops the oldest entry once the list
	 * grows past this.
	 */
	private static final int MAX_ENTRIES = 250;
	private static final String DOWNLOAD_HISTORY = "dlclient.history";
	private Vector <DownloadHistoryEntry> moHistory = null;
	
	public DownloadHistory()
	{
		try
		{
			// A read failure is ignored. readHistory creates the empty list before it touches the
			// file, so a missing or unreadable file leaves an empty history.
			this.readHistory();
		}
		catch(Exception ex)
		{
			// Do nothing
		}
	}
	
	public Vector <DownloadHistoryEntry> getHistory()
	{
		return this.moHistory;
	}
	
	protected void readHistory() throws DownloadHistoryException
	{
		this.moHistory = new Vector <DownloadHistoryEntry> ();
		
		File oFile = new File(System.getProperty("user.home"), DOWNLOAD_HISTORY); 
		if (oFile.exists())
		{
			try (FileInputStream  oFileStream   = new FileInputStream(oFile);
				 ObjectInputStream oObjectStream = new ObjectInputStream(oFileStream))
			{
				this.moHistory = (Vector<DownloadHistoryEntry>) oObjectStream.readObject();
			}
			catch (IOException ex)
			{
				throw new DownloadHistoryException("Unable to read the download history file.");
			}
			catch (ClassNotFoundException ex)
			{
				throw new DownloadHistoryException("Unable to read from the download history file. It contains an invalid content.");
			}
		}
	}
	
	private void saveHistory() throws DownloadHistoryException
	{
		
		File oFile = new File(System.getProperty("user.home"), DOWNLOAD_HISTORY);
		
		try (FileOutputStream  oFileStream   = new FileOutputStream(oFile);
			 ObjectOutputStream oObjectStream = new ObjectOutputStream(oFileStream))
		{
			oObjectStream.writeObject(this.moHistory);
		}
		catch (IOException ex)
		{
			throw new DownloadHistoryException("Unable to save the download history file. An error occured accessing this file.");
		}		
	}
	
	public DownloadHistoryEntry addHistoryEntry(BasketItem oItem) throws DownloadHistoryException
	{
		DownloadHistoryEntry oEntry = new DownloadHistoryEntry(oItem.getDocKey(), oItem.getText(), oItem.getDocType(), oItem.getReportedVersion());
		this.moHistory.add(oEntry);
		
		// Drop the oldest entry
		if (this.moHistory.size() > MAX_ENTRIES)
		{
			// For example, adding the 251st entry makes the size 251, so index 0 (the oldest) is
			// removed and 250 entries remain.
			this.moHistory.removeElementAt(0);
		}
		
		// If saving fails, the new entry stays in memory, but the exception still reaches the
		// caller.
		this.saveHistory();
		
		return oEntry;
	}
}
