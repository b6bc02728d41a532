/*
 * Holds five user data strings, usr_data1 to usr_data5, each left null unless set.
 */
package jp.co.pelvedex.baassdk;

/******************************************************
 * body of user data update request
 ******************************************************/
class ModelSendUpdUsrReq {
	public String usr_data1;
	public String usr_data2;
	public String usr_data3;
	public String usr_data4;
	public String usr_data5;
}
