/*
 * Shared static settings: mail fields, a report file title, an index and two date patterns.
 */
package com.i2c.hsmwrapper.util;

public class Constants {
	
	/**
	 * These are not final and start empty, so any non-empty value must be assigned at run time.
	 */
	public static String MAIL_REPORT_FROM = "";
	public static String MAIL_SMTP = "";
	public static String RECIEPIENT = "";
	public static String MESSAGE = "";
	public static String SUBJECT = "";
	public static String REPORT_FILE_TITLE = "HSMFile";
	public static int DPK_INDEX = 1; 
	/**
	 * This pattern puts the two-digit month before the two-digit year, and DATE_FORMAT1 puts the
	 * year first.
	 */
	public static final String DATE_FORMAT  = "MMyy";
	public static final String DATE_FORMAT1 = "yyMM";
	
}
