/*
 * Sets up process-wide services when the app starts and then serves as the shared access point for
 * them through the static instance. onCreate builds device identity strings and configures
 * logging. It builds one OkHttp client, routed through the HTTP DNS resolver when the saved
 * preference allows, and derives from it a Picasso client with a disk cache. It then registers the
 * network state receiver and sets the user agent. The data managers and observables are created
 * lazily on first request. Order in onCreate matters: sInstance is set before getUserAgent reaches
 * getChannel, and mSDCardManager exists before the cache path and the lazy managers need it.
 */
package com.normeto.playbook;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.normeto.playbook.data.BookDataManager;
import com.normeto.playbook.data.IBookDataManager;
import com.normeto.playbook.data.IRecordDataManager;
import com.normeto.playbook.data.IUserManager;
import com.normeto.playbook.data.LoginObservable;
import com.normeto.playbook.data.PurchaseObservable;
import com.normeto.playbook.data.RecordDataManager;
import com.normeto.playbook.data.SDCardManager;
import com.normeto.playbook.data.UserManager;
import com.normeto.playbook.model.BookInfo;
import com.normeto.playbook.util.CrashHandler;
import com.normeto.playbook.util.HttpDNSLookup;
import com.normeto.playbook.util.HttpHelper;
import com.normeto.playbook.util.LogConfigurator;
import com.normeto.playbook.util.NetWorkStateReceiver;
import com.normeto.playbook.util.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class BookApplication extends Application {

    /**
     * Used both as the SharedPreferences file name and as the boolean key inside it.
     */
    private static final String OPEN_HTTP_DNS = "isOpenHttpDNS";

    /**
     * Filled on the first call to getChannel that does not take the fixed-flavor branch, then
     * reused for the rest of the process.
     */
    private static String sChannel;

    /**
     * Assigned at the start of onCreate; getChannel and getInstance read it, so both need onCreate
     * to have run.
     */
    private static BookApplication sInstance;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the application.
     */
    private Handler mHandler = new Handler();

    private String mDeviceUUID;

    private String mDeviceName;

    private String mPhoneName;

    private String mLogPath;

    private IBookDataManager mManager;

    private IUserManager mUserManager;

    private BookInfo mCurrBook;

    private NetWorkStateReceiver mNetWorkState;

    private IRecordDataManager mRecordManager;

    private SDCardManager mSDCardManager;

    private PurchaseObservable mPurchaseObservable;

    private LoginObservable mLoginObservable;

    /**
     * Static copy of the saved preference; isOpenHttpDNS and changeHttpDNS both overwrite it.
     */
    public static boolean isOpenHttpDNS = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first because getUserAgent, called at the end of this method, reaches getChannel,
        // which reads preferences through sInstance.
        sInstance = this;
        mDeviceUUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String model = Build.MODEL;
        String serialNumber = Build.SERIAL;
        String manufacturer = Build.MANUFACTURER;
        String osVersion = Build.VERSION.RELEASE;
        // Only model spaces become underscores, e.g. manufacturer "Acme", model "Tab 2", serial
        // "AB12", release "7.0" gives "acme-tab_2-ab12-7.0".
        mDeviceName = manufacturer.toLowerCase() + "-" + model.toLowerCase().replace(' ', '_')
                + "-" + serialNumber.toLowerCase() + "-" + osVersion;
        // Keeps the original case and spaces, unlike mDeviceName, e.g. "Acme_Tab 2"; passed to the
        // log configuration below.
        mPhoneName = manufacturer + "_" + model;

        // getDir creates the private directory if it does not exist, so the log path is valid
        // before logging is configured.
        File logPath = getDir("log", Context.MODE_PRIVATE);
        mLogPath = logPath.getAbsolutePath();
        LogConfigurator.configureLogBackDirectly(mLogPath, mPhoneName, BuildConfig.VERSION_CODE);

        mSDCardManager = new SDCardManager(this);

        //OkHttp与Picasso的共用
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // The preference is read once per start, so a change made through changeHttpDNS reaches
        // this client only on the next onCreate.
        if (isOpenHttpDNS()) {
            builder.dns(new HttpDNSLookup(this));
        }

        OkHttpClient client = builder.build();
        // This client, without a disk cache, is the one handed to HttpHelper for requests.
        HttpHelper.setOkHttpClient(client);

        //添加Picasso
        File bmpFile = new File(mSDCardManager.getBmpFilePath());
        //最大50Mb
        Cache cache = new Cache(bmpFile, 1024 * 1024 * 50);
        // newBuilder starts from the shared client's settings, including the DNS resolver, and the
        // 50 MB image cache is added only to this copy used by Picasso.
        OkHttpClient.Builder picassoClientBuilder = client.newBuilder();

        // Picasso.setSingletonInstance may only be called once per process, so this must run only
        // in onCreate.
        configPicasso(picassoClientBuilder.cache(cache).build());

        //启动崩溃收集器
        CrashHandler crash = new CrashHandler(this);
        //启动网络状态监控
        mNetWorkState = new NetWorkStateReceiver();
        // Unregistered in onTerminate, which checks for null in case onCreate did not get this
        // far.
        mNetWorkState.registerNetWorkChange(this);
        //UserAgent
        String userAgent = getUserAgent();

        // getUserAgent is evaluated once here, so the isWifi value in the string is the network
        // state at startup.
        HttpHelper.setUserAgent(userAgent);
    }

    public String getUserAgent() {
        StringBuilder userAgent = new StringBuilder();
        // Produces, for example, "device/acme-tab_2-ab12-7.0 version/<versionName>
        // network/isWifi=true chnl/<channel>".
        userAgent.append("device/").append(getDeviceName()).append(" version/").append(getVersionName())
                .append(" network/").append("isWifi=").append(NetWorkStateReceiver.isWIFIConnected(this)).append(" chnl/")
                .append(getChannel());
        return userAgent.toString();
    }
    public static String getChannel() {
        String channel;
        // One build flavor always returns the fixed channel string; every other flavor reads the
        // "channel" preference and, when it is absent, saves the same default so later starts find
        // it.
        if (BuildConfig.FLAVOR.equals("ali_fuli")) {
            channel = "xiaomi";
        } else {
            if (sChannel == null) {
                SharedPreferences pref = sInstance.getSharedPreferences("channel", Context.MODE_PRIVATE);
                String chnl = pref.getString("channel", null);
                if (chnl == null) {
                    chnl = "xiaomi";
                    // apply writes in the background; this call does not need it on disk, because
                    // it stores the value in sChannel right after.
                    pref.edit().putString("channel", chnl).apply();
                }
                sChannel = chnl;
            }
            channel = sChannel;
        }
        return channel;
    }
    public static BookApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onTerminate() {
        if (mNetWorkState != null) {
            mNetWorkState.unRegisterNetWorkChange(this);
        }
        super.onTerminate();
    }

    public String getDeviceUUID() {
        return mDeviceUUID;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public BookInfo getCurrBook() {
        return mCurrBook;
    }

    public void setCurrBook(BookInfo book) {
        mCurrBook = book;
    }

    /**
     * Lazy and unsynchronized; getUserManager builds its manager on this same instance, so both
     * share one book manager.
     */
    public IBookDataManager getBookManager() {
        if (mManager == null) {
            mManager = new BookDataManager(this, mSDCardManager);
        }
        return mManager;
    }

    public IUserManager getUserManager() {
        if (mUserManager == null) {
            mUserManager = new UserManager(this, getBookManager());
        }
        return mUserManager;
    }

    public IRecordDataManager getRecordManager() {
        if (mRecordManager == null) {
            mRecordManager = new RecordDataManager(this, mSDCardManager);
        }
        return mRecordManager;
    }

    /**
     * True only for the small and normal screen size classes; large, xlarge and undefined sizes
     * give false.
     */
    public boolean isPhone() {
        Configuration config = getResources().getConfiguration();
        int sl = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        boolean isSmallScreen = (sl == Configuration.SCREENLAYOUT_SIZE_SMALL);
        boolean isMediumScreen = (sl == Configuration.SCREENLAYOUT_SIZE_NORMAL);
        return isSmallScreen || isMediumScreen;
    }

    public String getPhoneName() {
        return mPhoneName;
    }

    public String getLogPath() {
        return mLogPath;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /**
     * The file is named by the fully qualified class name, separate from the channel and HTTP DNS
     * preference files.
     */
    public SharedPreferences getPreferences() {
        return getSharedPreferences(BookApplication.class.getName(), Context.MODE_PRIVATE);
    }

    private void configPicasso(OkHttpClient client) {
        Picasso.Builder builder = new Picasso.Builder(this);
        builder.downloader(new OkHttp3Downloader(client));
        Picasso picasso = builder.build();
        Picasso.setSingletonInstance(picasso);
    }

    public SDCardManager getSDCardManager() {
        return mSDCardManager;
    }

    /**
     * Created once under the application's monitor; the inner null check stops a second thread
     * that was waiting on the lock from replacing an instance already made.
     */
    public PurchaseObservable getPurchaseObservable() {
        if (mPurchaseObservable == null) {
            synchronized (this) {
                if (mPurchaseObservable == null) {
                    mPurchaseObservable = new PurchaseObservable();
                }
            }
        }
        return mPurchaseObservable;
    }

    /**
     * Returns null until getPurchaseObservable has run, so callers can check for it without
     * creating it.
     */
    public PurchaseObservable peekPurchaseObservable() {
        return mPurchaseObservable;
    }

    public LoginObservable getLoginObservable() {
        if (mLoginObservable == null) {
            synchronized (this) {
                if (mLoginObservable == null) {
                    mLoginObservable = new LoginObservable();
                }
            }
        }
        return mLoginObservable;
    }

    /**
     * Returns null until getLoginObservable has run.
     */
    public LoginObservable peekLoginObservable() {
        return mLoginObservable;
    }

    /**
     * Reads the saved value on every call, defaulting to true, and refreshes the static flag as a
     * side effect.
     */
    public boolean isOpenHttpDNS(){
        SharedPreferences pref = getSharedPreferences(OPEN_HTTP_DNS, Context.MODE_PRIVATE);
        isOpenHttpDNS = pref.getBoolean(OPEN_HTTP_DNS, true);
        return isOpenHttpDNS;
    }

    /**
     * Saves the choice and updates the static flag; the OkHttp client already built in onCreate
     * keeps its resolver until the next start.
     */
    public void changeHttpDNS(boolean isChecked){
        SharedPreferences pref = getSharedPreferences(OPEN_HTTP_DNS, Context.MODE_PRIVATE);
        pref.edit().putBoolean(OPEN_HTTP_DNS, isChecked).apply();
        isOpenHttpDNS = isChecked;
    }
}
