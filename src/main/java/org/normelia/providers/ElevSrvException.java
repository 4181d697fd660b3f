/*
 * Checked exception carrying either a text message or a wrapped cause.
 */
package org.normelia.providers;

public class ElevSrvException extends Exception {
	private static final long serialVersionUID = 314398741343599827L;

	public ElevSrvException(String message){
		super(message);
	}
	
	public ElevSrvException(Exception cause) {
		super(cause);
	}
	
	
}
