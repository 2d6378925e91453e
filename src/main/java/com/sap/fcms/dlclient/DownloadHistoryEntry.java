/*
 * Holds one download record: the document key, text, type and version passed to the constructor,
 * plus the time the constructor ran. DownloadHistory stores these records with Java serialization,
 * so the fields and serialVersionUID decide whether saved history files can be read back.
 */
package com.sap.fcms.dlclient;

import java.io.Serializable;
import java.util.Date;

/**
 * This is a single history entry for a historical download.
 */

public class DownloadHistoryEntry implements Serializable
{
	private static final long serialVersionUID = -4362926747190493997L;
	
	private String msKey      = null;
	private String msText     = null;
	private String msDocType  = null;
	private int miVersion     = 0;
	private Date moDate       = null;
	
	
	public DownloadHistoryEntry(String sKey, String sText, String sDocType, int iVersion)
	{
		this.msKey      = sKey;
		this.msText     = sText;
		this.msDocType  = sDocType;
		this.miVersion  = iVersion;
		this.moDate     = new Date();
	}
	
	public Date getDate()
	{
		return this.moDate;
	}
	
	public String getKey()
	{
		return this.msKey;
	}
	
	public String getDocType()
	{
		return this.msDocType;
	}
	
	public String getText()
	{
		return this.msText;
	}
	
	public int getVersion()
	{
		return this.miVersion;
	}
}
