/*
 * Checked exception for a failed share; the no-argument form uses the message "share failed".
 */
package jp.qualevel.anywherescannerfree.util;

public class ShareFailedException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public ShareFailedException() {
		
		this("share failed");
	}
	
	public ShareFailedException(String message) {
		
		super(message);
	}

}
