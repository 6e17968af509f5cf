/*
 * Turns bytes into one-line Base64 text, with no line breaks, for logs.
 */
package jp.co.cyvitec.plugin.util;

//	Base64変換クラス(ログ出力用)
public class Base64
{
	//	1行のBase64文字列に変換
	public static String encode(byte[] data)
	{
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}
