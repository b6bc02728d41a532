package jp.co.pelvedex.baassdk;

/******************************************************
 * response of updpmt: result only
 ******************************************************/
class ModelReceiveUpdPmt extends ModelReceiveBase {
}
