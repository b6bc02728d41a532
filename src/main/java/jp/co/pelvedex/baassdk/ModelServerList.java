/*
 * Carries a public list of ModelCds entries and has no behaviour of its own.
 */
package jp.co.pelvedex.baassdk;

import java.util.List;

/******************************************************
 * content server list (CDSERVER.zip)
 ******************************************************/
class ModelServerList {
	public List<ModelCds> cds;
}
