package jp.co.pelvedex.baassdk;

/******************************************************
 * response of ntflog: result only
 ******************************************************/
class ModelReceiveNtfLog extends ModelReceiveBase {
}
