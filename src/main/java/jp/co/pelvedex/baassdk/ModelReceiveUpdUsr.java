package jp.co.pelvedex.baassdk;

/******************************************************
 * response of updusr: result only
 ******************************************************/
class ModelReceiveUpdUsr extends ModelReceiveBase {
}
