/*
 * Keeps the download state of one object, identified by a key: a list of LocalStatusFile
 * components, the description lines to be written beside them, a message protocol, a status
 * constant and a version number. prepareLocalFileInfo fills the components from server data,
 * checkLocalObject validates files already on disk against the reported version, and
 * downloadComponents fetches the missing ones, saving the whole status store after each component.
 * saveDescriptionData writes the description next to the files, and cleanupDownloadedData removes
 * files, description and key directory again. The instance fields are serialized together with the
 * item by LocalStatusItems, so they form the persisted state.
 */
package com.sap.fcms.dlclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 	Container for local object status information.
 * 
 */
public class LocalStatusItem implements Serializable {

	private static final long serialVersionUID = -4582172573484272842L;

	/**
	 * Stages kept in miLocalStatus; componentsDownloaded switches between DOWNLOADED and PARTIAL,
	 * and NOT_STARTED is also what LocalStatusItems reports for a key it does not hold.
	 */
	public static final int LOCALSTATUS_NOT_STARTED = 0;
	public static final int LOCALSTATUS_PARTIAL		= 1;
	public static final int LOCALSTATUS_DOWNLOADED	= 2;
	public static final int LOCALSTATUS_COMPLETE	= 3;
	
	private int miLocalStatus = LOCALSTATUS_NOT_STARTED;
	private int miLocalVersion = 0;
	/**
	 * Used as the subdirectory name under the download store and as the fallback description file
	 * name.
	 */
	private String msKey = "";

	private String	msLastError = "";
	
	/**
	 * Absolute path recorded by saveDescriptionData only after a successful write; together with
	 * mbDescSaved it tells cleanup which file to delete.
	 */
	private String msDescFileName = "";
	private boolean	mbDirCreated = false;
	private boolean mbDescSaved = false;

	/**
	 * Set by prepareLocalFileInfo; when true the description goes to store/key/name instead of
	 * store/name.
	 */
	private boolean mbUseLocalDirectory = false;
	
	/**
	 * Holds only LocalStatusFile objects; every loop in this class casts its elements to that
	 * type.
	 */
	private Vector<Object> moComponents = new Vector<Object>();
	/**
	 * Text lines; the first one may be a conversion option marker, which saveDescriptionData
	 * strips before writing.
	 */
	private Vector<Object> moDescription = new Vector<Object>();
	
	private Vector<Object> moProtocol = new Vector<Object>();
	
	public LocalStatusItem (String sKey) {
		super();
		
		msKey = sKey;
	}
	
	/**
	 * 	Retrieves the last error message.
	 *
	 * @return The error message as a string.
	 */
	public String getLastError () {
		return msLastError;
	}
	
	/**
	 * 	Gets the protocol information.
	 * 
	 * @return The protocol information in a collection.
	 */
	public Vector<Object> getProtocol () {
		// Returns the live vector, so entries added later by addProtocolMessage show up in it.
		return moProtocol;
	}
	
	protected void addProtocolMessage (String sMessage, int iType) {
		ProtocolEntry oProtocolEntry = new ProtocolEntry (sMessage, iType);
		
		moProtocol.add (oProtocolEntry);
	}
	
	/**
	 * 	@return <code>true</code>, if the local directory was created, otherwise 
	 * 	<code>false</code>.
	 */
	public boolean getDirCreated () {
		return mbDirCreated;
	}
	
	/**
	 * 	@return The local version number.
	 */
	public int getLocalVersion () {
		return miLocalVersion;
	}
	
	/**
	 * 	@return The key.
	 */
	public String getKey () {
		return msKey;
	}
	
	/**
	 * 	@return The local status, i.e. one of the <code>LOCALSTATUS</code>
	 * 	constants.
	 */
	public int getLocalStatus () {
		return miLocalStatus;
	}
	
	/**
	 * 	Sets the local version of this object.
	 * 
	 * @param iLocalVersion
	 */
	protected void setLocalVersion (int iLocalVersion) {
		miLocalVersion = iLocalVersion;
	}

	/**
	 * 	Set the local status, i.e. one of the <code>LOCALSTATUS</code>
	 * 	constants.
	 * 
	 * @param iLocalStatus
	 */
	protected void setLocalStatus (int iLocalStatus) {
		miLocalStatus = iLocalStatus;
	}

	/**
	 * 	Set the directory creation flag.
	 * 
	 * @param bCreated <code>true</code>, if the local directory was created for 
	 * 		  this object.
	 */
	protected void setDirCreated (boolean bCreated) {
		mbDirCreated = bCreated;
	}

	/**
	 * 	@return A collection of file info objects of type 
	 * 			<code>LocalStatusFile</code>.
	 */
	public Vector<Object> getLocalFiles () {
		return moComponents;
	}
	
	/**
	 * Delegates to every component; LocalStatusItems calls this on each item just before
	 * serializing the store.
	 */
	public void setClean () {
		LocalStatusFile oFile = null;
		Enumeration<Object> oEnum = null;
		
		oEnum = moComponents.elements();
		while (oEnum.hasMoreElements()){
			oFile = (LocalStatusFile) oEnum.nextElement();
			
			oFile.setClean ();
		}
	}
	
	/**
	 * Has a side effect: it sets the local status to DOWNLOADED when every component reports file
	 * status FILEDOWNLOAD_COMPLETED, and to PARTIAL otherwise. With no components the result is
	 * true and the status becomes DOWNLOADED.
	 */
	public boolean componentsDownloaded () {
		boolean bFinished = true;
		LocalStatusFile oFile = null;
		Enumeration<Object> oEnum = null;
		
		oEnum = moComponents.elements();
		while (oEnum.hasMoreElements()){
			oFile = (LocalStatusFile) oEnum.nextElement();
			
			if (oFile.getLocalFileStatus() != LocalStatusFile.FILEDOWNLOAD_COMPLETED)
				bFinished = false;
		}
		
		if (bFinished)
			miLocalStatus = LOCALSTATUS_DOWNLOADED;
		else
			miLocalStatus = LOCALSTATUS_PARTIAL;

		return bFinished;
	}
	
	/**
	 * True as soon as one component has a non-empty local file name; an empty component list gives
	 * false.
	 */
	protected boolean hasLocalFiles () {
		LocalStatusFile oFile = null;
		Enumeration<Object> oEnum = null;
		
		oEnum = moComponents.elements();
		while (oEnum.hasMoreElements()){
			oFile = (LocalStatusFile) oEnum.nextElement();
			if (oFile.getLocalFileName().length() > 0)
				return true;
		}
		return false;
	}
	
	/**
	 * Without a handler, failures are only traced and kept in msLastError; no event is fired.
	 */
	protected boolean cleanupDownloadedData (String sStore, Tracer oTracer) {
		return cleanupDownloadedData (sStore, null, oTracer);
	}

	/**
	 * Deletes in a fixed order: component files, then the saved description, then the key
	 * subdirectory that may hold both. The first failure stops the cleanup and returns false,
	 * leaving the later parts in place. The directory flag is reset only after every step succeeds.
	 */
	protected boolean cleanupDownloadedData (String sStore, DownloadHandler oHandler, Tracer oTracer) {
		LocalStatusFile oFile = null;
		Enumeration<Object> oEnum = null;
		File oDir = null;
		File oDesc = null;
		
		oEnum = moComponents.elements();
		while (oEnum.hasMoreElements()){
			oFile = (LocalStatusFile) oEnum.nextElement();
			if (!oFile.deleteLocalFile ()) {
				msLastError = "Deleting the local file " + oFile.getLocalFileName () + " failed.";
				oTracer.trace (msLastError);
				if (oHandler != null)
					oHandler.fireReportObjectException (new ObjectDownloaderEvent (this, msLastError));
				return false;
			}
		}

		if (mbDescSaved && msDescFileName.length () > 0) {
			oDesc = new File (msDescFileName);
			if (oDesc.exists ()) {
				if (!oDesc.delete ()) {
					msLastError = "Deleting the local description failed.";
					oTracer.trace (msLastError);
					if (oHandler != null)
						oHandler.fireReportObjectException (new ObjectDownloaderEvent (this, msLastError));
					return false;
				}
			}
		}
		
		if (mbDirCreated) {
			oDir = new File (sStore, msKey);
			if (oDir.exists ()) {
				if (!oDir.delete ()) {
					msLastError = "Deleting the directory " + oDir.getAbsolutePath () + " failed.";
					oTracer.trace (msLastError);
					if (oHandler != null)
						oHandler.fireReportObjectException (new ObjectDownloaderEvent (this, msLastError));
					return false;
				}
			}
		}

		mbDirCreated = false;
		
		return true;
	}
	
	/**
	 * Stops at the first component that fails; oHandler must not be null here, because the event
	 * is fired without a null check, and msLastError is left unchanged.
	 */
	protected boolean checkLocalFilesAccess (DownloadHandler oHandler, Tracer oTracer) {
		LocalStatusFile oFile = null;
		Enumeration<Object> oEnum = null;
		
		oEnum = moComponents.elements();
		while (oEnum.hasMoreElements()){
			oFile = (LocalStatusFile) oEnum.nextElement();
			if (!oFile.checkLocalFileAccess (oHandler)) {
				oTracer.trace ("Assuring access to the local file " + oFile.getLocalFileName () + " failed.");
				oHandler.fireReportObjectException (new ObjectDownloaderEvent (this, "Assuring access to the local file " + oFile.getLocalFileName () + " failed.")); 
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same first-failure pattern as checkLocalFilesAccess, delegating the preparation to each
	 * component.
	 */
	protected boolean prepareTrustedPredownloadedFiles (DownloadHandler oHandler, Tracer oTracer) {
		LocalStatusFile oFile = null;
		Enumeration<Object> oEnum = null;
		
		oEnum = moComponents.elements();
		while (oEnum.hasMoreElements()){
			oFile = (LocalStatusFile) oEnum.nextElement();
			if (!oFile.prepareTrustedPredownloadedFile (oHandler, oTracer)) {
				oTracer.trace ("Preparing the pre-downloaded file " + oFile.getLocalFileName () + " for continuation failed.");
				oHandler.fireReportObjectException (new ObjectDownloaderEvent (this, "Preparing the pre-downloaded file " + oFile.getLocalFileName () + " for continuation failed.")); 
				return false;
			}
		}
		return true;
	}

	protected boolean saveDescriptionData (DownloadHandler oHandler, Tracer oTracer) {

		final String C_CONVERT_DESC_OPTION = "{1F3AAA90-4782-4632-8C5E-E92F7A7751E4}=";
		int iDescConvOption = 0;
		String sFirstLine = "";

		// Nothing to write is treated as success; the same holds when the marker was the only
		// line.
		if (moDescription.size () == 0) {
			return true;
		}
		
		sFirstLine = (String) moDescription.elementAt (0);
		// The marker line is removed from moDescription itself, so a repeated call treats the next
		// line as ordinary text. Only the value BINARY_PATCHES, in any case, selects mode 1; any
		// other value gives the plain mode.
		if (sFirstLine.startsWith (C_CONVERT_DESC_OPTION)) {
			String sOption = sFirstLine.substring (C_CONVERT_DESC_OPTION.length ());
			moDescription.remove (0);
			if (sOption.equalsIgnoreCase ("BINARY_PATCHES")) {
				iDescConvOption = 1;
			} else {
				iDescConvOption = 0;
			}
		}

		if (moDescription.size () == 0) {
			return true;
		}
		
		File oDescFile = null;
		String sFileName = "";

		// Name is the first component's file name without its last extension, e.g. "data.tar.gz"
		// becomes "data.tar"; a name like ".cfg" has the dot at 0 and is kept whole. With no
		// components the key is used.
		if (moComponents.size () > 0) {
			LocalStatusFile oStatusFile = (LocalStatusFile) moComponents.firstElement ();
			sFileName = oStatusFile.getFileName ();
			int iPos = sFileName.lastIndexOf (".");
			if (iPos > 0)
				sFileName = sFileName.substring (0, iPos);
		} else
			sFileName = msKey;

		// The directory is not created here; if it is missing, FileOutputStream throws and the
		// method reports the error and returns false.
		if (mbUseLocalDirectory) {
			oDescFile = new File(oHandler.getDownloadStore(), msKey);
			oDescFile = new File(oDescFile, sFileName);
		} else {
			oDescFile = new File(oHandler.getDownloadStore(), sFileName);
		}

		String sLineSep = "";
		OutputStreamWriter oWriter = null;
		Enumeration<Object> oEnum = null;
		FileOutputStream oFileStream = null;
		
		try {
			switch (iDescConvOption) {
			case 1:
				oFileStream = new FileOutputStream(oDescFile);
				oWriter = new OutputStreamWriter(oFileStream);
				
				oEnum = moDescription.elements();
				sLineSep = System.getProperty("line.separator");

				// Mode 1 joins all lines with a space after each, then turns every "rowstart" into
				// the line separator; lines "rowstartA" and "rowstartB" become "A " and "B " on
				// separate lines, preceded by a separator.
				String sResult = "";
				while (oEnum.hasMoreElements()) {
					sResult += ((String) oEnum.nextElement()) + " ";
				}
				String sOldString = "";
				int iIndex = -1;
				iIndex = sResult.indexOf("rowstart");
				while (iIndex > -1) {
					sOldString = sResult;
					// 8 is the length of "rowstart"; the search restarts from the beginning and
					// ends because the separator never contains that word.
					sResult = sOldString.substring(0, iIndex) + sLineSep + sOldString.substring(iIndex + 8);
					iIndex = sResult.indexOf ("rowstart");
				}

				oWriter.write(sResult);
				oWriter.close();
				oFileStream.close();
				break;
			default:
				// Plain mode writes each line followed by the platform line separator, using the
				// default charset.
				oFileStream = new FileOutputStream(oDescFile);
				oWriter = new OutputStreamWriter(oFileStream);
				
				oEnum = moDescription.elements();
				sLineSep = System.getProperty("line.separator");
				while (oEnum.hasMoreElements()) {
					oWriter.write((String) oEnum.nextElement());
					oWriter.write(sLineSep);
				}
				oWriter.close();
				oFileStream.close();
			}
		}
		catch(Exception ex) {
			// On failure msDescFileName and mbDescSaved keep their earlier values, so cleanup
			// never targets the file that failed here.
			try {
				if (oFileStream != null)
					oFileStream.close ();
			} catch (Exception ex2) { }
			msLastError = "An unexpected error occured while saving the object's description: [" + ex.getClass ().getName () + "] " + ex.getMessage ();
			oTracer.trace (msLastError);
			if (oHandler != null)
				oHandler.fireReportObjectException (new ObjectDownloaderEvent (this, msLastError));
			return false;
		}
		
		msDescFileName = oDescFile.getAbsolutePath ();
		mbDescSaved = true;
		
		return true;
	}
	
	/**
	 * Each oInfo element is a String array holding key, resource URL and token at indexes 0 to 2.
	 * The description is copied only while no components exist, i.e. on the first preparation.
	 */
	@SuppressWarnings("unchecked")
	protected void prepareLocalFileInfo (Vector<Object> oInfo, Vector<Object> oDescription, boolean bUseSubDir, @SuppressWarnings("unused") Tracer oTracer) {
		int			iPos = 0;
		String		sKey = "";
		String []	aStrings = null;
		LocalStatusFile	oStatusFile = null;
		LocalStatusFile oComponentsFile = null;
		Enumeration<Object> oInfoEnum = null;	
		Enumeration<Object> oComponentsEnum = null;
		
		mbUseLocalDirectory = bUseSubDir;
		aStrings = null;
		oInfoEnum = oInfo.elements ();
		if (moComponents.size () == 0)
			moDescription = (Vector<Object>) oDescription.clone ();
		
		while (oInfoEnum.hasMoreElements ()) {
			aStrings = (String []) oInfoEnum.nextElement ();
			oStatusFile = new LocalStatusFile (bUseSubDir);
			sKey = aStrings [0];
			// A fresh entry starts with zero committed bytes, so a replaced component is
			// downloaded from the beginning.
			oStatusFile.setBytesCommitted (0L);
			oStatusFile.setResourceURL (aStrings [1]);
			oStatusFile.setToken (aStrings [2]);
			
			// File name is the part after the first underscore: "12_setup.exe" gives "setup.exe",
			// "_x" gives the item key, and "abc" has no underscore (-1) so substring(0) keeps
			// "abc".
			iPos = sKey.indexOf ("_");
			if (iPos == 0) {
				oStatusFile.setFileName (msKey);
			}
			else {
				oStatusFile.setFileName (sKey.substring (iPos + 1));
			}
			
			// Once components exist, new entries are never appended; only same-named ones with a
			// different URL are swapped, and unchanged ones keep their progress.
			if (moComponents.size () == 0) {
				moComponents.add (oStatusFile);
			}
			else {
				// replace known components whose resource URL has changed
				oComponentsEnum = moComponents.elements ();
				while (oComponentsEnum.hasMoreElements ()) {
					oComponentsFile = (LocalStatusFile) oComponentsEnum.nextElement ();
					
					if (oComponentsFile.getFileName ().equals (oStatusFile.getFileName ())) {
						if (!oComponentsFile.getResourceURL ().equals (oStatusFile.getResourceURL ()))
							moComponents.setElementAt (oStatusFile, moComponents.indexOf (oComponentsFile));
					}					
				}
			}
		}
	}
	
	/**
	 * Returns false when processing must stop. With local files present, a reported version of 0
	 * is fatal; a different version triggers cleanup, which is fatal only if it fails. Then access
	 * check and preparation follow, each skipped after an earlier fatal result, and hasLocalFiles
	 * is evaluated again before each step.
	 */
	protected boolean checkLocalObject (DownloadHandler oHandler, int iReportedVersion, Tracer oTracer) {
		boolean bTreatAsFatal = false;

		if (hasLocalFiles ()) {
			if (iReportedVersion != 0) {
				if (iReportedVersion != miLocalVersion) {
					oTracer.trace ("Object version mismatch. The predownloaded data is invalid.");
					oHandler.fireReportObjectException (new ObjectDownloaderEvent (this, "The predownloaded file has a wrong version number."));
					
					if (!cleanupDownloadedData (oHandler.getDownloadStore (), oHandler, oTracer)) {
						bTreatAsFatal = true;
					}
				}
			} else {
				oHandler.fireReportObjectException (new ObjectDownloaderEvent (this, "SAP Support Portal reported an invalid object version."));
				bTreatAsFatal = true;
			}
		}

		if (hasLocalFiles () && !bTreatAsFatal) {
			if (!checkLocalFilesAccess (oHandler, oTracer)) {
				bTreatAsFatal = true;
			}
		}

		if (hasLocalFiles () && !bTreatAsFatal) {
			if (!prepareTrustedPredownloadedFiles (oHandler, oTracer)) {
				bTreatAsFatal = true;
			}
		}
			
		return !bTreatAsFatal;
	}
	
	/**
	 * Downloads components in order, skipping completed ones. iPos is the 1-based position
	 * passed on for progress. The loop ends early when a stop is requested and still returns true.
	 */
	protected boolean downloadComponents (DownloadHandler oHandler, SAPConnection oMainConnection,
										  DownloadClient oClient, Thread oThread, Tracer oTracer) {

		int iPos = 0;
		LocalStatusFile oFile = null;
		Enumeration<Object> oEnum = null;
		
		oEnum = moComponents.elements();
		while (oEnum.hasMoreElements () && !oHandler.getStopRequested ()) {
			iPos++;
			oFile = (LocalStatusFile) oEnum.nextElement ();
			if (oFile.getLocalFileStatus () != LocalStatusFile.FILEDOWNLOAD_COMPLETED) {
				
				oHandler.fireObjectStatusUpdated (new ObjectDownloaderEvent (this, "Downloading component " + oFile.getResourceURL ()));
				
				// Receives this item, the 1-based position and the total so the component can
				// report progress; a failure aborts the rest.
				if (!oFile.downloadLocalFile (oHandler, oMainConnection, oClient, oThread, this, iPos, moComponents.size(), oTracer)) {
					return false;		
				}
				// Persists the whole store after every finished component so progress is kept if
				// the run stops later; save errors are ignored.
				try {
					oClient.getLocalStatusItems ().saveLocalObjectInfo ();					
				}
				catch (Exception ex) {}
			}
		}
		
		return true;
	}
	
	protected int getCompTotal () {
		if (moComponents != null) {
			return moComponents.size ();			
		}
		else
			return 0;
	}
	
	/**
	 * Counts components whose status is FILEDOWNLOAD_COMPLETED, e.g. 2 of 5 finished gives 2.
	 */
	protected int getCompDownloaded () {
		if (moComponents != null) {
			int iDownloaded = 0;
			LocalStatusFile oFile = null;
			Enumeration<Object> oEnum = null;
			
			oEnum = moComponents.elements();
			while (oEnum.hasMoreElements () ) {
				oFile = (LocalStatusFile) oEnum.nextElement ();
				if (oFile.getLocalFileStatus () == LocalStatusFile.FILEDOWNLOAD_COMPLETED) {
					iDownloaded++;	
				}
			}
			return iDownloaded;			
		}
		else
			return 0;
	}
	
}
