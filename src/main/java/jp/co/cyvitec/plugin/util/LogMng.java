/*
 * Wraps android.util.Log with a static debug switch that gates logDebug and decides whether tags
 * carry the calling class name. With debug on, the tag is the given tag (or "") followed by the
 * simple name of the class that called the public log method, found by walking the stack trace.
 * With debug off the tag is just the given tag or "". Null messages are logged as "[null]".
 */
package jp.co.cyvitec.plugin.util;

import android.util.Log;

//	ログ出力管理クラス(ログ出力クラス)
//	logDebugはデバッグオプションが指定されていないときは呼ばれず、
//	logError、logInfo、logWarnはデバッグオプションに関わらず呼ばれる
public class LogMng
{
	/**
	 * Global for the process; switching it mid-run changes tagging of every later call.
	 */
	private static boolean mDebug = false;	//	デバッグオプション(簡易)
	/**
	 * Each helper in the tag chain adds this to the index to step past its own frame.
	 */
	private static final int BASE_STACK_NUM = 1;	//	デバッグクラス出力時のStackサーチ用数値
	
	//	デバッグオプションの有効
	public static void debug()
	{
		debug(true);
	}
	//	デバッグオプションの無効
	public static void undebug()
	{
		debug(false);
	}
	//	デバッグオプションの設定
	public static void debug(boolean debug)
	{
		mDebug = debug;
	}
	//	デバッグオプション取得
	public static boolean isDebug()
	{
		return mDebug;
	}

	//	Info出力
	public static void logInfo(String message)
	{
		String value = safeNullString(message);
		Log.i(getTagName(BASE_STACK_NUM), value);
	}
	public static void logInfo(String message, String tag)
	{
		String value = safeNullString(message);
		Log.i(getTagName(BASE_STACK_NUM, tag), value);
	}

	//	Debug出力
	public static void logDebug(String message)
	{
		if (mDebug == true)
		{
			String value = safeNullString(message);
			Log.d(getTagName(BASE_STACK_NUM), value);
		}
	}
	public static void logDebug(String message, String tag)
	{
		if (mDebug == true)
		{
			String value = safeNullString(message);
			Log.d(getTagName(BASE_STACK_NUM, tag), value);
		}
	}

	//	Error出力
	public static void logError(String message)
	{
		String value = safeNullString(message);
		Log.e(getTagName(BASE_STACK_NUM), value);
	}
	public static void logError(String message, String tag)
	{
		String value = safeNullString(message);
		Log.e(getTagName(BASE_STACK_NUM, tag), value);
	}
	
	//	Warn出力
	public static void logWarn(String message)
	{
		String value = safeNullString(message);
		Log.w(getTagName(BASE_STACK_NUM), value);
	}
	public static void logWarn(String message, String tag)
	{
		String value = safeNullString(message);
		Log.w(getTagName(BASE_STACK_NUM, tag), value);
	}

	private static String safeNullString(String value)
	{
		//	出力したい文字列がnullの場合、固有の文字列に
		if (value == null)
		{
			value = "[null]";
		}
		
		return value;
	}

	//	デバッグ時のタグ名生成
	private static String getTagName(int stackNum)
	{
		// Trace for logInfo: 1 becomes 2 here, then 3, 4 and 5 in the next helpers, and index 6 is
		// read; frames 0 to 5 are the helpers and logInfo, so 6 is its caller.
		return getTagName(stackNum + BASE_STACK_NUM, "");
	}
	private static String getTagName(int stackNum, String tag)
	{
		// Tagged overloads enter here directly, so one fewer frame and one fewer increment still
		// land on the caller; adding a helper to this chain means adjusting the increments.
		String className = getDebugClassName(stackNum + BASE_STACK_NUM);
		// No separator is added, so tag "Net" from class WebAccess gives "NetWebAccess".
		tag += className;
		
		return tag;
	}

	//	クラス名取得
	private static String getDebugClassName(int stackNum)
	{
		String className = "";
		
		// With debug off the stack is never walked and the class name stays empty.
		if (mDebug == true)
		{
			className = getStackClassName(stackNum + BASE_STACK_NUM);
		}
		
		return className;
	}
	
	//	StackTraceからのクラス名取得
	private static String getStackClassName(int stackNum)
	{
		return getStackClassName(stackNum + BASE_STACK_NUM, false);
	}
	private static String getStackClassName(int stackNum, boolean isFullPath)
	{
		//  クラス名
		String className = "";

		try
		{
			//	スタックからデータ取得
			Exception e = new Exception();
		    StackTraceElement[] stackTrace = e.getStackTrace();
		    
		    //	対象クラス取得
		    StackTraceElement stack = stackTrace[stackNum + BASE_STACK_NUM];
		    String fullName = stack.getClassName();
		
		    if (isFullPath == true)
		    {
		    	return fullName;
		    }
		
		    //	パッケージ名のみを削除して、Classのみを取り出す
		    String names[] = fullName.split("\\.");
		    if (names.length != 0)
		    {
		    	className = names[names.length - 1];
		    }
		}
	    catch (Exception e)
	    {
	    	//	例外があっても何もせず返す
	    }

	    return className;
	}
}
