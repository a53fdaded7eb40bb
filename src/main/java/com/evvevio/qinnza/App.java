/*
 * Sets up process-wide services when the application starts and keeps the signed-in OAuth
 * credential in memory. onCreate stores the instance for the static accessor, sets the default
 * Realm configuration, registers the WeChat API, configures Umeng, Bugly and the X5 WebView core,
 * and then loads the credential. getProcessName reads this process's kernel command line so that
 * crash reports upload only from the main process.
 */
package com.evvevio.qinnza;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.evvevio.qinnza.model.OAuthCredential;
import com.evvevio.qinnza.service.AuthService;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.umeng.analytics.MobclickAgent;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class App extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null until the framework has created the
     * application.
     */
    private static App mInstance;

    /**
     * Filled from AuthService at the end of onCreate; setCredential only replaces this field.
     */
    private OAuthCredential mCredential;

    public static App getInstance() {
        return mInstance;
    }

    public OAuthCredential getCredential() {
        return mCredential;
    }

    public void setCredential(OAuthCredential credential) {
        mCredential = credential;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        Realm.init(this);
        // Uses schema version 2. When the stored schema does not match,
        // deleteRealmIfMigrationNeeded erases the local database instead of migrating it, so saved
        // data is lost on a schema change.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .schemaVersion(2)
                .deleteRealmIfMigrationNeeded()
                .build();
        Realm.setDefaultConfiguration(realmConfiguration);

        AuthService.newInstance(this).getWeChatApi()
                .registerApp(AuthService.WECHAT_APP_ID);

        MobclickAgent.openActivityDurationTrack(false);

        String packageName = getApplicationContext().getPackageName();
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        // Uploads only from the main process. A process named like "com.evvevio.qinnza:push"
        // differs from the package name and gets false, while an unreadable name (null) still gets
        // true.
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);

        // X5 WebView init
        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Log.d("TBS", "TBS core init finished");
            }

            @Override
            public void onViewInitFinished(boolean b) {
                Log.d("TBS", "TBS view init finished: " + b);
            }
        });

        // The X5 callbacks only log; nothing in startup waits on them.
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int i) {
                Log.d("TBS", "TBS download finished");
            }

            @Override
            public void onInstallFinish(int i) {
                Log.d("TBS", "TBS install finished");
            }

            @Override
            public void onDownloadProgress(int i) {
                Log.d("TBS", "TBS download progress: " + i);
            }
        });

        mCredential = AuthService.newInstance(this).getOAuthCredential();
    }

    /**
     * /proc/<pid>/cmdline holds NUL-terminated arguments and no newline, so readLine returns the
     * whole content and trim strips the trailing NUL: "com.evvevio.qinnza\0" becomes
     * "com.evvevio.qinnza". An empty file gives null.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // Reached only when opening or reading the file threw.
        return null;
    }


}
