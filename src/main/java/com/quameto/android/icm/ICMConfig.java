package com.quameto.android.icm;

/**
 * ICM configuration file.
 */

public class ICMConfig
{
	/**
	 * Version string for this component.
	 */
	public static final String VERSION = "1.6-(r7)051014";
}
