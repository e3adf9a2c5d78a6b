/*
 * Sets up process-wide state when the app starts and exposes it through public static fields that
 * other code reads directly. onCreate puts a logging crash handler in front of the previous
 * default handler and fills appContext before anything that uses it. It then derives display,
 * version and hashed package values, makes sure a device id is stored, and loads blocked topic and
 * user ids through DBStoreUtils. Last, it stores default settings if none exist and creates the
 * notification channel. attachBaseContext installs MultiDex on old systems before onCreate runs.
 */
package hk.braderix.m6.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import app.support.ActivityNavigator;

import hk.braderix.m6.R;
import hk.braderix.m6.bean.BlockTopic;
import hk.braderix.m6.bean.BlockUser;
import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.utils.NotificationHelper;
import hk.braderix.m6.utils.StringHashUtils;

import androidx.multidex.MultiDex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MyApplication extends Application {
	/**
	 * 应用环境
	 */
	public static Context appContext;
	public static boolean isLoggedIn = false;
	/**
	 * 应用程序 第一次启动
	 */
	public static boolean isFirstLaunch = false;
	/**
	 * 繁体中文 (zh-TW) 环境
	 */
	public static boolean isTraditionalChinese = false;
	public static int displayWidth;// 屏幕宽度
	public static int versionCode;// 应用版本号
	public static String versionName;// 应用版本名
	public static String hashedPackageName;
	public static String packageName;// 应用程序包
	public static String audioFileName;
	public static boolean isAppAlive;
	public static boolean isNetworkAvailable;
	public static boolean topicBlockChanged;// 屏蔽话题后待首页刷新
	public static boolean userBlockChanged;// 屏蔽用户后待首页刷新
	/**
	 * Raw lists of ids, replaced as a whole in onCreate rather than changed in place.
	 */
	public static List blockedTopicIds = new ArrayList();// 当前屏蔽的话题 id 列表
	public static List blockedUserIds = new ArrayList();// 当前屏蔽的用户 id 列表

	private Thread.UncaughtExceptionHandler appExceptionHandler;
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	/**
	 * Copies each stored BlockTopic id into a new list, keeping the stored order, and returns an
	 * empty list when isListEmpty reports nothing stored.
	 */
	public static List getBlockedTopicIds(Context context) {
		List blockedTopicIds = new ArrayList();
		List blockList = DBStoreUtils.INSTANCE.getBlockTopics(context);
		if (!CollectionUtils.isListEmpty(blockList)) {
			for (int i = 0; i < blockList.size(); i++) {
				blockedTopicIds.add(((BlockTopic) blockList.get(i)).id);
			}
		}

		return blockedTopicIds;
	}

	/**
	 * Builds the user id list the same way, from the stored BlockUser records.
	 */
	public static List getBlockedUserIds(Context context) {
		List blockedUserIds = new ArrayList();
		List blockList = DBStoreUtils.INSTANCE.getBlockUsers(context);
		if (!CollectionUtils.isListEmpty(blockList)) {
			for (int i = 0; i < blockList.size(); i++) {
				blockedUserIds.add(((BlockUser) blockList.get(i)).id);
			}
		}

		return blockedUserIds;
	}

	private void initNetwork() {
	}

	private void initStorage() {
		// Saves a default SystemSetting only when none is stored, so settings already saved are
		// kept across launches.
		if (DBStoreUtils.INSTANCE.getSystemSetting(appContext) == null) {
			DBStoreUtils.INSTANCE.saveSystemSetting(appContext, new SystemSetting());
		}
	}

	private void ensureDeviceId() {
		// Returns early once a non-empty id is stored, so a new id is made only when storage has
		// none, and the id stays stable otherwise.
		if (!StringUtils.isEmpty(DBStoreUtils.INSTANCE.getDevId(getApplicationContext()))) return;

		// The stored id is a random UUID passed through StringHashUtils.hash.
		String devId = UUID.randomUUID().toString();
		devId = StringHashUtils.hash(devId);
		DBStoreUtils.INSTANCE.saveDevId(getApplicationContext(), devId);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// From API 21 the runtime loads several dex files itself, so the install runs only up to
		// API 19.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			MultiDex.install(this);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Logger.logDebug("#### application onCreate ####");
		isAppAlive = true;

		// The previous handler is captured before it is replaced so the new one can delegate to
		// it; without that, crashes would skip the platform's default handling.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		appExceptionHandler = new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				Logger.printError("uncaughtException", e.getMessage());
				// isAppAlive is cleared before the previous handler runs, since that handler
				// usually ends the process.
				isAppAlive = false;
				defaultExceptionHandler.uncaughtException(thread, e);
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(appExceptionHandler);

		// 获取应用 context
		appContext = getApplicationContext();

		// Comes from a boolean resource, so the value follows the resource qualifiers of the
		// current configuration.
		isTraditionalChinese = getResources().getBoolean(R.bool.has_large_layout);
		displayWidth = ActivityNavigator.getDisplayWidth(appContext);
		versionCode = ActivityNavigator.getVersionCode(appContext);
		versionName = ActivityNavigator.getVersionName(appContext);
		packageName = appContext.getPackageName();
		hashedPackageName = StringHashUtils.hash(packageName);
		// Built from the package name plus ":devid", so the name is the same for every install of
		// this package.
		audioFileName = StringHashUtils.hash(packageName + ":devid") + ".ogg";
		ensureDeviceId();
		blockedTopicIds = getBlockedTopicIds(appContext);
		blockedUserIds = getBlockedUserIds(appContext);

		initNetwork();
		// Reads appContext, so it must stay after that field is assigned.
		initStorage();
		NotificationHelper.createChannel(appContext);
	}
}
