/*
 * Static entry points that drive terms-of-service consent and an age check before in-app purchases
 * through a chain of dialogs, with all saved state kept in TOSData. showTOS calls back at once
 * when consent is recorded and no update is flagged; otherwise it shows the consent dialog.
 * checkLatestTOSVersion fetches the server version off the main thread and sets the update flag
 * that the next showTOS reads. checkUserAgeForPurchase stores the purchase listener in a static
 * field, then moves through birthday entry, confirmation and the minor-purchase notice, each
 * dialog's callbacks opening the next dialog or an earlier one. The window and button image IDs
 * from setCustomImage are passed to every dialog.
 */
package jp.co.norvitra.termsofservice;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.Calendar;

import jp.co.norvitra.termsofservice.dialog.BaseTermsDialog;
import jp.co.norvitra.termsofservice.dialog.CommonDialog;
import jp.co.norvitra.termsofservice.dialog.InputBirthdayDialog1;
import jp.co.norvitra.termsofservice.dialog.InputBirthdayDialog2;
import jp.co.norvitra.termsofservice.dialog.InputBirthdayDialog3;
import jp.co.norvitra.termsofservice.dialog.LaunchTermsDialog;
import jp.co.norvitra.termsofservice.dialog.MenuDialog;
import jp.co.norvitra.termsofservice.dialog.MinorPurchaseDialog;
import jp.co.norvitra.termsofservice.dialog.WebDialog;
import jp.co.norvitra.termsofservice.listener.DialogListener;
import jp.co.norvitra.termsofservice.listener.InputBirthdayListener;
import jp.co.norvitra.termsofservice.listener.PurchaseListener;
import jp.co.norvitra.termsofservice.listener.TermsListener;

/**
 * Terms Of Service
 */
public class TOS {
	
	/**
	 * BaseTermsDialog.NORMAL is the stock look; setCustomImage sets it to CUSTOM_IMG.
	 */
	public static int			mCustomType;
	
	/**
	 * Set by checkUserAgeForPurchase and read later by the dialog callbacks, so only the latest
	 * caller's listener is notified; it is null until that method has run.
	 */
	public static PurchaseListener mPurchaseListener;
	/**
	 * Set by showTOS; the consent dialog's callback reads this field when the user agrees, so a
	 * later showTOS call replaces the listener that gets notified.
	 */
	public static TermsListener	mTermsListener;
	
	public static final String ERROR_HTML = "file:///android_asset/error.html";
	
	/**
	 * URL last passed to showTOS.
	 */
	public static String mTOSURL;
	/**
	 * Drawable IDs for the buttons, [0] normal and [1] pressed; null until setCustomImage runs,
	 * and that null is what the dialogs receive otherwise.
	 */
	static int[] mBtnImgIDList;
	/**
	 * Window background drawable ID; 0 until setCustomImage runs.
	 */
	static int mWindowID;
	
	/**
	 * Indices into the name array given to setCustomImage.
	 */
	public static final int WINDOW_IMG 		= 0;
	public static final int BTN_NORMAL_IMG 	= 1;
	public static final int BTN_PUSH_IMG 		= 2;
	
	
	/**
	 * カスタマイズ画像のセット
	 * 
	 * @param _activity アクティビティ
	 * @param _imgNameList  0:背景画像, 1:ボタン通常時　2:ボタン押下時 画像名
	 */
	public static void setCustomImage(Activity _activity, String[] _imgNameList) {
		
		// The array must hold at least three names, at WINDOW_IMG, BTN_NORMAL_IMG and
		// BTN_PUSH_IMG; a shorter one throws ArrayIndexOutOfBoundsException after the type has
		// already switched to CUSTOM_IMG.
		mCustomType = BaseTermsDialog.CUSTOM_IMG;
		
		mWindowID = Util.getResId(_activity.getApplicationContext(), "drawable", _imgNameList[WINDOW_IMG] );
		mBtnImgIDList = new int[2];
		// Names at indices 1 and 2 land at 0 and 1 here, because this array holds only the two
		// button states.
		mBtnImgIDList[0] = Util.getResId(_activity.getApplicationContext(), "drawable", _imgNameList[BTN_NORMAL_IMG] );
		mBtnImgIDList[1] = Util.getResId(_activity.getApplicationContext(), "drawable", _imgNameList[BTN_PUSH_IMG] );
		
	}
	
	
	/**
	 * カスタマイズ画像のオフ
	 */
	public static void setCustomOff() {
		// Only the type is reset; the image IDs from setCustomImage stay in their fields and are
		// still handed to the dialogs.
		mCustomType = BaseTermsDialog.NORMAL;
	}
	
	
	/**
	 * 利用規約ダイアログを表示する
	 * 
	 * @param _activity アクティビティ
	 * @param _url HTMLファイルのURL
	 * @param _listener 同意完了時のコールバック
	 */
	public static void showTOS(Activity _activity, String _url, TermsListener _listener) {
		
		mTOSURL = _url;
		mTermsListener = _listener;
		
		// Both values default to false when nothing is stored, so a first run always reaches the
		// dialog.
		boolean tosConcent = TOSData.loadTOSConcent(_activity.getApplicationContext());
		boolean tosUpdateFlag = TOSData.loadTOSUpdateFlag(_activity.getApplicationContext());
		
		// The dialog is skipped only when consent is recorded and no update is flagged;
		// checkLatestTOSVersion is what sets the flag to true.
		if( tosConcent == true && tosUpdateFlag == false ) {
			// すでに同意済みで更新もない場合はそのままコールバックを返す
			mTermsListener.onAgreeToTerms();
		}else{
			// 同意していないまたは利用規約の更新があった場合はダイアログを表示
			showTOSDialog(_activity);
		}
		
	}

	
	/**
	 * 利用規約ダイアログの表示
	 * 
	 * @param _activity
	 */
	private static void showTOSDialog(final Activity _activity) {

		// 同意確認のダイアログを表示
		LaunchTermsDialog tosDialog = new LaunchTermsDialog(_activity, mWindowID, mBtnImgIDList, 0, new TermsListener() {
			@Override
			public void onAgreeToTerms() {
				// The listener is notified before the version and flag are written, so code in the
				// callback that reads TOSData still sees the old values.
				mTermsListener.onAgreeToTerms();
				
				// The consented version becomes the stored server version, and clearing the update
				// flag lets the next showTOS skip the dialog if the consent flag is also set; that
				// flag itself is not written here.
				long latestVer = TOSData.loadLatestTOSVersion(_activity.getApplicationContext());
				TOSData.saveTOSConcentVersion(_activity.getApplicationContext(), latestVer);
				TOSData.saveTOSUpdateFlag(_activity.getApplicationContext(), false);
			}
		} );
		tosDialog.show();
		
	}
	
	
	/**
	 * 課金者の年齢チェック
	 * 成年の場合は PurchaseListener.onAvailableForPurchase() を呼び出します</br>
	 * 未成年の場合は生年月日入力ダイアログを表示します</br>
	 * 
	 * @param _activity アクティビティ
	 * @param _listener 課金者チェック完了時のコールバック
	 */
	public static void checkUserAgeForPurchase(Activity _activity, PurchaseListener _listener) {
		
		mPurchaseListener = _listener;
		
		// With no birthday stored, TOSData.loadBirthDayTime supplies 99999999 as the birth date
		// passed into the age calculation.
		int userAge = getAge(_activity);
		// Under 20 counts as a minor; an age of exactly 20 goes straight to
		// onAvailableForPurchase.
		if (userAge < 20) {
			// 未成年
			showInputBirthdayDialog1(_activity);
		} else {
			// 成年
			_listener.onAvailableForPurchase();
		}
		
	}
	
	
	/**
	 * WebViewのダイアログの表示
	 * 
	 * @param _activity
	 * @param _url
	 */
	public static void showWebDialog(final Activity _activity, String _url) {
		
		// WebView のためのダイアログ
		WebDialog webDialog = new WebDialog(_activity, null, mWindowID, mBtnImgIDList, _url);
		webDialog.show();
		
	}
	
	
	/**
	 * すべてのデータをクリアする
	 * 
	 * @param _activity
	 */
	public static void clearAllData(Activity _activity) {
		TOSData.clearAll(_activity.getApplicationContext()); // TOSデータの全消去
	}
	
	
	/**
	 * 生年月日入力1となる未成年ダイアログを表示する
	 * 
	 * @param _activity アクティビティ
	 */
	private static void showInputBirthdayDialog1(final Activity _activity) {
		// 保存済みの生年月日
		String inputDate = TOSData.loadBirthDay(_activity.getApplicationContext());

		// A stored birthday means entry already took place, so the flow skips to
		// showMinorPurchase, which decides through Util.isMinorUser.
		if (inputDate == null) {
			// 未成年でかつ生年月日がない場合はダイアログを表示
			InputBirthdayDialog1 inputBirthdayDialog = new InputBirthdayDialog1(_activity, new DialogListener() {

				// Positive opens birthday entry and negative cancels the purchase; cancel and
				// dismiss do nothing, so the purchase listener gets no call in those two cases.
				@Override
				public void onPositiveClick() {
					// 生年月日を入力
					showInputBirthday2(_activity);
				}

				@Override
				public void onNegativeClick() {
					// アイテム購入のキャンセル
					mPurchaseListener.onCancel();
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onDismiss() {
				}

			}, mWindowID, mBtnImgIDList);

			inputBirthdayDialog.show();
		} else {
			showMinorPurchase(_activity);
		}
	}
	
	
	/**
	 * 生年月日入力2 となるダイアログを表示する
	 * 
	 * @param _activity アクティビティ
	 */
    private static void showInputBirthday2(final Activity _activity) {
    	
    	InputBirthdayDialog2 dialog = new InputBirthdayDialog2(_activity, mWindowID, mBtnImgIDList, new InputBirthdayListener() {
    		
    		// Valid dates go on to confirmation; invalid ones show the mistake dialog, whose only
    		// action reopens this entry dialog.
    		@Override
    		public void onPositiveClick(String _year, String _month, String _day) {

    			// 入力日付のチェック
    			if ( isInputBirthdaySuccess(_year, _month, _day) ) {
    				// 入力日付が正しい場合
    				showInputBirthday3(_activity, _year, _month, _day);
    			} else {
    				// 入力日付が異なる場合
    				showInputBirthdayMiss(_activity);
    			}
    			
    		}
    		

    		// Going back re-runs showInputBirthdayDialog1, which checks again for a stored
    		// birthday.
    		@Override
    		public void onNegativeClick() {
    			// 生年月日入力1に戻る
    			showInputBirthdayDialog1(_activity);
    		}


    		@Override
    		public void onCancel() {
    		}
    		

    		@Override
    		public void onDismiss() {
    		}
    		
    	});
    	dialog.show();
    }
	
	
	/**
	 * 生年月日入力3 となるダイアログを表示する
	 * 
	 * @param _activity アクティビティ
	 * @param _year 年
	 * @param _month 月
	 * @param _day 日
	 */
    private static void showInputBirthday3(final Activity _activity, String _year, String _month, String _day) {
    	
    	// 各桁の数値変換
    	int iYear = Integer.parseInt(_year);
    	int iMonth = Integer.parseInt(_month);
    	int iDay = Integer.parseInt(_day);

    	// Month and day are zero-padded while the year is kept as typed, so month 3 and day 7
    	// become "03" and "07"; parsing here cannot fail because isInputBirthdaySuccess already
    	// parsed the same strings.
    	final String birthday_str = _year + "/" + String.format("%1$02d", iMonth) + "/" + String.format("%1$02d", iDay);
    	final long birthday_time = Util.convertDateToFormatNumber( iYear, iMonth, iDay);

    	// The confirmation dialog gets both the display text and the yyyymmdd number; positive
    	// moves on to the minor-purchase check, negative returns to entry.
    	InputBirthdayDialog3 dialog = new InputBirthdayDialog3(_activity, mWindowID, mBtnImgIDList, birthday_str, birthday_time,
    			new DialogListener() {

    		@Override
    		public void onPositiveClick() {
    			// 未成年課金の確認へ
    			showMinorPurchase(_activity);
    		}

    		@Override
    		public void onNegativeClick() {
    			// 生年月日入力2の再入力
    			showInputBirthday2(_activity);
    		}

    		@Override
    		public void onCancel() {
    		}

    		@Override
    		public void onDismiss() {
    		}

    	});
    	
		dialog.show();
    }
    
    
	/**
	 * 生年月日入力間違い となるダイアログを表示する
	 * 
	 * @param _activity アクティビティ
	 */
    private static void showInputBirthdayMiss(final Activity _activity) {
    	
    	// Title and message come from string resources looked up by name through Util.getResId.
    	CommonDialog dialog = new CommonDialog(_activity,
    			_activity.getString( Util.getResId(_activity.getApplicationContext(), "string", "com_nbgi_bngterms_ib2m_title") ),
    			_activity.getString( Util.getResId(_activity.getApplicationContext(), "string", "com_nbgi_bngterms_ib2m_mes") ),
    			mWindowID, mBtnImgIDList,
    			
    			new DialogListener() {

    		// Only the positive button acts, reopening birthday entry; the other callbacks leave
    		// the flow where it is.
    		@Override
    		public void onPositiveClick() {

    			// では、再入力
    			showInputBirthday2(_activity);
    		}

    		@Override
    		public void onCancel() {
    		}

    		@Override
    		public void onNegativeClick() {
    		}


    		@Override
    		public void onDismiss() {
    		}

    	});

		dialog.show();
    	
    }
	
	
	/**
	 * 未成年課金ダイアログを表示する
	 * 
	 * @param _activity アクティビティ
	 */
	public static void showMinorPurchase(final Activity _activity) {
		
		// Public, yet it reads mPurchaseListener, so checkUserAgeForPurchase must have set it
		// first or the callbacks throw NullPointerException.
		final boolean isMinorUser =
        		Util.isMinorUser(_activity.getApplicationContext());
		if (isMinorUser) {
			// The dialog's two outcomes are relayed unchanged to the stored purchase listener.
			MinorPurchaseDialog dialog = new MinorPurchaseDialog(_activity, mWindowID, mBtnImgIDList, new PurchaseListener() {
				
				@Override
				public void onCancel() {
					mPurchaseListener.onCancel();
				}
				
				@Override
				public void onAvailableForPurchase() {
					mPurchaseListener.onAvailableForPurchase();
				}
				
			});
			dialog.show();
		} else {
			// 成年の場合
			mPurchaseListener.onAvailableForPurchase();
		}
	}
	
    
	/**
	 * TOSメニューの表示
	 * TOSメニュー内で利用規約同意画面を開くことができる
	 * 
	 * @param _activity アクティビティ
	 */
	public static void showMenu(Activity _activity) {
		MenuDialog dialog = new MenuDialog(_activity, mWindowID, mBtnImgIDList);
		dialog.show();
	}
	
	
	/**
	 * 現在の年齢を取得
	 * 
	 * @param _activity アクティビティ
	 * @return 年齢
	 */
	private static int getAge(Activity _activity) {
		// 今日の時間を (yyyymmdd) で取得
		Calendar cal = Calendar.getInstance();
		// Calendar.MONTH counts from 0, so 1 is added to get the calendar month for the yyyymmdd
		// conversion.
		long todayTime = Util.convertDateToFormatNumber( cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH));

		// 保存された生年月日を取得
		long birthDate = TOSData.loadBirthDayTime(_activity.getApplicationContext());

		// 年齢計算処理
		return Util.getAge(todayTime, birthDate);
	}
	
    
	/**
	 * 入力された生年月日が正しいかを判断する
	 * 
	 * @param _year 年
	 * @param _month 月
	 * @param _day 日
	 * @return true:生年月日の入力に成功, false:生年月日の入力に失敗
	 */
	private static boolean isInputBirthdaySuccess(String _year, String _month, String _day) {
		boolean bRet = false;
		// Any empty field fails at once; text that is not an integer makes Integer.parseInt throw
		// NumberFormatException, which neither this method nor its caller catches.
		if (0 < _year.length() && 0 < _month.length() && 0 < _day.length()) {
			int tYear = Integer.parseInt(_year);
			int tMonth = Integer.parseInt(_month);
			int tDay = Integer.parseInt(_day);
			long birthdayTime = Util.convertDateToFormatNumber(tYear, tMonth, tDay);

			// 日付の妥当性と範囲(1900/01/01〜今日)をチェック
			if (Util.checkDate(tYear, tMonth, tDay) &&
					19000101 <= birthdayTime && birthdayTime <= Util.getTodayNumber()) {
				bRet = true;
			}
		}
		return bRet;
	}
	
	
	/**
	 * 利用規約の既読かを確認する
	 * 
	 * @param _activity アクティビティ
	 * @return true:既読, false:まだ読んでない
	 */
	public static boolean IsReadLatestTOS( Activity _activity ) {
		
		long readVersion = TOSData.loadReadTOSVersion(_activity.getApplicationContext());
		long serverVersion = TOSData.loadLatestTOSVersion(_activity.getApplicationContext());
		// Both versions default to 0, so with nothing stored this returns true; a read version
		// above the server version also counts as read.
		return serverVersion <= readVersion;
		
	}


	/**
	 * 利用規約の既読にする
	 * 
	 * @param _activity アクティビティ
	 */
	public static void SetReadTOS( Activity _activity ) {
		
		long latestVersion = TOSData.loadLatestTOSVersion(_activity.getApplicationContext());
		// Records whatever server version is stored, which is 0 if checkLatestTOSVersion has never
		// saved one.
		TOSData.saveReadTOSVersion(_activity.getApplicationContext(), latestVersion);
		
	}
	
	
	/**
	 * 最新の利用規約のバージョンを手動で確認する
	 * 
	 * @param _activity アクティビティ
	 * @param _url 参照先URL
	 */
	public static void checkLatestTOSVersion( final Activity _activity, String _url ) {
		
		// Read on the calling thread before the task starts; 0 means no consented version has been
		// recorded yet.
		final long currentVersion = TOSData.loadTOSConcentVersion(_activity.getApplicationContext());
		
		// The fetch runs on a background thread; AsyncTask must be started from the main thread,
		// and the caller gets no result or callback.
		AsyncTask<String, Void, Long> checker = new AsyncTask<String, Void, Long>(){
			
			@Override
			protected Long doInBackground(String... params) {
				
				String verStr = Network.getText(params[0]);
				Long ret = null;

				// A null body saves nothing, and a body that is not a plain integer makes
				// parseLong throw; the catch swallows it and the task returns null with nothing
				// saved.
				try {
					
					if (verStr != null) {
						long serverVersion = Long.parseLong(verStr);

						// On a first run the server version is stored as consented, read and
						// latest at once, so no update is flagged and showTOS still decides by the
						// consent flag alone.
						if (currentVersion == 0) {
							
							ret = serverVersion;

							TOSData.saveTOSConcentVersion(_activity.getApplicationContext(), serverVersion);
							TOSData.saveReadTOSVersion(_activity.getApplicationContext(), serverVersion);
							TOSData.saveServerTOSVersion(_activity.getApplicationContext(), serverVersion);
							
						} else if (serverVersion > currentVersion) {
							
							// A newer version, for example current 3 and server 5, is saved and
							// flags an update so the next showTOS shows the dialog; an equal or
							// older one changes nothing.
							ret = serverVersion;

							TOSData.saveServerTOSVersion(_activity.getApplicationContext(), serverVersion);
							TOSData.saveTOSUpdateFlag(_activity.getApplicationContext(), true);
							
						}
						
					}
					
				} catch (Exception e) {
				}

				return ret;
				
			}
			 
			@Override
			protected void onPostExecute(Long _latestTermsVer) {
				
			}
			
		};
		
		checker.execute(_url);
		
	}
	
}
