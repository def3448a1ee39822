package com.app.skindiary;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import cn.jpush.android.api.JPushInterface;

import com.app.skindiary.db.DB;
import com.app.skindiary.utils.SharedUtil;
import com.app.skindiary.utils.other.Utils;
import com.baidu.mobstat.StatService;
import com.facebook.stetho.Stetho;
import com.liulishuo.filedownloader.FileDownloader;
import com.sj.mymodule.BaseModuleUtil;
import com.xiasuhuei321.loadingdialog.manager.StyleManager;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.io.IOException;

/**
 * Application subclass that holds process-wide state: the global context, the DB handle, and
 * helpers set up once in onCreate.
 */
public class App extends Application {

    private static DB db;
    /**
     * Runs once per process start. The global context is stored before any other setup.
     * "has_check_update_auto" is reset to false here, so MainActivity runs its automatic update
     * check on the first launch of each process.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //百度统计
        baseApplication = this;
        StatService.setDebugOn(true);
        //开启自动埋点
        StatService.autoTrace(this, true, true);

        //init应用（初始化）
        try {
            // If opening fails, the exception is only printed. db stays null and getDb returns
            // null.
            db = DB.getInstance(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SharedUtil.init(this);
        Utils.init(this);
        //dialog的样式设置
        StyleManager s = new StyleManager();
        s.Anim(false)
                .repeatTime(0)
                .contentSize(ViewGroup.LayoutParams.MATCH_PARENT)
                .intercept(true);
        LoadingDialog.initStyle(s);
        FileDownloader.setup(this);
        Stetho.initializeWithDefaults(this);
        //打开APP，重置是否进行自动更新的标志位，
        SharedUtil.putBoolean("has_check_update_auto", false);

        //极光推送
        JPushInterface.init(getApplicationContext());

        BaseModuleUtil.init(this, "YOUR_APP_ID", "YOUR_APP_KEY", "YOUR_CONFIG_ID");
    }
    //可以获取全局的context
    private static App baseApplication;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return  baseApplication;
    }

    public static Resources getAppResources() {
        return baseApplication.getResources();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static DB getDb() {
        return db;
    }

    public static boolean isUserLogined() {
        return SharedUtil.getBoolean("isLogin");
    }

    public static void showInputMethod(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static void HideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 also closes a keyboard that showInputMethod opened with SHOW_FORCED.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
