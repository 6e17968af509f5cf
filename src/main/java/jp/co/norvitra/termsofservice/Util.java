package jp.co.norvitra.termsofservice;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

/**
 * 共通処理クラス
 *
 */
public class Util {

    /**
     * 未成年ユーザーか
     * @param _context アプリケーションコンテキスト
     * @return true:未成年ユーザ / false:成年ユーザ
     */
    public static boolean isMinorUser(Context _context){

        //今日の日付でAgeを取得
        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based, hence the +1; 5 March 2024 becomes 20240305.
        long todayTime = Util.convertDateToFormatNumber(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));

        //生年月日をSharedPreferencesから取得
        long birthdayTime = TOSData.loadBirthDayTime(_context);
        // A stored birthday later than today gives zero or a negative age, which still counts as
        // minor below.
        int age = getAge(todayTime, birthdayTime);

        // Under 20 counts as minor; 20 and above does not.
        return age < 20;
    }

    /**
     * 今日の日付を数値で取得
     * @return 今日の日付(yyyyMMdd)
     */
    public static long getTodayNumber() {
        Calendar cal = Calendar.getInstance();
        return Util.convertDateToFormatNumber(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
    }

    /**
     * アプリケーションからのユーザーの年齢を計算する
     *
     * @param _context アプリケーションコンテキスト
     * @return ユーザの歳
     */
    public static int getUserAge(Context _context) {

        //今日の日付でAgeを取得
        Calendar cal = Calendar.getInstance();
        long todayTime = Util.convertDateToFormatNumber(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE));
        long birthdayTime = TOSData.loadBirthDayTime(_context);
        return getAge(todayTime, birthdayTime);
    }

    /**
     * 日付の数字列変換
     *
     * @param _year 年
     * @param _month 月
     * @param _day 日
     * @return 変換後の値
     */
    public static long convertDateToFormatNumber(int _year, int _month, int _day) {
        // Month and day are zero-padded to two digits so the result reads as yyyyMMdd; (2024, 3,
        // 5) gives "20240305".
        String src = (_year + String.format("%1$02d", _month) + String.format("%1$02d", _day));
        long retValue = 0;
        // Returns 0 if the string cannot be parsed as a long.
        try{
            retValue = Long.parseLong(src);
        }catch (Exception e) {
        }
        return retValue;
    }

    /**
     * 歳の計算
     * @param _date 計算する時間
     * @param _birthday 誕生日
     * @return 歳
     */
    public static int getAge(long _date, long _birthday) {

        //yyyyMMdd
        int age = (int) ((_date - _birthday)/10000);

        // Subtracting yyyyMMdd numbers and dividing by 10000 counts a year only once its month and
        // day are reached: 20240315 - 20040316 = 199999 gives 19, while 20240316 - 20040316 =
        // 200000 gives 20.
        return age;
    }

    /**
     * 全画面表示か
     *
     * @param _activity アクティビティ
     * @return true:全画面表示 / false:通常表示
     */
    public static boolean isFullScreen(Activity _activity) {

        WindowManager.LayoutParams wlp = _activity.getWindow().getAttributes();
        // Tests only the FLAG_FULLSCREEN bit of the window's current attributes.
        int flg = wlp.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
        return flg > 0;

    }

    /**
     * 正しい日付か
     *
     * @param _year 年
     * @param _month 月
     * @param _day 日
     * @return true:正しい日付 / false:正しくない日付
     */
    public static boolean checkDate(int _year, int _month, int _day) {
        boolean retBool = false;
        Calendar cal = Calendar.getInstance();
        // Calendar months are 0-based, so _month is expected as 1 to 12.
        cal.set(_year, _month - 1, _day);
        // With leniency off, getTime() throws for out-of-range fields such as 30 February instead
        // of rolling them into the next month.
        cal.setLenient(false);
        try {
            cal.getTime();
            retBool = true;
        } catch (IllegalArgumentException e) {
            retBool = false;
        }
        return retBool;
    }

    /**
     * リソースIDの取得
     *
     * @param _context アプリケーションコンテキスト
     * @param _folder フォルダ名
     * @param _key キー
     * @return リソースID
     */
    public static int getResId(Context _context, String _folder, String _key){
        int id = 0;
        try{
            // getIdentifier returns 0 when no resource matches; 0 is also returned if the lookup
            // throws.
            id = _context.getResources().getIdentifier(_key, _folder, _context.getPackageName());
        } catch (Exception e) {
            Log.d("Terms", "Error! GetID:"+e);
        }
        return id;
    }

    /**
     * リソース内のテキストの取得
     *
     * @param _context アプリケーションコンテキスト
     * @param _id リソースID
     * @return リソース内のText
     */
    public static String getResText(Context _context, int _id){
        byte[] line = new byte[1024];
        String retText = "";
        try {
            Resources res = _context.getResources();
            InputStream is = res.openRawResource(_id);
            //できるだけまとめて読み込む
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int size = 0;
            // Reads 1024-byte chunks until read() returns -1 at the end of the stream.
            while ((size = is.read(line)) > 0) {
                baos.write(line, 0, size);
            }
            is.close();
            // Decodes with the platform default charset.
            retText = new String(baos.toByteArray());
        } catch (Exception e) {
            // Any failure, including an id with no raw resource, yields an empty string.
            retText = "";
        }
        return retText;
    }

}
