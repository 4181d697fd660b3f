/*
 * Checked exception that keeps its own message and cause instead of passing them to super, so
 * getCause() returns null and the cause is read through getE.
 */
package org.normelia.util;

public class EMException extends Exception {

	private Throwable e;
	private String message;

	/** serial version UID */
	private static final long serialVersionUID = -1114524579405004801L;

	public EMException(String message, Throwable e) {
		super();
		this.e = e;
		this.message = message;
	}

	public EMException(Throwable e) {
		super();
		this.e = e;
	}

	public EMException(String message) {
		super();
		this.message = message;
	}

	@Override
	public String getMessage() {
		// The explicit message wins, then the cause's localized message, then fixed text.
		if (message != null) {
			return message;
		}
		if(e != null) {
			return e.getLocalizedMessage();
		}
		return "error thrown";
	}

	public Throwable getE() {
		return e;
	}

}
