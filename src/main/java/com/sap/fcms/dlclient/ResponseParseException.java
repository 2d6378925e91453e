package com.sap.fcms.dlclient;

/**
 * Thrown without a message by the no-argument constructor, so callers must not rely on getMessage
 * being non-null.
 */
public class ResponseParseException extends Exception {

	/**
	 * Serial UUID to support object serialization
	 **/
	private static final long serialVersionUID = 5004557173670573589L;

	/**
	 * Creates a new instance of <code>ResponseParseException</code> without detail message.
	 */
	public ResponseParseException() {
	}


	/**
	 * Constructs an instance of <code>ResponseParseException</code> with the specified detail message.
	 * @param msg the detail message.
	 */
	public ResponseParseException(String msg) {
		super(msg);
	}
}
