/*
 * Carries a message from the downloader to its listeners, optionally with progress data. The two
 * short constructors set only the message (and a component-processing flag), while the long one
 * stores sizes, positions, component counts and the creation time and sets mbHasStatusInfo. Rate,
 * elapsed time, percentage and a megabyte text are derived from those stored values.
 */
package com.sap.fcms.dlclient;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;

public class ObjectDownloaderEvent extends EventObject {

//----------------------------------------------------------------------------
// Constants & variables
//----------------------------------------------------------------------------

private static final long serialVersionUID = 306351175388301385L;

private String	msSource = "";
private String	msTarget = "";
private String	msMessage = "";
private String	mstrComponent = "";
private String msDownloadServer = "";
private long	mlSize = 0;
private long	mlPosition = 0;
/**
 * Bytes already present before this session; getDataRate subtracts them so the rate covers only
 * newly transferred data.
 */
private long 	mlPreDownloaded = 0;
private long	mlStartMillSec = 0;
private long	mlCurrMilliSec = 0;
private int		miCompTotal = 0;
private int 	miCompDownloaded = 0;
private int		miBytesDownloaded = 0;

private boolean	mbHasStatusInfo = false;
private boolean mbProcessingComponents = false;

public ObjectDownloaderEvent (Object source,  
							  String sMessage) {
	super (source);

	msMessage = sMessage;
	mbHasStatusInfo = false; 
}

public String getDownloadServer() {
	return msDownloadServer;
}

public ObjectDownloaderEvent (Object source, 
									 String sMessage, 
									 String sComponent, 
									 long lPreDownloaded,
                                     long lPosition, 
									 long lSize, 
									 long lStartMilliSec,
									 int iBytesDownloaded,
									 String sDownloadServer,
									 String sSource,
									 String sTarget,
									 int iCompTotal,
									 int iCompDownloaded) {
	super (source);
	
	mbHasStatusInfo = true;
	msMessage = sMessage;
	mstrComponent = sComponent;
	mlSize = lSize;
	mlPosition = lPosition;
	mlPreDownloaded = lPreDownloaded;
	mlStartMillSec = lStartMilliSec;
	// Rate and elapsed time are measured up to the event's creation, not to the moment a getter is
	// called.
	mlCurrMilliSec = System.currentTimeMillis ();
	msSource = sSource;
	msTarget = sTarget;
	miCompTotal = iCompTotal;
	miCompDownloaded = iCompDownloaded;
	msDownloadServer = sDownloadServer;
	miBytesDownloaded = iBytesDownloaded;
}

public ObjectDownloaderEvent (Object source,  
		  String sMessage,
		  boolean bProcessingComponents) {
super (source);

msMessage = sMessage;
mbHasStatusInfo = false;
mbProcessingComponents = bProcessingComponents;
}

public boolean getProcessingComponents () {
	return mbProcessingComponents;
}

public int getBytesDownloaded() {
	return miBytesDownloaded;
}

public long getStartTimeMilliSec() {
	return mlStartMillSec;
}

public long getCurrTimeMilliSec() {
	return mlCurrMilliSec;
}

/**
 * Example: position 3,145,728, pre-downloaded 1,048,576, 2,000 ms elapsed gives 2,097,152 / 2 /
 * 1024 = "1024 KB/s". Under 1000 ms the long division yields 0 and an empty string is returned, as
 * for events without status info.
 */
public String getDataRate () {
	String sRate = "";
	double	dTime = 0;
	double  dRate = 0;
	
	dRate = mlPosition - mlPreDownloaded;
	dTime = (mlCurrMilliSec - mlStartMillSec) / 1000;
	
	if (dTime > 0) {
		dRate = dRate / dTime; 
			
		dRate = dRate / 1024;
		sRate = (int) dRate + " KB/s";
	}
	
	return sRate;
}

public String getTimeElapsed () {
	String sRet = "";
	// The duration is treated as an instant after the epoch and formatted with the default locale
	// pattern.
	Date oDate = new Date (mlCurrMilliSec - mlStartMillSec);
	SimpleDateFormat oFormatter = new SimpleDateFormat ();
	
	sRet = oFormatter.format (oDate);
	
	return sRet;
}

public String getMessage () {
	return msMessage;
}

public long getPosition () {
	return mlPosition;
}

public long getSize () {
	return mlSize;
}

public String getComponent () {
	return mstrComponent;
}

/**
 * Converts bytes to megabytes with at most two fraction digits and locale grouping, e.g. 1,572,864
 * gives "1.5".
 */
private String getFormattedBytes (long lValue) {
	double dValue = lValue;
	
	dValue = (dValue / 1024);
	dValue = (dValue / 1024);
	
	NumberFormat oFormat = NumberFormat.getNumberInstance ();
	oFormat.setMaximumFractionDigits(2);
	
	return oFormat.format (dValue);	
}

/**
 * With a size of 0 the division gives infinity or NaN, and the cast turns that into
 * Integer.MAX_VALUE or 0.
 */
public int getPercentComplete () {
	double	dPercent	= 0;

	// Example: position 512 of size 2048 gives 25.
	dPercent = mlPosition;
	dPercent = dPercent / mlSize;
	dPercent *= 100;

	// truncate to a whole percentage
	return (int) dPercent;
}

public boolean getHasStatusInfo () {
	return mbHasStatusInfo;
}

/**
 * Empty for events without status info; otherwise it starts with a space, e.g. " 1.5MB of 10MB
 * downloaded", and does not include msMessage.
 */
public String getTranslatedMessage () {
	String sReturn = "";
	if (mbHasStatusInfo) {
		sReturn += " " + getFormattedBytes (mlPosition) + "MB of " + 
							getFormattedBytes (mlSize) + "MB downloaded";
	}
	return sReturn;
}

public String getSourceString () {
	return msSource;
}

public String getTargetString () {
	return msTarget;
}

public int getCompTotal () {
	return miCompTotal;
}

public int getCompDownloaded () {
	return miCompDownloaded;
}

}
