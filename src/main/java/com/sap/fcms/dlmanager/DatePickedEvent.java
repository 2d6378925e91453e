/*
 * Event object that carries a picked date, together with its source, to a DatePickerEventListener.
 */
package com.sap.fcms.dlmanager;

import java.util.Date;
import java.util.EventObject;

public class DatePickedEvent extends EventObject {

	private static final long serialVersionUID = 1L;
	private Date moDate = null;

	public DatePickedEvent(Object source, Date oDate) {
		super(source);
		moDate = oDate;
	}

	public Date getDate() {
		return moDate;
	}
}
