package com.sap.fcms.dlclient;

import com.sap.fcms.dlmanager.CAppSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Vector;

import javax.json.Json;
import javax.json.stream.JsonParser;

/**
 * One download basket entry, keyed by document key. It holds the status, size and registration
 * time parsed from the server response.
 */
public class BasketItem
{
	//
	//	######  Class constants  #################################################
	//

	//
	//	===  Global status (GLOBALSTATUS) codes  ==================================
	//
	public static final int GLOBALSTATUS_OK					= 0;	// System ready
	public static final int GLOBALSTATUS_DELETED			= 1;	// Object deleted
	public static final int GLOBALSTATUS_NOT_AUTH			= 2;	// User not authenticated
	public static final int GLOBALSTATUS_ERR_OTHER			= 3;	// Any other error


	//
	//	===  Basket status (BASKETSTATUS) codes  ==================================
	//
	public static final int BASKETSTATUS_EMPTY				= 0;
	public static final int BASKETSTATUS_NEW				= 1;
	public static final int BASKETSTATUS_UPDATE				= 2;
	public static final int BASKETSTATUS_DL_STARTED			= 3;
	public static final int BASKETSTATUS_DL_FINISHED		= 4;
	public static final int BASKETSTATUS_ERROR				= 5;
	public static final int BASKETSTATUS_DELETED			= 6;

	
	//
    //	===  Basket item error texts  ========
    //
	public static final String ITEM_PARAMETER_ERROR = "PARAMETER_ERROR";
	public static final String ITEM_NOT_AUTHORIZED = "NOT_AUTHORIZED";
	public static final String ITEM_INTERNAL_ERROR = "INTERNAL_ERROR";
	public static final String ITEM_ERROR_OTHERS = "ERROR_OTHERS"; 
	public static final String ITEM_UNKNOWN_MODE = "UNKNOWN_MODE";
	  
	//
	//	######  Instance variables  ##############################################
	//

	private String 	msErrorText 			= "";
	private boolean mbHadError 				= false;
	private String 	msDocKey 				= "";
	private String 	msText 					= "";
	private String 	msDocType 				= "";
	private String 	msRegDate 				= "";
	private String 	msRegTime 				= "";
	private int 	miSizeKB 				= 0;
	private long    mlTotalSize 			= 0;
	private int 	miBasketStatus 			= BASKETSTATUS_EMPTY;
	private int 	miGlobalStatus 			= GLOBALSTATUS_OK;
	private int     miReportedVersion		= 0;
	private boolean mbDownloadComplete      = false;
	
	//
	//	===  Number formatter for numeric sort keys in file list  ===============
	//
	private static DecimalFormat m_oDecimalFormat = new DecimalFormat("00000000000000000000");

	
	
	//------------------------------------------------------------------------
	/**
	*	Constructor.
	**/
	//------------------------------------------------------------------------
	protected BasketItem(String sDocKey)
	{
		msDocKey = sDocKey;
	}



	//------------------------------------------------------------------------
	/**
	*	Removes element from download basket.
	**/
	//------------------------------------------------------------------------
	public void removeFromBasket(DownloadClient oDLClient) throws SAPIOException
	{
	
		String url ="";
		// The SAP_URL setting picks the endpoint in the same way as parsing does, so both must
		// agree on the "service" test.
		String sHost = new CAppSettings().getValue("SAP_URL", "");		
		// The request uses a clone of the current connection, so that connection's own state is
		// not changed by the delete request.
		SAPConnection oConn = oDLClient.getCurrentConnection().getBasicClone();
		try
		{
			// If URL contains "service" then it is running against SAPNET
			if (sHost.contains("service"))
			{
			    	url = "/~form/download_basket?_MODE=OBJDEL&OBJID=" + msDocKey + "&";
			    	oConn.getResponse("GET", url, new Vector<>(), oDLClient);
			}
			// In all other cases it would be the SAP Support Portal
			else
			{ 
				url = "/odata/svt/swdcuisrv/DownloadContentSet?_MODE=OBJDEL&OBJID=" + msDocKey + "&$format=json";
				oConn.getResponse("GET", url, new Vector<>(), oDLClient);
			}
		}
		catch (MalformedURLException s) {}
	}
	
	

	//------------------------------------------------------------------------
	/**
	*	Set the error text..
	**/
	//------------------------------------------------------------------------
	public void setErrorText(String sErrorText)
	{
		// An empty text clears the error flag. Any other text, including a single space, sets it.
		if (sErrorText.length() == 0)
		{
			msErrorText = "";
		 	mbHadError = false;
		}
		else
		{
			msErrorText = sErrorText;
		 	mbHadError = true;			
		}
	}


	//------------------------------------------------------------------------
	/**
	*	Indicates whether the basket item had an error.
	**/
	//------------------------------------------------------------------------
	public boolean getHadError()
	{
		return mbHadError;
	}
	

	//------------------------------------------------------------------------
	/**
	*	Get the error text
	**/
	//------------------------------------------------------------------------
	public String getErrorText()
	{
		return msErrorText;
	}
	

	//------------------------------------------------------------------------
	/**
	*	Boolean to check if download has completed.
	*   This is defaulted to false.
	**/
	//------------------------------------------------------------------------
	public boolean getDownloadComplete()
	{
		return mbDownloadComplete;
	}
	
	//------------------------------------------------------------------------
	/**
	*	Total number of bytes to be transfered for this item.
	**/
	//------------------------------------------------------------------------
	public long getTotalSize()
	{
		return mlTotalSize;
	}
	
	
	//------------------------------------------------------------------------
	/**
	*	Get internal document key for this item.
	**/
	//------------------------------------------------------------------------
	public String getDocKey()
	{
		return msDocKey;
	}


	//------------------------------------------------------------------------
	/**
	*	Get text description of objct in this item.
	**/
	//------------------------------------------------------------------------
	public String getText()
	{
		return msText;
	}

	//------------------------------------------------------------------------
	/**
	*	Get document type of objct in this item.
	**/
	//------------------------------------------------------------------------
	public String getDocType()
	{
		return msDocType;
	}

	//------------------------------------------------------------------------
	/**
	*	Get status of item.
	**/
	//------------------------------------------------------------------------
	public int getBasketStatus()
	{
		   return this.miBasketStatus;
	}

	//------------------------------------------------------------------------
	/**
	*	Get global status of item.
	**/
	//------------------------------------------------------------------------
	public int getGlobalStatus()
	{
		    return this.miGlobalStatus;
	}


	//------------------------------------------------------------------------
	/**
	*	Get number of 1024 bytes units in this item.
	**/
	//------------------------------------------------------------------------
	public int getSizeKB()
	{
		return miSizeKB;
	}


	//------------------------------------------------------------------------
	/**
	*	Get number-formatted size text (Kilobytes).
	**/
	//------------------------------------------------------------------------
	public String getSizeText()
	{
		// A size of 0 also covers sizes that could not be parsed.
		if (miSizeKB == 0)
		{
			return "unknown size.";
		}
		else
		{
			NumberFormat oFormat = NumberFormat.getNumberInstance();
			return oFormat.format(miSizeKB) + " KB";
		}
	}


	//------------------------------------------------------------------------
	/**
	*	Get the numeric-sortable text for sorting by size.
	**/
	//------------------------------------------------------------------------
	public String getSizeSortKey()
	{
		// Values are padded to 20 digits so that string order equals numeric order. For example,
		// 512 becomes "00000000000000000512", which sorts before the padded value of 1024.
		return m_oDecimalFormat.format(miSizeKB);
	}


	//------------------------------------------------------------------------
	/**
	*	Get combined date/time for sorting by last change date/time.
	**/
	//------------------------------------------------------------------------
	public String getRegDateTimeKey()
	{
		// Text concatenation sorts correctly only while both parts keep their fixed widths.
		return msRegDate + msRegTime;
	}


	//------------------------------------------------------------------------
	/**
	*	Get the version number reported in the status item's info object
	*   field 'version'.
	**/
	//------------------------------------------------------------------------
	public int getReportedVersion()
	{
		return miReportedVersion;
	}


	//------------------------------------------------------------------------
	/**
	*	Get registration date/time in native format.
	**/
	//------------------------------------------------------------------------
	public String getRegDateTime()
	{
		// Only the formats yyyyMMdd and HHmmss are accepted. For example, "20240131" and "123000"
		// become the locale's date-time text for 31 Jan 2024, 12:30:00. Any other length gives an
		// empty string.
		if (msRegDate.length() == 8 && msRegTime.length() == 6)
		{
			try
			{
				int iYear 	= Integer.parseInt(msRegDate.substring(0, 4));
				int iMonth 	= Integer.parseInt(msRegDate.substring(4, 6));
				int iDate 	= Integer.parseInt(msRegDate.substring(6, 8));
				int iHour 	= Integer.parseInt(msRegTime.substring(0, 2));
				int iMinute	= Integer.parseInt(msRegTime.substring(2, 4));
				int iSec 	= Integer.parseInt(msRegTime.substring(4, 6));
				
				// Create a calendar in the user's locale, set the date to the registration
				// date of the object, and have it return the date_time we want.
				DateFormat	oFormat	= DateFormat.getDateTimeInstance();
				Calendar	oCal = oFormat.getCalendar();
				// Calendar months start at 0, hence the minus one.
				oCal.set(iYear, iMonth-1, iDate, iHour, iMinute, iSec);
				return oFormat.format(oCal.getTime());
			}
			catch (Exception ex)
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}




	//------------------------------------------------------------------------
	/**
	*	Parse an input stream containing "download status information" data
	*   into this object.
	**/
	//------------------------------------------------------------------------
	protected void parseStatusInfo(InputStream oStream,String sHost) throws ResponseParseException
	{
		// As in BasketItems, a host containing "service" selects the line format and any other
		// host selects JSON.
		if (sHost.contains("service"))
		{
			parseStatusInfoFromServiceMarketplace(oStream);
		}
		else
		{			
			parseStatusInfoFromSupportPortal(oStream);			
		}
	}




	//------------------------------------------------------------------------
	/**
	*	Set the readily parsed values from the incoming file data.
	**/
	//------------------------------------------------------------------------
	protected void setReportedVersion(int iVersion)
	{
		this.miReportedVersion = iVersion;
	}
	
	protected void setText(String sText)
	{
		this.msText = sText;
	}
	
	protected void setDocType(String sDocType)
	{
		this.msDocType = sDocType;
	}
	protected void setBasketStatus(int iBasketStatus)
	{
		this.miBasketStatus = iBasketStatus;
	}
	protected void setGlobalStatus(int iGlobalStatus)
	{
		this.miGlobalStatus = iGlobalStatus;
	}	
	protected void setSizeKB(int iSizeKB)
	{
		this.miSizeKB = iSizeKB;
	}
	protected void setTotalSize(long lTotalSize)
	{
		this.mlTotalSize = lTotalSize;
	}
	protected void setRegDate(String sRegDate)
	{
		this.msRegDate = sRegDate;
	}
	protected void setRegTime(String sRegTime)
	{
		this.msRegTime = sRegTime;
	}
	
	protected void setDownloadComplete(boolean bDownloadComplete)
	{
		this.mbDownloadComplete = bDownloadComplete;
	}


	
	//------------------------------------------------------------------------
	/**
	*	Parse a stream containing download status data.
	**/
	//------------------------------------------------------------------------
	private void parseStatusInfoFromServiceMarketplace(InputStream oStream) throws ResponseParseException
	{
		int		iPos			= 0;
		int		iVersion		= 0;
		int		iGlobalStatus	= 0;
		String	sKey			= "";
		String	sValue			= "";
		String	sDataLine		= "";
		String  sErrorCode		= "";
		String  sErrorText		= "";


		BufferedReader in = new BufferedReader(new InputStreamReader(oStream));
		try
		{
			while ((sDataLine = in.readLine()) != null)
			{
				iPos = sDataLine.indexOf('=');
				if (iPos == -1)
				{
					throw new ResponseParseException("Invalid line in object info data: " + sDataLine);
				}
				
				// Extract the key and the data value.
				sKey = sDataLine.substring(0, iPos).toUpperCase();
				sValue = sDataLine.substring(iPos+1, sDataLine.length());
				if (sKey.equals("GLOBALSTATUS"))
				{
					iGlobalStatus = Integer.parseInt(sValue.trim());
				}
				else if (sKey.equals("INFOHDVERSION"))
				{
					iVersion = Integer.parseInt(sValue.trim());
				}
				else if (sKey.equals("ERRORCODE"))
				{
					sErrorCode = sValue;
				}
				else if (sKey.equals("ERRORINFO"))
				{
					sErrorText = sValue;
				}
			}
		}
		catch (Exception ex)
		{
			// Both a missing '=' and a non-numeric value end up here, so their specific messages
			// are replaced by this generic one.
			throw new ResponseParseException("Error reading info object data.");
		}
		finally
		{
			try
			{
				// Errors on close are ignored so that they cannot replace the outcome of the
				// parse.
				in.close();
			}
			catch (Exception ex)
			{
			}
		}
		
				
		// If an error code and text was found, will will now complain.
		if (sErrorCode.length() > 0)
		{
			throw new ResponseParseException("The SAP Support Portal reported an error: [" + sErrorCode + "] " + sErrorText);
		}
		
		// All went well.  Set the global status and current version for this application.
		this.miGlobalStatus 	= iGlobalStatus;
		this.miReportedVersion 	= iVersion;
	}

	
	
	//------------------------------------------------------------------------
	/**
	*	Parse a stream containing download status data.
	**/
	//------------------------------------------------------------------------
	private void parseStatusInfoFromSupportPortal(InputStream oStream) throws ResponseParseException
	{		
		String	sKey			= "";
		String  sErrorCode		= "";
		String  sErrorText		= "";
	
		// A single space is not empty, so the item counts as having an error until an ERRORINFO
		// value replaces this text.
		this.setErrorText(" ");
		this.setReportedVersion(0);
		this.setGlobalStatus(GLOBALSTATUS_OK);
		
		try
		{			
			JsonParser parser = Json.createParser(oStream);
			while (parser.hasNext())
			{
				JsonParser.Event e = parser.next();				
				if(e == JsonParser.Event.KEY_NAME)
				{					
					// The JSON holds Name/Value pairs. Each Value is read under the most recent
					// Name, so a Value must come after its Name.
					switch(parser.getString())
					{
					case "Name":
						parser.next();
						// Get the key value of this request in the First element of the request list
						sKey = parser.getString();
						break;
					case "Value":
						parser.next();
						if (sKey.equals("GLOBALSTATUS"))
						{
							// A non-numeric status is caught below and reported as a generic read
							// error.
							this.setGlobalStatus(Integer.parseInt(parser.getString().trim()));
						}
						else if (sKey.equals("INFOHDVERSION"))
						{
							this.setReportedVersion(Integer.parseInt(parser.getString().trim()));
						}
						else if (sKey.equals("ERRORCODE"))
						{
							sErrorCode = parser.getString();
							// NOT_AUTHORIZED maps to GLOBALSTATUS_NOT_AUTH, and every other code
							// maps to GLOBALSTATUS_ERR_OTHER. Either way the method then throws.
							if (ITEM_NOT_AUTHORIZED.equals(sErrorCode))
							{
								this.setGlobalStatus(GLOBALSTATUS_NOT_AUTH);
							}
							else
							{
								this.setGlobalStatus(GLOBALSTATUS_ERR_OTHER);
							}
						}
						else if (sKey.equals("ERRORINFO"))
						{
							sErrorText = parser.getString();
							this.setErrorText(sErrorText);
						}
						break;
					default:
						continue;
					}
				}		
			}
		}
		catch(Exception ex)
		{
			// Any parse or number failure is reported with this same message, and the original
			// cause is dropped.
			throw new ResponseParseException("Error reading info object data.");
		}
		
				
		// If an error code and text was found, will will now complain.
		if (sErrorCode.length() > 0)
		{
			throw new ResponseParseException("The SAP Support Portal reported an error: [" + sErrorCode + "] " + sErrorText);
		}
	}

}
