/*
 * Plain holder for a URL, a user name and a password, with no behavior of its own.
 */
package jp.co.pelvedex.baassdk;

/**************************************************************
 * Credential data model CDS
 **************************************************************/

class ModelCds {
	public String url;
	public String usr;
	public String pwd;
}
