package jp.co.pelvedex.baassdk;

/*************************************************
 * Json receive model base class
 *************************************************/
class ModelReceiveBase {
	/**
	 * "0" ok, "4" invalid SDK id, "6" server maintenance.
	 */
	public String result;
}
