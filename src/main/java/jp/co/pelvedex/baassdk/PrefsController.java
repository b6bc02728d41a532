/*
 * Persists SDK settings in the app-private SharedPreferences file named after NswBaaSManager,
 * storing every entry under the SHA-256 hex of its name so that plain names never appear as keys.
 * String values are also encrypted with a per-install key kept in the same file, then
 * Base64-encoded; boolean, float, int and long values are stored as they are. Writes follow a
 * fixed order: startEdit returns an editor, putXxx calls stage values on it, and endEdit commits
 * them. Failures other than security exceptions are reported to the server through the manager's
 * ApiController.
 */
package jp.co.pelvedex.baassdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class PrefsController {
	private static final String TAG = PrefsController.class.getSimpleName();
	private NswBaaSManager mManager = null;
	private static final String NBSDK_SPRING_SYSTEM = "pref_spring_system";
	private static final String NBSDK_SHARED_PREFERENCE_NAME = NswBaaSManager.class.getSimpleName();
	private SharedPreferences mPrefs = null;
	/**
	 * Per-install encryption key; its bytes are passed to UtilCrypto on every string read and
	 * write, so it must be loaded before any getString or putString call.
	 */
	private String mKey = "";
	
	/**
	 * コンストラクタ
	 */
	PrefsController(NswBaaSManager manager) {
		mManager = manager;
		// mPrefs must be assigned before the key lookup and before startEdit below, which both go
		// through it.
		mPrefs = mManager.getContext().getSharedPreferences(NBSDK_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		mKey =  mPrefs.getString(toSha256(NBSDK_SPRING_SYSTEM), "");
		// An empty result means no key has been stored yet, so one is created and committed at
		// once; later instances read the same key back, which is what lets previously encrypted
		// strings be decrypted.
		if (mKey.equals("")) {
			// 初回
			mKey = UtilCrypto.createKeyString();
			SharedPreferences.Editor edit = startEdit();
			edit.putString(toSha256(NBSDK_SPRING_SYSTEM), mKey);
			endEdit(edit);
		}
	}
	
	/**
	 * Appends the current thread's stack, one frame per line, to the message and sends it as an
	 * error request; this needs mManager to return an ApiController at the time of the call.
	 */
	private void sendError(final String text) {
		// エラー時処理
		final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		final StringBuilder sb = new StringBuilder();
		for (StackTraceElement elem : elements) {
			sb.append("\n");
			sb.append(elem.toString());
		}
		final String logStack = text + sb.toString();

		// エラーログをサーバーへ送信
		final ApiController c = mManager.getApiController();
		c.doError(c.getErrorRequest(logStack));
	}
	
	/**
	 * Returns the lowercase hex of the SHA-256 digest of name, using the platform default charset;
	 * BigInteger drops leading zeros, and the loop left-pads with zeros while the string is
	 * shorter than 40 characters. Returns null if the algorithm is unavailable.
	 */
	private String toSha256(String name) {
		String result = null;
		try {
			final MessageDigest md = MessageDigest.getInstance("SHA-256");
			final byte[] bytes = md.digest(name.getBytes());
			final StringBuilder sb = new StringBuilder(new BigInteger(1, bytes).toString(16));
			while (sb.length() < 40) {
	            sb.insert(0, "0");
	        }
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			result = null;
		}
		return result;
	}
	
	/**
	 * SharedPreferencesの書き込み終了
	 * @param edit SharedPreferences.Editor
	 */
	@SuppressLint("CommitPrefEdits")
	void endEdit(SharedPreferences.Editor edit) {
		// Commits synchronously, so values are on disk when this returns; a null editor is
		// ignored.
		if (edit != null) {
			edit.commit();
		}
	}
	
	/**
	 * boolean型取得
	 * @param name 値のキー
	 * @param defValue デフォルト値
	 * @return 値
	 */
	boolean getBoolean(String name, boolean defValue) {
		// Non-string getters hash the name and return the stored value unencrypted, or defValue
		// when the hashed key is absent.
		final boolean result = mPrefs.getBoolean(toSha256(name), defValue);
		return result;
	}

	/**
	 * float型取得
	 * @param name 値のキー
	 * @param defValue デフォルト値
	 * @return 値
	 */
	float getFloat(String name, float defValue) {
		final float result = mPrefs.getFloat(toSha256(name), defValue);
		return result;
	}

	/**
	 * int型取得
	 * @param name 値のキー
	 * @param defValue デフォルト値
	 * @return 値
	 */
	int getInt(String name, int defValue) {
		final int result = mPrefs.getInt(toSha256(name), defValue);
		return result;
	}

	/**
	 * long型取得
	 * @param name 値のキー
	 * @param defValue デフォルト値
	 * @return 値
	 */
	long getLong(String name, long defValue) {
		final long result = mPrefs.getLong(toSha256(name), defValue);
		return result;
	}

	/**
	 * String型取得
	 * @param name 値のキー
	 * @param defValue デフォルト値
	 * @return 値
	 */
	@SuppressLint("NewApi")
	String getString(String name, String defValue) {
		// There are three outcomes: the stored value equals defValue (also when absent) and
		// defValue is returned; it is empty and an empty string is returned; otherwise it is
		// Base64-decoded and decrypted with mKey. defValue must be non-null because equals is
		// called on it. A GeneralSecurityException leaves defValue as the result without
		// reporting; other exceptions are sent to the server first.
		String result = defValue;
		try {
			final String key = toSha256(name);
			final String value = mPrefs.getString(key, defValue);
			if (!defValue.equals(value)) {
				if (!TextUtils.isEmpty(value)) {
					if (android.os.Build.VERSION.SDK_INT >= 8) {
						result = new String(UtilCrypto.decrypt(DonutUtil.decode(value.getBytes(), 0), mKey.getBytes()));
					}
				} else {
					result = "";
				}
			}
		} catch (GeneralSecurityException e) {
		} catch (Exception e) {
			sendError(TAG + ".getString() Exception : " + e.toString());
		}
		return result;
	}

	/**
	 * boolean型設定
	 * @param edit SharedPreferences.Editor
	 * @param name 値のキー
	 * @param value 値
	 */
	void putBoolean(SharedPreferences.Editor edit, String name, boolean value) {
		// A null editor is reported to the server instead of throwing, and nothing is staged;
		// putFloat, putInt, putLong and putString do the same.
		if (edit != null) {
			edit.putBoolean(toSha256(name), value);
		} else {
			sendError(TAG + " putXXX() edit is null.");
		}
	}

	/**
	 * float型設定
	 * @param edit SharedPreferences.Editor
	 * @param name 値のキー
	 * @param value 値
	 */
	void putFloat(SharedPreferences.Editor edit, String name, float value) {
		if (edit != null) {
			edit.putFloat(toSha256(name), value);
		} else {
			sendError(TAG + " putXXX() edit is null.");
		}
	}

	/**
	 * int型設定
	 * @param edit SharedPreferences.Editor
	 * @param name 値のキー
	 * @param value 値
	 */
	void putInt(SharedPreferences.Editor edit, String name, int value) {
		if (edit != null) {
			edit.putInt(toSha256(name), value);
		} else {
			sendError(TAG + " putXXX() edit is null.");
		}
	}

	/**
	 * long型設定
	 * @param edit SharedPreferences.Editor
	 * @param name 値のキー
	 * @param value 値
	 */
	void putLong(SharedPreferences.Editor edit, String name, long value) {
		if (edit != null) {
			edit.putLong(toSha256(name), value);
		} else {
			sendError(TAG + " putXXX() edit is null.");
		}
	}

	/**
	 * Stores the value encrypted with mKey and Base64-encoded under the hashed name, the form
	 * getString decodes; value bytes use the platform default charset.
	 */
	@SuppressLint("NewApi")
	void putString(SharedPreferences.Editor edit, String name, String value) {
		if (edit != null) {
			String putKey = null;
			String putValue = null;
			byte[] encBytes = null;
			try {
				putKey = toSha256(name);
				encBytes = UtilCrypto.encrypt(value.getBytes(), mKey.getBytes());
				if (android.os.Build.VERSION.SDK_INT >= 8) {					
					putValue = DonutUtil.encodeToString(UtilCrypto.encrypt(value.getBytes(), mKey.getBytes()), 0);
					edit.putString(putKey, putValue);
				}
			} catch (GeneralSecurityException e) {
			} catch (Exception e) {
				// Records which of the key, the ciphertext and the encoded value were still null
				// when the exception occurred, which shows the step that failed.
				String sendText = "";
				if (putKey == null) {
					sendText += " putKey:null";
				}
				if (encBytes == null) {
					sendText += " encBytes:null";
				}
				if (putValue == null) {
					sendText += " putValue:null";
				}
				sendError(TAG + ".putString() Exception : " + e.toString() + sendText);
			}
		} else {
			sendError(TAG + " putXXX() edit is null.");
		}	
	}

	/**
	 * SharedPreferencesの書き込み開始
	 * @return SharedPreferences.Editor
	 */
	SharedPreferences.Editor startEdit() {
		return mPrefs.edit();
	}

	/**
	 * Donut用Utility
	 */
	static class DonutUtil {

	    /**
	     * Static-only helpers wrapping android.util.Base64; callers here pass flags 0, the DEFAULT
	     * mode.
	     */
	    private DonutUtil() {
	    }

	    /**
	     * Base64デコード
	     */
	    public static byte[] decode(final byte[] str, final int flags) {
	        return Base64.decode(str, flags);
	    }

	    /**
	     * Base64エンコード
	     */
	    public static String encodeToString(final byte[] input, final int flags) {
	        return Base64.encodeToString(input, flags);
	    }
	}
}
