package com.quatedor.devicealive.lib;

/**
 * intVersion and version hold the same number. Logger sends version as lib_version, and UrlHelper
 * as the X-Lib-Version header.
 */
public class LibVersion
{
	public static final int		intVersion	= 1011;
	public static final String	version		= "1011";
	public static final String	date		= "";
}
