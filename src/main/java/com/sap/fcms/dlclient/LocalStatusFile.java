/*
 * Keeps the resumable-download state of one file component (remote resource URL, target file name,
 * local ".part" path, status and committed byte count) and runs the HTTP transfer into the local
 * file. Each setter and the internal reset mark the object dirty. downloadLocalFile saves through
 * the handler's local status items after each flushed batch, so the stored committed count follows
 * the bytes actually on disk. Before a resume, checkLocalFileAccess and
 * prepareTrustedPredownloadedFile reconcile the .part file with that count, either truncating
 * extra bytes or resetting to a fresh start. downloadLocalFile then requests the resource,
 * appending from the committed offset when the server answers with partial content, and finally
 * renames the .part file to a free plain name and marks the status completed.
 */
package com.sap.fcms.dlclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class LocalStatusFile implements Serializable {

	private static final long serialVersionUID = -1271177344261872609L;

	/**
	 * Received data is batched in up to 50 reads of up to 10000 bytes each, so at most 500000
	 * bytes pass between disk flushes and status saves.
	 */
	private static final int BUFFER_COUNT = 50;
	private static final int BUFFER_SIZE = 10000;
	
	/**
	 * Values held in miFileStatus: NOTSTARTED after a reset, RUNNING once a response is accepted,
	 * COMPLETED after the final rename.
	 */
	public static final int FILEDOWNLOAD_NOTSTARTED = 0;
	public static final int FILEDOWNLOAD_RUNNING = 1;
	public static final int FILEDOWNLOAD_COMPLETED = 2;
	
	/**
	 * When non-null it is sent as the value of a Cookie header on every request of the download.
	 */
	private String msToken = null;
	private String msFileName = "";
	private String msResourceURL = "";
	/**
	 * Empty means no .part file exists yet; otherwise it is the absolute .part path, or after
	 * completion the renamed final file.
	 */
	private String msLocalFileName = "";
	private int miFileStatus = FILEDOWNLOAD_NOTSTARTED;
	/**
	 * Bytes flushed to the .part file and recorded; doubles as the resume offset.
	 */
	private long mlBytesCommitted = 0;
	/**
	 * When true, the file is placed in a subdirectory named by the item's key under the download
	 * store.
	 */
	private boolean mbUseLocalDirectory = false;

	/**
	 * Set by every setter and by intResetLocalInfo, cleared only through setClean.
	 */
	private boolean mbDirty = false;
	
	public LocalStatusFile(boolean bUseLocalDirectory) {
		mbUseLocalDirectory = bUseLocalDirectory;
	}

	public  boolean isResourceURLRelative() {
		String sCopy = msResourceURL.toLowerCase();
		if (sCopy.startsWith("http:") || sCopy.startsWith("https:")) {
			return false;
		}
		return true;
	}

	
	/*
	 * Indicates whether the information was changed since it was last made persistent.
	 */
	public boolean getIsDirty() {
		return mbDirty;
	}

	public String getFileName() {
		return  msFileName;
	}

	public long getBytesCommited() {
		return  mlBytesCommitted;
	}

	public String getResourceURL() {
		return  msResourceURL;
	}

	public String getLocalFileName() {
		return msLocalFileName;
	}

	public String getToken() {
		return msToken;
	}

	public int getLocalFileStatus() {
		return miFileStatus;
	}

	protected void setLocalFileStatus(int iStatus) {
		mbDirty = true;
		miFileStatus = iStatus;
	}

	protected void setBytesCommitted(long lBytesCommitted) {
		mbDirty = true;
		mlBytesCommitted = lBytesCommitted;
	}

	protected void setResourceURL(String sResourceURL) {
		mbDirty = true;
		msResourceURL = sResourceURL;
	}

	protected void setFileName(String sFileName) {
		mbDirty = true;
		msFileName = sFileName;
	}

	public void setToken(String sToken) {
		mbDirty = true;
		msToken = sToken;
	}

	protected void setDirty() {
		mbDirty = true;
	}
	
	protected void setClean() {
		mbDirty = false;
	}
	
	/**
	 * A missing .part file resets the state so the next download starts at byte 0; only a RUNNING
	 * download is tested for writability, and any other status returns true.
	 */
	protected boolean checkLocalFileAccess(DownloadHandler oHandler) {
		// Checks the consistency of the local .part file with the currently stored informaton
		// Can not be called before the target path is known
		// Returns false only if the .part file is not accessible for writing
		if (miFileStatus == LocalStatusFile.FILEDOWNLOAD_COMPLETED) {
			return true;
		}
		
		if (msLocalFileName.length() > 0) {
			// A local .part file is known - check that it still exists
			File oFile = new File(msLocalFileName);
			if (! oFile.exists()) {
				// The partial file was deleted
				// Start from scratch
				oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "The predownloaded data was deleted. Restarting at byte position 0."));
				intResetLocalInfo();
				setDirty();
				return true;
			} else {
				// The file exists on the local disk 
				// Check if the local file can be opened for writting
				if (miFileStatus == FILEDOWNLOAD_RUNNING) {
					if (! oFile.canWrite() ) {
						return false;
					}
				}
				return true;
			}
		}
		return true;
	}
	
	/**
	 * The file length is compared with the committed count: equal lengths need no work, a longer
	 * file is cut back to the committed bytes through a .tmp copy, and a shorter one is deleted
	 * and the state reset.
	 */
	protected boolean prepareTrustedPredownloadedFile(DownloadHandler oHandler, Tracer oTracer) {
		// Checks the consistency of the local .part file with the currently stored informaton
		// Can not be called before the target path is known
		// Returns false if the .part file could not be fixed
		FileInputStream oSourceStream = null;
		FileOutputStream oTargetStream = null;

		if (msLocalFileName.length() > 0 && miFileStatus == LocalStatusFile.FILEDOWNLOAD_RUNNING) {
			
			File oFile = new File (msLocalFileName);
			
			oTracer.trace("Predownloaded local file found ...");
			
			if (!oFile.exists()) {
				intResetLocalInfo();
				return true;
			}
			
			if (oFile.length() == mlBytesCommitted) {
				return true;
			}
			if ( oFile.length() > mlBytesCommitted) {
				try {
				// Create a trusted copy of the .part file
					long lCurrPos = 0;
					long lCommitted = mlBytesCommitted;
					
					// Create a temp file 
					oTracer.trace("File size incorrect. Creating trusted local file...");
					File oTempFile = new File (oFile.getAbsolutePath() + ".tmp");
					
					oSourceStream = new FileInputStream(oFile);
					oTargetStream = new FileOutputStream(oTempFile);
					byte[] aBytes = new byte[BUFFER_SIZE];
					// Example: with 25000 committed, two full 10000-byte blocks are copied (the
					// loop stops because 30000 > 25000), then the if below copies the remaining
					// 5000.
					while (lCurrPos + BUFFER_SIZE <= lCommitted) {
						oSourceStream.read(aBytes);
						oTargetStream.write(aBytes);
						lCurrPos += BUFFER_SIZE;
					}
					if (lCurrPos < lCommitted) {
						oSourceStream.read(aBytes, 0, (int) (lCommitted - lCurrPos));
						oTargetStream.write(aBytes, 0, (int) (lCommitted - lCurrPos));
					}
					oSourceStream.close();
					oTargetStream.flush();
					oTargetStream.close();
					
					// Rename - the temp file to .part
					if (oFile.delete()) {
						oTempFile.renameTo(oFile);
						return true;
					} else {
						// Deleting the original file failed
						oTempFile.delete();

						oTracer.trace("Unable to create a clean copy of the pre-downloaded file");
						oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Unable to create a clean copy of the pre-downloaded file"));
						return false;
					}
				}catch (IOException ex) {
					try {
						if (oSourceStream != null) oSourceStream.close();
						if (oTargetStream != null) oTargetStream.close();
					} catch (IOException ex2) { }
					// log it
					oTracer.trace("Unable to create a clean copy of the pre-downloaded file");
					oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Unable to create a clean copy of the pre-downloaded file"));
					return false;
				}
			}else {
				// Some bytes recorded as committed are missing, so the partial data is discarded
				// and the download restarts; the result is false only if the delete fails.
				return deleteLocalFile();
			}
		}
		return true;
	}
	
	/**
	 * Accepts "a.zip" but rejects "sub/a.zip" (its getName is "a.zip"), ".", ".." and null, so the
	 * target is created directly in the chosen directory.
	 */
	private static boolean isPlainFileName(String sName) {
		// The name must denote a single entry inside its directory
		return sName != null && !".".equals(sName) && !"..".equals(sName) && new File(sName).getName().equals(sName);
	}

	/**
	 * Only the local-progress fields are cleared; the file on disk, URL, file name and token are
	 * left as they are.
	 */
	private void intResetLocalInfo() {
		msLocalFileName = "";
		mlBytesCommitted = 0;
		miFileStatus = FILEDOWNLOAD_NOTSTARTED;
		mbDirty = true;
	}

	/**
	 * Returns false only when the file exists and cannot be deleted, leaving the state unchanged;
	 * an empty local name returns true with no change.
	 */
	protected boolean deleteLocalFile() {
		if (msLocalFileName.length() > 0) {
			// A local .part file is known - delete it
			File oFile = new File(msLocalFileName);
			if (oFile.exists()) {
				// File exists on HD
				if (oFile.delete()) {
					intResetLocalInfo();
					return true;
				} else {
					return false;
				}
			} else {
				intResetLocalInfo();
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Failures found before or during setup are reported through the handler and return false. A
	 * stop request, a read or write error or a short transfer also returns true, leaving the
	 * status RUNNING with the committed count saved.
	 */
	protected boolean downloadLocalFile(DownloadHandler oHandler, SAPConnection oMainConnection, DownloadClient oDLClient, Thread oThread, LocalStatusItem oItem, int iCompNr, int iCompTotal, Tracer oTracer) {
		SAPConnection oConn = null;
		URL oURL = null;
		String sFile = "";
		long lStartOffset = 0;
		// Fifty read slots are kept so that up to 50 reads are written and committed together.
		byte[][] bBuffer = new byte[BUFFER_COUNT][BUFFER_SIZE];
		int[] iBufUsage = new int[BUFFER_COUNT];
		int iLastBuffer = -1;
		boolean bErrorOccured = false;
		FileOutputStream oStream = null;
		InputStream oInput = null;
		File oTargetFile = null;
		int iRead = -1;
		boolean bFinished = false;
		String sNoPartName = "";
		// Data used for reporting
		long lStartMilliSec = 0;
		long lTotalSize = 0;
		long lLastReported = 0;
		int iTotalRead = 0;
		
		String sLowerCase = msResourceURL.toLowerCase();
		// An absolute URL gets its own connection to its host; anything else is treated as a path
		// on the main connection's protocol, host and port.
		if (sLowerCase.startsWith("http") || sLowerCase.startsWith("https")) {
			try {
				oURL = new URL(msResourceURL);
				sFile = oURL.getFile();
				oConn = new SAPConnection(oURL, oTracer);
			} catch (Exception ex) {
				oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "The URL '" + msResourceURL + "' is invalid."));
				return false;
			}
		} else {
			try {
				oConn = new SAPConnection(oMainConnection.getProtocol(), oMainConnection.getHostName(), oMainConnection.getPort(), oTracer);
				sFile = msResourceURL;
			} catch (Exception ex) {
				oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "The URL '" + msResourceURL + "' is invalid."));
				return false;
			}
		}
		
		// The connections inherits the proxy parameters from application connection
		oConn.setProxyParameters(oMainConnection.getProxyHost(), oMainConnection.getProxyPort(), oMainConnection.getProxyUserName(), oMainConnection.getProxyPassword());
		oConn.setUseProxy(oMainConnection.getUseProxy());
		oConn.setSAPCredentials(oMainConnection.getUserName(), oMainConnection.getPassword());
		oConn.setSAPCertificate(oMainConnection.getCertificatePath(), oMainConnection.getPrvtKeyPassword());
		oConn.setIsUseCertAuth(oMainConnection.isUseCertAuth());
		oConn.setTimeOut(oMainConnection.getTimeOut());
		
		if (mlBytesCommitted > 0) {
			lStartOffset = mlBytesCommitted;
		}
		String[] oHeader = null;
		// Each header is a two-element String array of name and value.
		Vector<Object> oCallHeaders = new Vector<>();
		if (msToken != null) {
			// Add a HTTP header when session token exists
			oHeader = new String[2];
			oHeader[0] = "Cookie";
			oHeader[1] = msToken;
			oCallHeaders.add(oHeader);
		}
		SAPResponse oResponse = null;
		try {
			oResponse = oConn.getResponse("GET", sFile, oCallHeaders, oDLClient);
			
			oTracer.trace("Response code: " + oResponse.getResponseCode());
			
			// For a resume, a first GET reads the content length, then a second GET adds a Range
			// header from the committed offset; 40000 committed and length 100000 give
			// "bytes=40000-100000".
			if (lStartOffset > 0) {
				
				lTotalSize = oResponse.getContentLength(); 
				oHeader = new String[2];
				oHeader[0] = "Range";
				oHeader[1] = "bytes=" + lStartOffset + "-" + lTotalSize;
				
				oTracer.trace("Adding HTTP1/1 Header (resume support): " + oHeader[0] + ": " + oHeader[1]);
				oCallHeaders.add(oHeader);
				
				oResponse = null;
				oResponse = oConn.getResponse("GET", sFile, oCallHeaders, oDLClient);
			}
		} catch (MalformedURLException ex) {
			oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "The URL '" + msResourceURL + "' is invalid."));
			return false;
		} catch(SAPIOException ex) {
			oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, ex.getMessage()));
			return false;
		} catch (Exception ex) {
			// The code 99 is passed with the message for unexpected failures.
			oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, oResponse != null ? oResponse.getExeptionMessage() : ex.getMessage()), 99);
			return false;
		}
		
		// A 200 carries the whole body, so deleteLocalFile clears the local name and sets the
		// committed count to 0. That disables append mode and makes the code below build a fresh
		// .part path.
		if (oResponse.getResponseCode() == HttpURLConnection.HTTP_OK) {
			// The server does not support resume 
			oTracer.trace("The server does not support resume.");
			oHandler.fireObjectStatusUpdated(new ObjectDownloaderEvent(this, "The server does not support resume download for this object. Deleting the local file."));
			if (! deleteLocalFile()) {
				oTracer.trace("Deleting the local file failed");
				oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Deleting the pre-downloaded local file failed."));

				return false;
			}
			// Save local object info
			try {
				oHandler.getLocalStatusItems().saveLocalObjectInfo(); 
			} catch (Exception ex) {
				oTracer.trace("Saving the current status to the local information file failed.");
				oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Saving the current status to the local information file failed."));
				return false;
			}
		} else {
			// 206 means the body starts at the requested offset, so appending to the existing
			// .part is consistent.
			if (oResponse.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
				// This is expected -- and correct!
				oTracer.trace("The server supports resume.");
			} else {
				// Report the message
				oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "The request failed: " + oResponse.getResponseCode()), oResponse.getResponseCode());
				return false;
			}
		}
		
		lTotalSize = oResponse.getContentLength();
		
		oTracer.trace("Total size of content to download: " + lTotalSize);

		// Checked before any path is built from the name.
		if (!isPlainFileName(msFileName)) {
			oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "The file name '" + msFileName + "' is invalid."));
			return false;
		}

		// Set directly rather than through the setter; it is persisted with the next status save.
		miFileStatus = FILEDOWNLOAD_RUNNING;
		if (msLocalFileName.length() == 0) {
			// The object was just started 				
			File oStore = null;
			
			if (mbUseLocalDirectory) {
				oStore = new File(oHandler.getDownloadStore(), oItem.getKey());
			} else { 
				oStore = new File(oHandler.getDownloadStore()); 
			}
			
			if (!oStore.exists()) {
				if (!oStore.mkdirs()) {
					oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Unable to create a directory for the object components."));
					return false;
				}
			}

			if (mbUseLocalDirectory) {
				oItem.setDirCreated(true);
			}
			oStore = new File(oStore, msFileName);
			sNoPartName = oStore.getAbsolutePath();
			// Example: store "/dl", key "K1" with a local directory, name "a.zip" gives
			// "/dl/K1/a.zip.part".
			msLocalFileName = sNoPartName + ".part"; 
		} else {
			// Create the file name without the .part extension
			sNoPartName = new File(new File(msLocalFileName).getParentFile().getAbsolutePath(), msFileName).getAbsolutePath();
		}
		
		try {
			oTargetFile = new File(msLocalFileName);
			// Appends when bytes are already committed so resumed data follows them; with 0 the
			// file is truncated.
			oStream = new FileOutputStream(msLocalFileName, mlBytesCommitted > 0);
		} catch (Exception ex) {
			oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Unable to write to the target file. Check Download Store directory configuration and try again."));
			return false;
		}
		
		try {
			oInput = oResponse.getInputStream();
		} catch (IOException ex) {
			try { oStream.close(); } catch (IOException ex2) { }
			oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Unable to write to the target file. Check Download Store directory configuration and try again."));
			return false;
		}

		lStartMilliSec = System.currentTimeMillis();

		// Ends on a stop request, a read or write error, or the end of the stream.
		while (!oHandler.getStopRequested() && !bErrorOccured && !bFinished) {
			Thread.yield();
			try {
				// The slot index starts at -1, so the first read goes into slot 0.
				iLastBuffer++;
				iRead = oInput.read(bBuffer[iLastBuffer]);
				// A -1 recorded at end of stream is skipped by the write loop below.
				iBufUsage[iLastBuffer] = iRead;
				if (iRead == -1) {
					oTracer.trace("InputStream object returns: file transfer complete.");
					bFinished = true;
				}
			} catch (IOException ex) {
				bErrorOccured = true;
				oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Unable to read from the input stream."));
			}
			
			// A batch is written when the 50th slot is filled or the stream has ended.
			if (!bErrorOccured && (iLastBuffer == BUFFER_COUNT - 1 || bFinished)) {
				// Write all the data into the target file and force the data to the disk
				iTotalRead = 0;
				try {
					for (int i = 0; i <= iLastBuffer; i++) {
						// Write the data to the file
						if (iBufUsage[i] > -1) {
							oStream.write(bBuffer[i], 0, iBufUsage[i]);
							iTotalRead += iBufUsage[i];
						}
					}
					oStream.flush();
					iLastBuffer = -1;
				} catch (IOException ex) {
					bErrorOccured = true;
					oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Unable to write data to the target file."));
				}

				// Save local object info only when buffer is full or transfer finished
				if (!bErrorOccured) {
					try {
						// The count only advances after the flush succeeded, so the saved count
						// never exceeds the bytes written to the file.
						setBytesCommitted(mlBytesCommitted + iTotalRead);
						oHandler.getLocalStatusItems().saveLocalObjectInfo();
					} catch (Exception ex) {
						try { oStream.close(); } catch (IOException ex2) { }
						oTracer.trace("Saving the current status to the local information file failed.");
						oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Saving the current status to the local information file failed."));
						return false;
					}
				}
			}

			// Report progress at most once per second
			if (!bErrorOccured && lLastReported + 1000 <= System.currentTimeMillis()) {
				lLastReported = System.currentTimeMillis();
				oHandler.fireComponentStatusUpdated(new ObjectDownloaderEvent(this,	"Processing component " + iCompNr + "/" + iCompTotal + "("	+ msFileName +") ", msResourceURL, 
							lStartOffset, mlBytesCommitted, lTotalSize, lStartMilliSec, iTotalRead, oConn.getEffectiveHostName().toLowerCase(), msResourceURL, sNoPartName, oItem.getCompTotal(), oItem.getCompDownloaded()));
			}
		}
	
		// File data transfer and local status save was completed (or an error occurred)
		oTracer.trace("After the download block");

		try {
				oStream.close();
		} catch (Exception ex) {
			oTracer.trace("Error occured: " + ex.getMessage());
		}

		// An end of stream before the Content-Length is reached counts as an error; the .part file
		// and saved count stay in place for a later resume.
		if (mlBytesCommitted < lTotalSize  && bFinished) {
			bFinished = false;
			bErrorOccured = true;
			oTracer.trace ("The connection was closed before all file data was transferred (" +
					"Transferred: " + mlBytesCommitted + ", " +
					"HTTP Content-Length header value: " + lTotalSize);

			oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "The connection was closed before all file data was transferred."));
		}
		
		if (bFinished) {

			oTracer.trace("Renaming the target file " );
			// Rename the file - it is no longer a partial download
			File oTestFile = null;
			boolean bRenamed = false;
			int iTrial = 0;
			// If the plain name is taken, ".1", ".2" and so on are tried until a rename succeeds;
			// a rename that fails on a free name ends the download with an error.
			while (!bRenamed) {
				// Example: if "/dl/a.zip" is taken, trial 1 tries "/dl/a.zip.1", then
				// "/dl/a.zip.2", and so on.
				if (iTrial == 0) {
					oTestFile = new File(sNoPartName);
				} else {
					oTestFile = new File (sNoPartName + "." + iTrial);
				}
				bRenamed = oTargetFile.renameTo(oTestFile);
				if (bRenamed) {
					oTracer.trace("Download file name: " +oTestFile.getAbsolutePath());
					System.out.println(oTestFile.getAbsolutePath());
					// Both names now describe the final file, for example "a.zip.1"; these
					// assignments do not change the dirty flag.
					msLocalFileName = oTestFile.getAbsolutePath();
					msFileName = oTestFile.getName();
				} else if (!oTestFile.exists()) {
					oHandler.fireReportObjectException(new ObjectDownloaderEvent(this, "Unable to rename the downloaded file " + msLocalFileName + "."));
					return false;
				}
				iTrial++;
			}
			// With COMPLETED, checkLocalFileAccess returns true without looking at the disk.
			miFileStatus = FILEDOWNLOAD_COMPLETED;
		}
		
		oTracer.trace("Returning from download function.");
		return true;
	}							

}
