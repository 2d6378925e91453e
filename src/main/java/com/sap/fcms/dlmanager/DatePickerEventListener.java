/*
 * Callback that receives a DatePickedEvent once a date has been picked.
 */
package com.sap.fcms.dlmanager;

public interface DatePickerEventListener {
  public void DatePicked(DatePickedEvent oEvent);
}
