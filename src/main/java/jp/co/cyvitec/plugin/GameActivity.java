/*
 * Unity player activity that owns one InAppPurchaseManager for its whole lifetime and exposes
 * device helpers to the game. Activity results are offered to the manager first, and the manager
 * is disposed when the activity is destroyed. The other helpers report network reachability, the
 * app version, the cache and files directories, free storage and native heap use, and they can
 * send the user to the home screen. Window-flag changes are posted to the UI thread with
 * runOnUiThread.
 */
package jp.co.cyvitec.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StatFs;
import android.view.Window;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;

public class GameActivity extends UnityPlayerActivity {
    /**
     * Created together with the activity; setup_InAppPurchaseManager later hands it this activity
     * and the key.
     */
    InAppPurchaseManager mInAppPurchaseManage = new InAppPurchaseManager();

    public InAppPurchaseManager getInAppPurchaseManager() {
        return mInAppPurchaseManage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean setup_InAppPurchaseManager(String key) {
        return  mInAppPurchaseManage.setup(this, key);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The manager returns true when it consumed the result; otherwise the default activity
        // handling runs.
        if( ! mInAppPurchaseManage.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposed only after super.onDestroy has run.
        mInAppPurchaseManage.dispose();
    }

    /**
     * ネットワーク接続チェック
     *
     * @return boolean 接続状態
     */
    public boolean isNetworkReachable(){

        boolean result = false;

        // コンテキスト取得
        Context ctx = getApplicationContext();
        if(ctx != null) {

            // コネクションサービスの取得
            ConnectivityManager conMgr = (ConnectivityManager) ctx.getSystemService( Context.CONNECTIVITY_SERVICE);
            if( conMgr != null ) {

                // ネットワークの情報を取得
                NetworkInfo nInfo = conMgr.getActiveNetworkInfo();
                // Only an active network that reports available counts as reachable; with no
                // active network, such as in airplane mode, false is returned.
                if( nInfo != null && nInfo.isAvailable() ) {

                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * ディスプレイをキープするかの設定
     *
     * @param keep キープするかどうかのフラグ
     */
    public void setKeepScreen(final boolean keep){
        // The window is captured on the calling thread, and its flags are changed later on the UI
        // thread.
        final Window window = getWindow();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if( keep ){
                // FLAG_KEEP_SCREEN_ON keeps the display awake only while this window is visible.
                window.addFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   
            }else{
                window.clearFlags( android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
          }});
    }
    
    public String getVersionName() {
        // An empty string is returned when the context is missing or the package lookup fails.
        String value = "";

        Context ctx = getApplicationContext();        
        if( ctx == null ){
            return value;
        }
        PackageManager pm = ctx.getPackageManager();
        
        try{
            PackageInfo packageInfo = pm.getPackageInfo(ctx.getPackageName(), 0);
            // versionName comes from the manifest and may be null if the manifest does not set it.
            value = packageInfo.versionName; 
        }
        catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        
        return value;
    }
    
    public String getCacheDirPath() {
        String cacheDirPath = "";
        Context ctx = getApplicationContext();        
        if( ctx == null ){
            return cacheDirPath;
        }
        File cacheDir = ctx.getCacheDir();

        if( cacheDir == null ){
            return cacheDirPath;
        }
        return cacheDir.getPath();
    }
    
    public String getFilesDirPath() {
        String result = "";
        Context ctx = getApplicationContext();        
        if( ctx == null ){
            return result;
        }
        File filesDir = ctx.getFilesDir();

        if( filesDir == null ){
            return result;
        }
        return filesDir.getPath();
    }
    
    public long getStorageFreeSpace(String path) {
        StatFs stats = new StatFs( path );
        // Both factors are widened to long before multiplying, so a large volume does not overflow
        // int; for example, 1,000,000 blocks of 4096 bytes gives 4,096,000,000.
        return (long)stats.getAvailableBlocks() * (long)stats.getBlockSize();
    }

    public long getMemoryUsage() {
        // Counts only the native heap, not the Java heap.
        return android.os.Debug.getNativeHeapAllocatedSize();
    }
    
    public void clearShowWhenLockedFlags(){
        final Window window = getWindow();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Clearing both flags lets the keyguard show and stay over this window again.
            window.clearFlags( android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.clearFlags( android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
          }});
    }
    
    /**
     * package nameを食わせる
     */
    @Override
    public String getPackageName()
    {
        String packageName = "";
        
        try
        {
            PackageManager pm = this.getPackageManager();
            // Because this override replaces getPackageName for every caller on this activity,
            // super is used here to avoid recursion; any failure returns an empty string.
            ApplicationInfo ai = pm.getApplicationInfo( super.getPackageName(), PackageManager.GET_ACTIVITIES);
            packageName = ai.packageName;
        }
        catch (Exception e) 
        {
        }
        
        
        return packageName;
    }

    public void gotoHome()
    {
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		// FLAG_ACTIVITY_NEW_TASK is required because the launcher runs in its own task; the
    		// app is moved to the background and is not finished.
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(intent);
    }

}
