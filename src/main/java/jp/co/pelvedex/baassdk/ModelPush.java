package jp.co.pelvedex.baassdk;

/*******************************************************
 * push data model class from WebServer.
 * this class represents received data from WebServer
 *******************************************************/

class ModelPush {
	/**
	 * Position, radius and repeat value of the push, plus its display text, link and message id.
	 */
	public double nb_lat;
	public double nb_lon;
	public int nb_rad;
	public int nb_rpt;
	public String nb_title;
	public String nb_msg;
	public String nb_url;
	public String nb_mid;
}
