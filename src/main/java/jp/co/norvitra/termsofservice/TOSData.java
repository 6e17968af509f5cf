/*
 * Reads and writes all terms and age-check state as entries of the private SharedPreferences file
 * "tos", each save committing synchronously through its own editor. Versions are longs that
 * default to 0 and flags are booleans that default to false. The birthday is stored twice, as
 * display text and as its numeric form, each as Base64-encoded text. clearAll wipes every key,
 * after which the loaders return their defaults.
 */
package jp.co.norvitra.termsofservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Base64;

/**
 * TOS関連データ管理
 */
public class TOSData {

	/**
	 * Preference file name used by every method; all keys below live in it.
	 */
	private static final String FILE_NAME			= "tos";
	private static final String KEY_BIRTHDAY		= "birthday";
	private static final String KEY_BIRTHDAY_TIME	= "birthday_time";
	private static final String KEY_TOS_CONSENT_FLAG	= "consent_flag";
	private static final String KEY_TOS_CONSENT_VERSION	= "consent_version";
	/**
	 * Version the user last marked as read, compared with the server version by
	 * TOS.IsReadLatestTOS.
	 */
	private static final String KEY_TOS_READ_VERSION		= "tos_read_version";
	/**
	 * Latest version reported by the server, saved by TOS.checkLatestTOSVersion.
	 */
	private static final String KEY_TOS_SERVER_VERSION		= "tos_server_version";
	/**
	 * Set to true when a newer server version is found and back to false when the user agrees.
	 */
	private static final String KEY_TOS_UPDATE_FLAG		= "tos_update_flag";
	
	// データの保存(Editor)


	public static void saveReadTOSVersion(Context _context, long _ver) {
		
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME , Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putLong(KEY_TOS_READ_VERSION, _ver);
		// commit writes before returning, so a load right after this sees the new value.
		editor.commit();
		
	}
	

	public static long loadReadTOSVersion(Context _context) {
		
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME , Context.MODE_PRIVATE);
		// 0 when never saved, which TOS.IsReadLatestTOS treats as read only while the server
		// version is also 0.
		return pref.getLong(KEY_TOS_READ_VERSION, 0);
		
	}
	

	/**
	 * LaunchTermsDialog saves the flag when the user agrees; showTOS reads it.
	 */
	public static void saveTOSConcent(Context _context, boolean _consentFlag) {
		
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME , Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(KEY_TOS_CONSENT_FLAG, _consentFlag);
		editor.commit();
		
	}
	
	
	/**
	 * 利用規約の同意したバージョンの保存
	 * @param _context
	 * @param _ver
	 */
	public static void saveTOSConcentVersion(Context _context, long _ver) {
		
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME , Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putLong(KEY_TOS_CONSENT_VERSION, _ver);
		editor.commit();
		
	}
	
	
	// データの読み込み(Load)
	/**
	 * 利用規約の同意ユーザーを返す
	 * 
	 * @param _context
	 * @return true/同意 false/非同意
	 */
	public static boolean loadTOSConcent(Context _context) {
		 
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME , Context.MODE_PRIVATE);
		return pref.getBoolean(KEY_TOS_CONSENT_FLAG , false); // 利用規約フラグのを読み込む（非同意をデフォルト値とする）
		
	}
	
	
	/**
	 * 利用規約の同意済みバージョンを取得する
	 * @param _context
	 * @return
	 */
	public static long loadTOSConcentVersion(Context _context) {
		 
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME , Context.MODE_PRIVATE);
		// 0 doubles as nothing recorded, which TOS.checkLatestTOSVersion uses to detect a first
		// run.
		return pref.getLong(KEY_TOS_CONSENT_VERSION , 0); // 利用規約バージョンを読み込む
		
	}

	
	
	/**
	 * 生年月日を保存する(yyyymmdd)
	 * 
	 * @param _context
	 *            Context
	 * @param _birthDay
	 *            生年月日
	 * @param _birthDayTime
	 *            生年月日（数値）
	 */
	public static void saveBirthDay(Context _context, String _birthDay, long _birthDayTime) {
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		
		// Base64エンコードして保存
		String dataStr = Base64.encodeToString(_birthDay.getBytes(), Base64.DEFAULT);
		// The text is Base64 of its bytes in the platform default charset, matching the decode in
		// loadBirthDay; Base64.DEFAULT adds a trailing line break that decoding accepts.
		editor.putString(KEY_BIRTHDAY, dataStr);
		
		// 年齢計算用の数値を文字列にしてBase64エンコードして保存
		String dataStr2 = Base64.encodeToString(Long.toString(_birthDayTime).getBytes(), Base64.DEFAULT);
		// The number is stored as its decimal text, Base64-encoded, rather than with putLong, so
		// loadBirthDayTime must parse it back.
		editor.putString(KEY_BIRTHDAY_TIME, dataStr2);
		
		editor.commit();
	}


	/**
	 * 生年月日を返す
	 * 
	 * @param _context
	 *            Context
	 * @return 生年月日 (yyyy/mm/dd)
	 */
	public static String loadBirthDay(final Context _context) {
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		
		// 保存されている文字列を読み込む
		String txt = pref.getString(KEY_BIRTHDAY, null);
		// Null means no birthday was ever saved; TOS uses that to decide whether to ask for one.
		if (txt == null)
			return null;
		
		// Base64デコード
		byte[] decodeValue = Base64.decode(txt, Base64.DEFAULT);
		String value = new String(decodeValue);
		return value;
	}

	
	/**
	 * 生年月日を返す
	 * 
	 * @param _context
	 *            Context
	 * @return 生年月日
	 */
	public static Long loadBirthDayTime(final Context _context) {
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		
		// 保存された数値を読み込み
		String txt =  pref.getString(KEY_BIRTHDAY_TIME, null);
		// With nothing saved, the fixed value 99999999 is returned in place of a birth date, and
		// TOS.getAge passes it on to Util.getAge as is.
		if (txt == null)
			return 99999999L;
		
		// Base64デコード
		byte[] decodeValue = Base64.decode(txt, Base64.DEFAULT);
		String value = new String(decodeValue);
		
		// Long.valueOf throws NumberFormatException if the decoded text is not a decimal number.
		return Long.valueOf(value);
	}

	
	/**
	 * 最新の利用規約のバージョンを保存する
	 * 
	 * @param _context Context
	 * @param _ver 最新利用規約のバージョン
	 */
	public static void saveServerTOSVersion (Context _context, long _ver) {
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		
		editor.putLong(KEY_TOS_SERVER_VERSION, _ver);
		editor.commit();
	}
	
	
	/**
	 * 最新の利用規約のバージョンを返す
	 * 
	 * @param _context Context
	 * @return 最新利用規約のバージョン
	 */
	public static long loadLatestTOSVersion (Context _context) {
		
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		
		// 0 until TOS.checkLatestTOSVersion saves a server version.
		return pref.getLong(KEY_TOS_SERVER_VERSION, 0);
	}
	
	
	/**
	 * 利用規約のアップデートのフラグを保存する
	 * 
	 * @param _context Context
	 * @param _flag アップデートフラグ
	 */
	public static void saveTOSUpdateFlag(Context _context, boolean _flag) {
		
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		
		editor.putBoolean(KEY_TOS_UPDATE_FLAG, _flag);
		editor.commit();
	}
	
	
	/**
	 * 利用規約のアップデートのフラグを取得する
	 * 
	 * @param _context Context
	 * @return アップデートフラグ
	 */
	public static boolean loadTOSUpdateFlag(Context _context) {
		
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		// False by default, so until a server check flags an update, showTOS decides by the
		// consent flag alone.
		return pref.getBoolean(KEY_TOS_UPDATE_FLAG, false);
	}
	
	// オールデリート
	public static void clearAll(Context _context){
		SharedPreferences pref = _context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Removes every key in the file, including the birthday, so loadBirthDay returns null
		// again and consent reads as false.
		editor.clear();
		editor.commit();
	}
}
