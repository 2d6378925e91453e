/*
 * Holds the contents of a download basket as a table keyed by document key, with one BasketItem
 * per entry. It also holds header data: version, port, page names, the user's full name, a server
 * list and upgrade details. The stream constructor picks a parser from the host string: a host
 * containing "service" is read as line-based KEY=value text, and any other host as JSON whose
 * objects carry Name/Value pairs. Both parsers set header fields directly and create the items,
 * read the whole stream, and only then throw ResponseParseException if an error code arrived.
 * After parsing, the constructor has the given local status items, if any, read their local status
 * information.
 */
package com.sap.fcms.dlclient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.json.Json;
import javax.json.stream.JsonParser;

public class BasketItems extends Hashtable<String,Object> 
{
	private static final long serialVersionUID = -2782613581193036357L;


	//
	//	######  Variables ########################################################
	//

	//
	//	===  General request identifier keywords  ==================================
	//

	public static final String		ITEM_VERSION	= "VERSION";
	/**
	 * Compared with upper-cased line keys, so a line must start with "!USER_IP=" in any letter
	 * case.
	 */
	public static final String		ITEM_USERIP		= "!USER_IP";

	
	//
	//	Server entries available to DL Manager
	//
	public static final String ITEM_SERVER = "SERVER";
	
	//
	//	==== Keyword for the object count  =====================
	//
	public static final String ITEM_OBJCOUNT	= "OBJCNT";

	//
	//	===  Download object information keywords returned in each status item ====
	//
	public static final String ITEM_DOCKEY		= "DOCKEY";             // Starts a new item
	/**
	 * In the line format, these attribute keys apply to the item opened by the most recent DOCKEY
	 * line; one appearing before any DOCKEY line aborts the load with ResponseParseException.
	 */
	public static final String ITEM_TEXT		= "TEXT";               // Object description
	public static final String ITEM_SIZE		= "SIZE";               // Size in KB.
	public static final String ITEM_DOCTYPE		= "DOCTYPE";            // Document type info
	public static final String ITEM_BASKETSTAT	= "BASKETSTATUS";
	public static final String ITEM_GLOBALSTAT	= "GLOBALSTATUS";

	//
	//	===  Keywords for web page names  =========================================
	//
	public static final String ITEM_SAPPORT 	= "SAPPORT";
	public static final String ITEM_INFOPAGE	= "INFOPAGE";
	public static final String ITEM_WELCOMEPAGE	= "WELCOMEPAGE";
	public static final String ITEM_HELPPAGE	= "HELPPAGE";

	//
	//	===  Keywords for user identification  ====================================
	//
	public static final String ITEM_USERID		= "USERID";
	/**
	 * After parsing, these two values are combined into the full name: a non-empty first name
	 * gives "first last", otherwise the last name alone is used.
	 */
	public static final String ITEM_USERNAME1	= "USERNAME1";
	public static final String ITEM_USERNAME2	= "USERNAME2";

	
	//
	//	===  Keywords for date/time of last change to an object  ==================
	//
	public static final String ITEM_REGDATE		= "01100107900000000633";
	/**
	 * Date and time are stored on the current item as raw strings; BasketItem formats them only
	 * when the date has 8 characters and the time 6.
	 */
	public static final String ITEM_REGTIME		= "01100107900000000634";
	public static final String ITEM_REGSTAMP	= "REGSTAMP";

	
	// ===  Keys for error information  =============
	//
	public static final String ERROR_CODE	= "ERRORCODE";
	/**
	 * A non-empty error code makes either parser throw once the stream is fully read, with the
	 * message built as "[code] info"; error info without a code throws nothing.
	 */
	public static final String ERROR_INFO	= "ERRORINFO";

	
	//
	//	===  Keyword containing status info format version  =======================
	// 
	public static final String ITEM_INFOHDVERS	= "INFOHDVERSION";
	


	/** Name of the status file.
	*/
	public static final String STATUSFILE_NAME	= "sapdlclient.status";
	
	/**
	 * Header fields keep these initial values when the response lacks their key; the JSON parser
	 * sets only the full name and upgrade fields, so on that path port, version, IP and page names
	 * stay 0 or empty.
	 */
	private int miSAPPort = 0;
	private String msVersion = "";
	private String msUserIP = "";
	private String msInfoPage = "";
	private String msWelcomePage = "";
	private String msHelpPage = "";
	private String msFullName = "";	
	/**
	 * The upgrade fields start as null rather than empty, so their getters return null when the
	 * response names no upgrade.
	 */
	private String msUpgradeUrl = null;
	private String msUpgradeInfo = null;
	private String msUpgradeVersion = null;
	private String msUpgradeExpDate = null;
	
	//
	//	===  Private types  =======================================================
	//
	private Tracer moTracer	= null;
	/**
	 * Filled only by the line-format parser, one trimmed entry per SERVER line in arrival order;
	 * getServers hands out this same vector.
	 */
	private Vector<Object> moServers = new Vector<>(10);
	
	
	
	//
	//  Download Manager version to update
	//
	public static final String DLM_UPG_VERSION  = "DLM_UPG_VERSION";
	/**
	 * Both parsers recognise the four upgrade keys and store their values as received, without
	 * trimming.
	 */
	public static final String DLM_UPG_EXPDATE = "DLM_UPG_EXPDATE";
	public static final String DLM_UPG_INFO = "DLM_UPG_INFO";
	public static final String DLM_UPG_URL 	= "DLM_UPG_URL";	
	
	
	
	
	//------------------------------------------------------------------------
	/**
	*	Get root version from server.
	*	@return Version of this DL system
	*/
	//------------------------------------------------------------------------
	public String getVersion()
	{
		return msVersion;
	}

	
	
	//------------------------------------------------------------------------
	/**
	*	Get user's IP address.
	*	@return IP address of user
	*/
	//------------------------------------------------------------------------
	public String getUserIP()
	{
		return msUserIP;
	}

	
	
	//------------------------------------------------------------------------
	/**
	*	Get port number of SAP host.
	*	@return TCP/IP port number
	*/
	//------------------------------------------------------------------------
	public int getSAPPort()
	{
		// Stays 0 unless a SAPPORT line was parsed.
		return miSAPPort;
	}


	
	//------------------------------------------------------------------------
	/**
	*	Get URL for "info page".
	*	@return File name for info page
	*/
	//------------------------------------------------------------------------
	public String getInfoPage()
	{
		return msInfoPage;
	}


	
	//------------------------------------------------------------------------
	/**
	*	Get URL for "welcome page".
	*	@return File name for welcome page
	*/
	//------------------------------------------------------------------------
	public String getWelcomePage()
	{
		return msWelcomePage;
	}


	
	//------------------------------------------------------------------------
	/**
	*	Get URL for "help page".
	*	@return File name for help page
	*/
	//------------------------------------------------------------------------
	public String getHelpPage()
	{
		return msHelpPage;
	}



	//------------------------------------------------------------------------
	/**
	*	Get full name from download data.
	*	@return Full name of logged on user
	*/
	//------------------------------------------------------------------------
	public String getFullName()
	{
		// Stays empty if the stream reported an error code, because the exception is thrown before
		// the name is assembled.
		return msFullName;
	}
	
	
	//------------------------------------------------------------------------
	/**
	*	Get list of servers from download data.
	*	@return list of servers
	*/
	//------------------------------------------------------------------------
	public Vector<Object> getServers()
	{		
		return moServers;
	}
	

	public String getUpgradeVersion()
	{
		return msUpgradeVersion;
	}
	public String getUpgradeExpDate()
	{
		return msUpgradeExpDate;		
	}
	public String getUpgradeInfo()
	{				
		return msUpgradeInfo;
	}
	public String getUpgradeUrl()
	{
		return msUpgradeUrl;
	}
	
	
	//------------------------------------------------------------------------
	/**
	*	Constructor.
	*/
	//------------------------------------------------------------------------
	protected BasketItems(Tracer oTracer)
	{
		// Leaves the table empty and the header fields at their initial values; the tracer is kept
		// for the warnings logged during parsing.
		super(40);		
		moTracer = oTracer;
	}


	
	//------------------------------------------------------------------------
	/**
	*	Constructor with parameter stream containing basket data.
	*/
	//------------------------------------------------------------------------
	protected BasketItems(InputStream oStream, String sHost, LocalStatusItems oLocalStatusItems, Tracer oTracer) throws ResponseParseException,
							  												BasketContentStoreException
	{
		super(40);
		moTracer = oTracer;
		// String.contains is case-sensitive, so only the exact lowercase "service" anywhere in the
		// host selects the line parser.
		if (sHost.contains("service"))
		{
			loadFromServiceMarketplace(oStream);
		}			
		else
		{			
			loadFromSupportPortal(oStream);			
		}
		// Reached only after a parse that raised no exception; a null local status object skips
		// this step.
		intCheckLocalStatus(oLocalStatusItems);
	}




	//------------------------------------------------------------------------
	/**
	*	Load basket items from a stream.
	*	@param oStream stream to read data from
	*/
	//------------------------------------------------------------------------
	protected void loadFromServiceMarketplace(InputStream oStream) throws ResponseParseException,
																	      BasketContentStoreException
	{
		int				iPos		= 0;
		String			sDataLine	= "";
		String			sKey		= "";
		String			sValue		= "";
		String			sFirstName	= "";
		String			sLastName	= "";
		String  sErrorInfo	= "";
		String  sErrorCode	= ""; 
		// The item that the following attribute lines update; it is replaced each time a DOCKEY
		// line arrives.
		BasketItem 		oItem		= null;
		

	
		// The reader decodes bytes with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(oStream));
		try
		{
			while ((sDataLine = in.readLine()) != null)
			{
				// Splits at the first '=' only, so "TEXT=a=b" gives key "TEXT" and value "a=b"; a
				// line with no '=' at all, including an empty line, aborts the whole load.
				iPos = sDataLine.indexOf('=');
				if (iPos == -1)
				{
					throw new ResponseParseException("Invalid line in basket content data: " + sDataLine);
				}
				// The key is upper-cased so "docKey=42" matches DOCKEY; the value keeps its
				// spaces, and only numeric fields are trimmed before parsing, e.g. "SIZE= 1024"
				// gives 1024.
				sKey = sDataLine.substring(0, iPos).toUpperCase();
				sValue = sDataLine.substring(iPos+1, sDataLine.length());
				if (sKey.equals(BasketItems.ITEM_VERSION))
				{
					msVersion = sValue;
				}
				else if (sKey.equals(BasketItems.ITEM_HELPPAGE))
				{
					msHelpPage = sValue;
				}
				else if (sKey.equals(BasketItems.ITEM_INFOPAGE))
				{
					msInfoPage = sValue;
				}
				else if (sKey.equals(BasketItems.ITEM_SAPPORT))
				{
					// A non-numeric port raises NumberFormatException, which the handler below
					// rethrows as ResponseParseException.
					miSAPPort = Integer.parseInt(sValue.trim());
				}
				else if (sKey.equals(BasketItems.ITEM_USERIP))
				{
					msUserIP = sValue;
				}
				else if (sKey.equals(BasketItems.ITEM_USERID))
				{
					// The user ID is not stored; only a trace line records its value.
					moTracer.trace("Warning: unrecognized token in data line: " + sValue);
				}
				else if (sKey.equals(BasketItems.ITEM_USERNAME1))
				{
					sFirstName = sValue;
				}
				else if (sKey.equals(BasketItems.ITEM_USERNAME2))
				{
					sLastName = sValue;
				}
				else if (sKey.equals(BasketItems.ITEM_WELCOMEPAGE))
				{
					msWelcomePage = sValue;
				}
				else if (sKey.equals(BasketItems.ITEM_OBJCOUNT))
				{
					// Only validates that the count is numeric.
					Integer.parseInt(sValue.trim());
				}
				else if (sKey.equals(BasketItems.ITEM_SERVER))
				{					
					moServers.add(sValue.trim());					
				}
				else if (sKey.equals(BasketItems.ITEM_REGDATE))
				{
					// An attribute line before any DOCKEY line has no item to update, so the load
					// stops here.
					if (oItem == null)
					{
						throw new ResponseParseException("Error in basket content stream: Info Object attribute specification without Info Object specification.");
					}
					else
					{
						oItem.setRegDate(sValue);
					}
				}
				else if (sKey.equals(BasketItems.ITEM_REGTIME))
				{
					if (oItem == null)
					{
						throw new ResponseParseException("Error in basket content stream: Info Object attribute specification without Info Object specification.");
					}
					else
					{
						oItem.setRegTime(sValue);
					}
				}
				else if (sKey.equals(BasketItems.ITEM_DOCKEY))
				{
					// The item enters the table before its attributes are read, and later lines
					// update it in place; a repeated document key replaces the earlier entry.
					oItem = new BasketItem(sValue);
					put(sValue, oItem);
				}
				else if (sKey.equals(BasketItems.ITEM_DOCTYPE))
				{
					if (oItem == null)
					{
						throw new ResponseParseException("Error in basket content stream: Info Object attribute specification without Info Object specification.");
					}
					else
					{
						oItem.setDocType(sValue);
					}
				}
				else if (sKey.equals(BasketItems.ITEM_GLOBALSTAT))
				{
					if (oItem == null)
					{
						throw new ResponseParseException("Error in basket content stream: Info Object attribute specification without Info Object specification.");
					}
					else
					{
						// Unlike SIZE, a non-numeric status aborts the load through the
						// NumberFormatException handler.
						oItem.setGlobalStatus(Integer.parseInt(sValue.trim()));
					}
				}
				else if (sKey.equals(BasketItems.ITEM_BASKETSTAT))
				{
					if (oItem == null)
					{
						throw new ResponseParseException("Error in basket content stream: Info Object attribute specification without Info Object specification.");
					}
					else
					{
						oItem.setBasketStatus(Integer.parseInt(sValue.trim()));
					}
				}
				else if (sKey.equals(BasketItems.ITEM_SIZE))
				{
					if (oItem == null)
					{
						throw new ResponseParseException("Error in basket content stream: Info Object attribute specification without Info Object specification.");
					}
					else
					{
						try
						{
							// A non-numeric size does not abort the load: the item keeps size 0,
							// which BasketItem shows as an unknown size.
							oItem.setSizeKB(Integer.parseInt(sValue.trim()));
						}
						catch (NumberFormatException ex)
						{
							oItem.setSizeKB(0);
						}
					}
				}
				else if (sKey.equals(BasketItems.ITEM_TEXT))
				{
					if (oItem == null)
					{
						throw new ResponseParseException("Error in basket content stream: Info Object attribute specification without Info Object specification.");
					}
					else
					{
						oItem.setText(sValue);
					}
				}
				else if (sKey.equals(BasketItems.ERROR_CODE))
				{
					sErrorCode = sValue;
				}
				else if (sKey.equals(BasketItems.ERROR_INFO))
				{
					sErrorInfo = sValue;
				}
				else if (sKey.equals(BasketItems.DLM_UPG_VERSION))
				{
					msUpgradeVersion = sValue;
				}
				else if (sKey.equals(BasketItems.DLM_UPG_EXPDATE))
				{
					msUpgradeExpDate = sValue;
				}
				else if (sKey.equals(BasketItems.DLM_UPG_INFO))
				{
					msUpgradeInfo = sValue;
				}
				else if (sKey.equals(BasketItems.DLM_UPG_URL))
				{
					msUpgradeUrl = sValue;
				}
				else
				{
					// Unknown keys are only traced, with the whole line, and parsing continues.
					moTracer.trace("Warning: unrecognized token in data line: " + sDataLine);
				}
			}
			in.close();
		
			
			// If an error code was detected, we complain to the client.
			if (sErrorCode.length() > 0)
			{
				// Checked only after every line is read, so items parsed before this point remain
				// in the table when the exception is thrown.
				throw new ResponseParseException("SAP Support Portal System error: [" + sErrorCode + "] " + sErrorInfo);
			}
	
			
			// Build full name.
			if (sFirstName.length() > 0)
			{
				// E.g. first "A" and last "B" give "A B"; with no first name the last name is used
				// without a leading space.
				msFullName = sFirstName + ' ' + sLastName;
			}
			else
			{
				msFullName = sLastName;
			}		
		}
		catch (NumberFormatException ex)
		{
			// Number errors from port, count or status lines become ResponseParseException
			// carrying the original exception text.
			throw new ResponseParseException(ex.toString());
		}
		catch (IOException ex)
		{
			throw new ResponseParseException("Faid to read download basket data.");
		}
	}
	
	/*
	 * Load basket items from a JSON stream.
	 */
	protected void loadFromSupportPortal(InputStream oStream) throws ResponseParseException, BasketContentStoreException
	{				
		String			sKey		= "";
		String			sFirstName	= "";
		String			sLastName	= "";
		String  		sErrorInfo	= "";
		String  		sErrorCode	= ""; 
		BasketItem 		oItem = null;
		
		// Events are read in order: each "Name" key sets the current key, and the following
		// "Value" key is interpreted against it. A Value that comes before any Name is matched
		// against the empty key and treated as an item row.
		JsonParser parser = Json.createParser(oStream);
		while (parser.hasNext())
		{
			JsonParser.Event e = parser.next();				
			if(e == JsonParser.Event.KEY_NAME)
			{				
				// Only keys literally called "Name" or "Value" matter; other keys and all non-key
				// events are skipped.
				switch(parser.getString())
				{
				case "Name":
					// Advances to the value event, so that getString returns the name's value
					// rather than the key.
					parser.next();
					// Get the key value of this request in the First element of the request list
					sKey = parser.getString();
					break;
				case "Value":

					parser.next();
					if (sKey.equals(BasketItems.ITEM_USERID))
					{
						moTracer.trace("Warning: unrecognized token in data line: " + parser.getString());
					}
					else if (sKey.equals(BasketItems.ITEM_USERNAME1))
					{
						sFirstName = parser.getString();
					}
					else if (sKey.equals(BasketItems.ITEM_USERNAME2))
					{
						sLastName = parser.getString();
					}
					else if (sKey.equals(BasketItems.DLM_UPG_URL))
					{
						msUpgradeUrl = parser.getString();
					}
					else if (sKey.equals(BasketItems.DLM_UPG_INFO))
					{
						msUpgradeInfo = parser.getString();
					}
					else if (sKey.equals(BasketItems.DLM_UPG_VERSION))
					{
						msUpgradeVersion = parser.getString();
					}
					else if (sKey.equals(BasketItems.DLM_UPG_EXPDATE))
					{
						msUpgradeExpDate = parser.getString();
					}
					else if (sKey.equals(BasketItems.ITEM_OBJCOUNT))
					{
						// Only validates that the count is numeric.
						Integer.parseInt(parser.getString().trim());						
					}
					else if (sKey.equals(BasketItems.ERROR_CODE))
					{
						sErrorCode = parser.getString();
					}
					else if (sKey.equals(BasketItems.ERROR_INFO))
					{
						sErrorInfo = parser.getString();
					}
					else
					{						
						// Item value: key|doctype|text|size|basketstatus|datetime|globalstatus
						String[] attrs = parser.getString().split("\\|");						
						// Any key not handled above is an item row of seven '|'-separated fields.
						// For example, "K1|ZIP|Tools|512|1|<14-char stamp>|0" gives doc key K1,
						// type ZIP, size 512 KB, basket status 1 and global status 0.
						oItem = new BasketItem(attrs[0]);
						oItem.setDocType(attrs[1]);
						oItem.setText(attrs[2]);
						try
						{							
							// A non-numeric size falls back to 0, while a non-numeric basket or
							// global status throws NumberFormatException.
							oItem.setSizeKB(Integer.parseInt(attrs[3]));
						}
						catch (NumberFormatException ex)
						{
							oItem.setSizeKB(0);
						}						
						oItem.setBasketStatus(Integer.parseInt(attrs[4]));
						try
						{							
							// The stamp's first 8 characters become the date and the rest the
							// time, so a 14-character stamp splits 8 + 6. A stamp shorter than 8
							// leaves both empty, and one of exactly 8 gives an empty time.
							oItem.setRegTime(attrs[5].substring(8));
						}
						catch (StringIndexOutOfBoundsException s){}
						try
						{							
							oItem.setRegDate(attrs[5].substring(0, 8));
						}
						catch (StringIndexOutOfBoundsException s){}
						oItem.setGlobalStatus(Integer.parseInt(attrs[6]));
						// The item is stored only after all its fields are set; a repeated key
						// replaces the earlier entry.
						put(attrs[0], oItem);
					}
					break;
				default:
					continue;
				}
			}		
		}
		
		// If an error code was detected, we complain to the client.
		if (sErrorCode.length() > 0)
		{
			// As in the line parser, the error is raised after the whole stream is read, so items
			// already stored remain in the table.
			throw new ResponseParseException("SAP Support Portal System error: [" + sErrorCode + "] " + sErrorInfo);
		}
		
		// Build full name.
		if (sFirstName.length() > 0)
		{
			msFullName = sFirstName + ' ' + sLastName;
		}
		else
		{
			msFullName = sLastName;
		}	
	}
		
	
	/**
	 * Reads the local status information for its side effect; any BasketContentStoreException from
	 * that read propagates out of the constructor.
	 */
	private void intCheckLocalStatus(LocalStatusItems oLocalStatusItems) throws BasketContentStoreException
	{		
		if (oLocalStatusItems != null)
		{
			oLocalStatusItems.readLocalStatusInfo();
		}
	}
}
