/*
 * Fetches a URL's body as trimmed UTF-8 text, returning null on any failure or on a status other
 * than 200.
 */
package jp.co.norvitra.termsofservice;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通信処理クラス
 */
public class Network {

    /**
     * URL先のテキストを取得する
     *
     * @param _url 取得先URL
     * @return 取得したテキスト（前後の空白は除く）、失敗時は null
     */
    public static String getText(String _url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(_url).openConnection();
            // These 10-second limits apply to connecting and to each read, so a stalled server
            // ends in null instead of hanging.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream is = con.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int size;
            // Reads in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((size = is.read(buf)) > 0) {
                baos.write(buf, 0, size);
            }
            is.close();
            return new String(baos.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            return null;
        } finally {
            if (con != null) {
                // Disconnects on every path, including the early null returns.
                con.disconnect();
            }
        }
    }
}
