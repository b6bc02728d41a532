package jp.co.pelvedex.baassdk;

/******************************************************
 * terminal registration request (addapp): header only
 ******************************************************/
class ModelSendAddApp extends ModelSendBase {
}
