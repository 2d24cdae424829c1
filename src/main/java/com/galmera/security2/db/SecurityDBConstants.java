/*
 * Table names, column names and SQL text for the local security database: a virus table with
 * package, description and add-time columns, trust_apps and white_list tables holding package
 * names, and insert statements that put fixed package names into trust_apps. SecurityDBHelper
 * builds and queries its tables from these strings.
 */
package com.galmera.security2.db;

public class SecurityDBConstants
{
	public static final String	VIRUS_TABLE							= "virus";

	public static final String	VIRUS_TABLE_PACKAGENAME_FIELD		= "package";

	public static final String	VIRUS_TABLE_DESC_FIELD				= "desc";

	public static final String	VIRUS_TABLE_ADDTIME_FIELD			= "addtime";

	/**
	 * addtime holds epoch milliseconds, as written by SecurityDBHelper.buildVirusValues through
	 * Date.getTime.
	 */
	public static final String	DATABASE_CREATE_VIRUS_TABLE			= "create table virus (package TEXT,desc TEXT,addtime INTEGER)";

	public static final String	TRUST_APP_TABLE						= "trust_apps";

	public static final String	TRUST_APP_TABLE_PACKAGENAME_FIELD	= "package";

	public static final String	DATABASE_CREATE_TRUST_APP_TABLE		= "create table trust_apps (package,TEXT)";

	public static final String	WHITE_LIST_TABLE					= "white_list";

	public static final String	WHITE_LIST_TABLE_PACKAGENAME_FIELD	= "package";

	public static final String	DATABASE_CREATE_WHITE_LIST_TABLE	= "create table white_list (package,TEXT)";

	public static final String	DATABASE_INSERT_SPC_TO_TRUST_TABLE			= "insert into trust_apps(package) values (\"com.galmera.spc\"); ";

	public static final String	DATABASE_INSERT_SECURITY_TO_TRUST_TABLE		= "insert into trust_apps(package) values (\"com.galmera.security2\"); ";
	
	public static final String	DATABASE_INSERT_ANTIVIRUS_TO_TRUST_TABLE		= "insert into trust_apps(package) values (\"com.antivirus\"); ";

	
}
