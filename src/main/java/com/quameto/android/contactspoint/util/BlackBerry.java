/*
 * True only when the os.name property is "qnx". Any exception yields false.
 */
package com.quameto.android.contactspoint.util;

public class BlackBerry {
	public static boolean isBlackBerry(){
		try{
			return System.getProperty("os.name").equals("qnx");
		}
		catch(Exception e){}
		return false;
	}
}
