/*
 * Formats a date with a SimpleDateFormat pattern, making a new formatter on each call so that none
 * is shared.
 */
package com.i2c.hsmwrapper.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonUtilities
{
	/**
	 * Formats date with pattern, so "yyMM" gives "2703" for March 2027.
	 */
	public static String getCurrentFormatDate(String pattern, Date date)
	{
		return new SimpleDateFormat(pattern).format(date);
	}
}
