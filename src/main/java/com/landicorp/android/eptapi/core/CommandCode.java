package com.landicorp.android.eptapi.core;

/** Command codes: the group in the high byte, the command index in the low byte. */
public class CommandCode {
	
	/**
	 * Each code ORs its base with an index, e.g. 0x0300 | 0x02 = 0x0302. An index must stay below
	 * 0x100 or it spills into the group byte.
	 */
	private static final int BASE_CLASS_0100 = 0x0100;
	public static final int CMD_GROUP_0101 = BASE_CLASS_0100 | 0x01;
	
	
	private static final int BASE_CLASS_0200 = 0x0200;
	public static final int CMD_GROUP_0201 = BASE_CLASS_0200 | 0x01;
	
	
	private static final int BASE_CLASS_0300 = 0x0300;
	public static final int CMD_GROUP_0301 = BASE_CLASS_0300 | 0x01;
	public static final int CMD_GROUP_0302 = BASE_CLASS_0300 | 0x02;
	public static final int CMD_GROUP_0303 = BASE_CLASS_0300 | 0x03;
	public static final int CMD_GROUP_0304 = BASE_CLASS_0300 | 0x04;
	
	
	private static final int BASE_CLASS_0400 = 0x0400;
	public static final int CMD_GROUP_0401 = BASE_CLASS_0400 | 0x01;
	public static final int CMD_GROUP_0402 = BASE_CLASS_0400 | 0x02;
	public static final int CMD_GROUP_0403 = BASE_CLASS_0400 | 0x03;
	
	
	private static final int BASE_CLASS_0500 = 0x0500;
	public static final int CMD_GROUP_0501 = BASE_CLASS_0500 | 0x01;
	
	
	private static final int BASE_CLASS_0600 = 0x0600;
	public static final int CMD_GROUP_0601 = BASE_CLASS_0600 | 0x01;
	public static final int CMD_GROUP_0602 = BASE_CLASS_0600 | 0x02;
	
	
	/** ---------------------<b>Sam device commands(0x07xx)</b>---------------------- */
	private static final int BASE_CLASS_0700 = 0x0700;
	/** Listens sam v card event */
	public static final int CMD_GROUP_0701 = BASE_CLASS_0700 | 0x01;
	/** Reads basic information from sam v card. */
	public static final int CMD_GROUP_0702 = BASE_CLASS_0700 | 0x02;
	/**
	 * SamDevice also uses 0x0706 to 0x070d as private literals in this same 0x07 group.
	 */
	public static final int CMD_GROUP_0703 = BASE_CLASS_0700 | 0x03;
	public static final int CMD_GROUP_0704 = BASE_CLASS_0700 | 0x04;
	/** Gets the status of sam device. */
	public static final int CMD_GROUP_0705 = BASE_CLASS_0700 | 0x05;
		
}
