/*
 * Event carrying a selected directory path; its constructor is protected, so only subclasses or
 * same-package code create it.
 */
package com.sap.fcms.dlmanager;

import java.util.EventObject;

public class DirChooserEvent extends EventObject {
	
	private static final long serialVersionUID = 1L;
	private String msDirectory="";
	
	protected DirChooserEvent(Object source, String sDirectory) {
		super(source);
		msDirectory = sDirectory;
	}
	
	public String getDirectory() {
		return msDirectory;
	}

}
