/*
 * Checked exception that carries only a message string, which is passed unchanged to Exception.
 */
package jp.co.pelvedex.baassdk;

/**********************************************
 * public exception class
 **********************************************/


class NswBaaSException extends Exception {
	NswBaaSException(String exmsg){
		super(exmsg);
	}
}
