/*
 * Wraps a Context to answer permission, instant-app and package-metadata queries, each method
 * forwarding to the Context or its PackageManager. The held context is the only state, and every
 * call reads it afresh, so results reflect the package manager at call time. isCallerInstantApp
 * treats a call from this process differently from a cross-process Binder call: the first uses
 * InstantAppChecker's cached check, the second looks up the calling UID. Lookups by package name
 * throw NameNotFoundException for unknown packages instead of returning null.
 */
package app.context;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Process;

import androidx.core.util.Pair;

import com.google.android.gms.common.util.PlatformVersion;

public class ContextPermissionHelper {
	protected final Context context;

	public ContextPermissionHelper(Context context) {
		this.context = context;
	}

	/**
	 * 包的权限检查
	 * 检查主体进程的权限
	 */
	public int checkCallingOrSelfPermission(String permission) {
		// Answers for the current IPC caller, or for this process when no IPC call is in progress;
		// returns PERMISSION_GRANTED or PERMISSION_DENIED.
		return this.context.checkCallingOrSelfPermission(permission);
	}

	/**
	 * Check whether a particular package has been granted a particular permission.
	 */
	public int checkPackagePermission(String permission, String packageName) {
		// Looks up by package name rather than by calling UID, so the result is the same whoever
		// calls.
		return this.context.getPackageManager().checkPermission(permission, packageName);
	}

	/**
	 * 是否即时应用
	 */
	public boolean isCallerInstantApp() {
		// A matching UID means the caller is this process, so the shared cached check answers.
		if (Binder.getCallingUid() == Process.myUid()) {
			return InstantAppChecker.isInstantApp(this.context);
		}

		// PackageManager.isInstantApp(String) exists only from Android O, so older systems return
		// false for other callers.
		if (PlatformVersion.isAtLeastO()) {
			PackageManager pm = this.context.getPackageManager();
			String packageName = pm.getNameForUid(Binder.getCallingUid());
			// A null name means the UID maps to no package, and that case falls through to false.
			if (packageName != null) {
				return pm.isInstantApp(packageName);
			}
		}

		return false;
	}

	/**
	 * 获取一个包的详情
	 */
	public ApplicationInfo getApplicationInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		return this.context.getPackageManager().getApplicationInfo(packageName, flags);
	}

	/**
	 * 获取应用程序名称标签
	 */
	public CharSequence getApplicationLabel(String packageName) throws PackageManager.NameNotFoundException {
		return this.context.getPackageManager().getApplicationLabel(
				this.context.getPackageManager().getApplicationInfo(packageName, 0));
	}

	/**
	 * 获取应用程序名称标签 和 应用程序名称图标
	 */
	public Pair<CharSequence, Drawable> getApplicationLabelAndIcon(String packageName) throws PackageManager.NameNotFoundException {
		// Fetches ApplicationInfo once and uses it for both the label and the icon.
		ApplicationInfo applicationInfo = this.context.getPackageManager().getApplicationInfo(packageName, 0);
		return Pair.create(this.context.getPackageManager().getApplicationLabel(applicationInfo),
				this.context.getPackageManager().getApplicationIcon(applicationInfo));
	}

	/**
	 * 获取应用程序包的详情
	 */
	public PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
		return this.context.getPackageManager().getPackageInfo(packageName, flags);
	}
}
