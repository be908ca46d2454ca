/*
 * Single-method callback for reacting when memory runs out.
 */
package jp.qualevel.anywherescannerfree.util;

public interface OnOutOfMemoryListener {
	
	public void onOutOfMemory();
}
