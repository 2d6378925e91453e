package com.sap.fcms.dlclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * File status container.
 */
public class LocalStatusItems extends Hashtable<String, LocalStatusItem> {
		
	private static final long serialVersionUID = 2648661843094720313L;

	public static final String STORE_FILE_NAME = "dlclient.localstate";
	
	private Tracer moTracer = null;
	private String msLastError = "";
	
	protected LocalStatusItems (Tracer oTracer) {
	    super (40);
	         
	    moTracer = oTracer;
    }

	private void writeTrace (String sMsg) {
		moTracer.trace (sMsg);
	}
	
	/**
	 * 	@return The last error message.
	 */
	public String getLastError () {
		return msLastError;
	}

	/**
	 * 	Reloads the status information. Unsaved changes in the current session will be 
	 *  lost. If the local status file cannot be read, it is deleted.
	 *  
	 * @throws BasketContentStoreException
	 */
	@SuppressWarnings("unchecked")
	protected void readLocalStatusInfo () throws BasketContentStoreException {
		LocalStatusItem oItem = null;
		Enumeration<LocalStatusItem> oEnum = null;
		FileInputStream oFileStream = null;
		Vector<LocalStatusItem> oVector = null;
		ObjectInputStream oObjectStream = null;
		File oFile = null;
		
		this.clear ();
		
		writeTrace ("reading local status information ...");
		
		oFile = new File(System.getProperty ("user.home"), STORE_FILE_NAME);
		
		if (oFile.exists ()) {
		    try {
			    oFileStream = new FileInputStream (oFile);
			    oObjectStream = new ObjectInputStream (oFileStream);

			    //only classes implementing java.io.Serializable can be read
			    oVector = (Vector<LocalStatusItem>) oObjectStream.readObject (); 
				oEnum = oVector.elements ();
				while (oEnum.hasMoreElements ()) {
					oItem = oEnum.nextElement ();
					put (oItem.getKey (), oItem);
				}
				oObjectStream.close ();
			}
			catch (Exception ex) {
			    try {
				    if (oObjectStream != null) {
				    	oObjectStream.close ();
				    	oObjectStream = null;
				    }
				    if (oFileStream != null) {
				    	oFileStream.close ();
				    	oFileStream = null;
				    }
				    
				    oFile.delete ();
			    }
			    catch (Exception ex2) {
			        
			    }
			    throw new BasketContentStoreException ("Unable to read the locally saved status information. The local status file was deleted.");
			}
		}
	}
	
	/**
	 * 	@param sKey The item's local key.
	 * 
	 * @return The status item for a given key.
	 */
	protected LocalStatusItem getStatusItem (String sKey) {
		LocalStatusItem oItem = null;
		
		oItem = get (sKey);
		if (oItem == null) {
			oItem = new LocalStatusItem (sKey);
			put (sKey, oItem);
		}
		return oItem;
	}

	/**
	 * 	Tells if an item does exist already or has already been downloaded partially or 
	 * 	completely.
	 * 
	 * @param sKey The item's key.
	 * 
	 * @return the local status by checking for the key in this collection, i.e. one of 
	 *         the <code>LOCALSTATUS</code> constants of 
	 *         <code>LocalStatusItem</code>
	 */
	public int resolveLocalStatus (String sKey) {
		LocalStatusItem oItem = null;
		
		oItem = get (sKey);
		if (oItem == null)
			return LocalStatusItem.LOCALSTATUS_NOT_STARTED;
		else
			return oItem.getLocalStatus ();
	}

	/**
	 * 	Save the locally managed data (a serialization of this object) to a local file.
	 *
	 * @throws BasketContentStoreException If an i/o error occurred and the writing
	 *         access could not be completed.
	 */
	protected synchronized void saveLocalObjectInfo () throws BasketContentStoreException  {
		String sMessage = "";
		LocalStatusItem oItem = null;
		ObjectOutputStream oStream = null;
		FileOutputStream oFileStream = null;
		File oFile = null;
		Enumeration<String> oEnum = null;
		@SuppressWarnings("unchecked") Hashtable<String, LocalStatusItem> oClone = (Hashtable<String, LocalStatusItem>) super.clone();
				
		oFile = new File(System.getProperty("user.home"), STORE_FILE_NAME);
		
	    try {
			oFileStream = new FileOutputStream (oFile);
			oStream = new ObjectOutputStream (oFileStream);
			
		    //only classes implementing java.io.Serializable can be written
		    Vector<LocalStatusItem> oVector;
			oVector = new Vector<LocalStatusItem> ();
			oEnum = oClone.keys();
			while (oEnum.hasMoreElements()) {
				oItem = oClone.get(oEnum.nextElement());
				oItem.setClean ();
				oVector.add (oItem);
			}
			oStream.writeObject (oVector);			    	
		}
	    catch (FileNotFoundException ex) {
	    	sMessage = "Unable to save the local file information: the store file could not be found.";
	    }
	    catch (IOException ex) {
	    	sMessage = "An error occured while writing the store file information: [" + ex.getClass ().getName () + "]" + ex.getMessage ();
	    }
	    finally {
		    if (oFileStream != null) {
		        try {
		            oFileStream.flush ();
		        }
		        catch (IOException ex) {
		        	sMessage = "An error occured while writing the store file information: " + ex.getMessage ();
		        }
		    }
		    try {
			    if (oStream != null) {
			        oStream.close ();
			    }
			    if (oFileStream != null) {
			        oFileStream.close ();
			    }
		    }
		    catch (Exception ex) {
		    	// Closing writes the data still buffered in the object stream
		    	sMessage = "An error occured while writing the store file information: " + ex.getMessage ();
		    }
		}
	    if (sMessage.length () > 0) {
	    	throw new BasketContentStoreException (sMessage);
	    }
    }
}
