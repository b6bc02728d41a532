/*
 * Constant message texts, in Japanese and English, for GCM server errors, vibration patterns, null
 * callbacks, Message-ID, Status, Project Number and SDK-ID checks.
 */
package jp.co.pelvedex.baassdk;

interface SdkMessage {

	String GCM_SERVER_ERROR = "GCMサーバでエラーが発生しました。：";

	String ILLEGAL_VIB_PATTERN = "バイブレートパターンが不正です";

	String MESSAGE_CALLBACK_NULL = "Callback is null.";

	String MESSAGE_ID_INVALID = "Message-ID が不正です。";

	String MESSAGE_STATUS_INVALID = "Status が不正です。";

	String PROJECT_NO_CHANGED = "Project Number が変更されています。GCM-RegistrationIDをリセットし、再登録します。";

	String PROJECT_NUMBER_INVALID = "Project Numberが不正です。";

	String SDK_ID_CHANGED = "SDK-ID が変更されています。SDK内部データをリセットします。";

	String SDK_ID_INVALID = "SDK IDが不正です。";
}
