/*
 * Shows the splash screen with the app version and starts NotificationService. After 1.5 seconds
 * it opens either the guide screen or MainTabActivity, depending on the "isFirstRun" preference,
 * then finishes itself. Leaving the screen early cancels the pending jump.
 */
package com.rt.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rt.utils.CommonUtils;
import com.welrevik.CurrentVersion;

/***
 * 启动界面
 */
public class SplashActivity extends Activity {
    /**
     * Same tag string as NotificationService, so both write their logs under one tag.
     */
    private static final String Tag = "Notification Service";
     CommonUtils comUtils = new CommonUtils(this);
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.splash);
        
        TextView versionNumber = (TextView)findViewById(R.id.versionNumber);
		versionNumber.setText("当前版本："+CurrentVersion.getVerName(this));

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent mainIntent;
                if (isFirstRun()) {
                    // 跳转到向导界面
                    mainIntent = new Intent(SplashActivity.this,
                            MyGuideViewActivity.class);
                } else {
                    // 进入主界面
                    mainIntent = new Intent(SplashActivity.this,
                            MainTabActivity.class);
                    // The extra ensures MainTabActivity finds extras and reads "notification" as
                    // "false".
                    mainIntent.putExtra("notification", "false");// 标记非通知启动
                }

                // Finishing removes the splash screen from the back stack, so Back from the next
                // screen does not return here.
                SplashActivity.this.startActivity(mainIntent);
                // 调用关闭方法，关闭自己
                SplashActivity.this.finish();
            }
        }, 1500); // 在1.5秒后跳转


        // 设置服务开启。
        Log.v(Tag, "invoke Service");
        Intent service = new Intent(this, NotificationService.class);
        // Started right away, independent of the delayed jump.
        startService(service);
    }

    @Override
    protected void onDestroy() {
        // Passing null removes all pending callbacks, so the 1.5-second jump does not fire after
        // the user leaves.
        handler.removeCallbacksAndMessages(null);// 用户离开启动界面时取消跳转
        ViewGroup vg = (ViewGroup) getWindow().getDecorView();// 获取当前Activity所在的View
        vg.removeAllViews();// 清空所有Element

        super.onDestroy();
    }

    /**
     * 判断应用是否是第一次运行
     */
    private boolean isFirstRun() {
        SharedPreferences appPrefs = getSharedPreferences("com.rt.main_preferences", MODE_PRIVATE);
        // A missing key yields "", which counts as a first run; MainTabActivity writes "false"
        // each time it starts.
        String isFirstRun = appPrefs.getString("isFirstRun", "");
        // 如果标签不存在或者是true则应用是第一次运行
        if (isFirstRun == null || isFirstRun.equals("")
                || isFirstRun.equals("true")) {
            return true;
        } else {
            return false;
        }

    }
}
