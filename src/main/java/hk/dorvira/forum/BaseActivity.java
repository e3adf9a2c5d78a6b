/*
 * Base activity for the forum screens that hooks shared behaviour into the Android lifecycle.
 * onCreate and onResume reload the cached user profile, pause and resume the banner ad, and decide
 * whether to show a full-screen interstitial ad. Helpers cover login-gated navigation, sharing,
 * snackbars, image previews and block-list lookups. Interstitial timing rests on a last-shown
 * timestamp kept by DBStoreUtils, which showInterstitialAd writes and isAdIntervalElapsed reads. A
 * device id kept in app storage is mirrored into two external files, and syncDeviceId reconciles
 * the three copies. Subclasses must call setContentView before initAdView and should set
 * snackerView so snackbars can appear.
 */
package hk.dorvira.forum;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.support.ActivityNavigator;
import app.support.DialogUtils;
import app.support.ImageUtils;
import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.MyUserProfileItem;
import hk.braderix.m6.utils.CollectionUtils;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.ForumPrefKeys;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.utils.NetworkUtils;
import hk.braderix.m6.utils.PermissionHelper;
import hk.braderix.m6.utils.StorageUtils;
import hk.braderix.m6.widget.previewlibrary.GPreviewBuilder;
import hk.braderix.m6.widget.previewlibrary.entity.ThumbViewInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BaseActivity extends AppCompatActivity {

    /**
     * View the snackbar helpers attach to; while it is null, showLongSnacker and showShortSnacker
     * return without showing anything.
     */
    protected View snackerView;

    /**
     * Wall-clock times in milliseconds taken in onCreate, onResume and onPause; onResume compares
     * resumeTime with pauseTime to decide whether a visible banner is stale enough to reload.
     */
    protected long startTime, resumeTime, pauseTime;
    protected LinearLayout layoutAdContainer;
    protected AdView adView;
    protected InterstitialAd interstitialAd;
    /**
     * Profile read from DBStoreUtils; null means no stored profile, which the login checks and
     * loadAvatar treat as logged out.
     */
    protected MyUserProfileItem userProfile;

    /**
     * While this holds non-blank text, onResume shows no interstitial ad at all.
     */
    protected String pendingMessage;
    /**
     * firstCreate lets the first onResume skip the profile reload that onCreate has just done;
     * refreshProfileOnResume is fixed by the constructor.
     */
    protected boolean firstCreate, refreshProfileOnResume = false;

    /**
     * Passing true makes onCreate load the profile and every resume after the first reload it, so
     * profile changes made on other screens show up when the user returns here.
     */
    public BaseActivity(boolean refreshProfileOnResume) {
        this.refreshProfileOnResume = refreshProfileOnResume;
    }

    /**
     * Clears the held ad once it is dismissed or fails to show, so onResume does not try to show
     * the same ad again; a new one then has to be loaded.
     */
    private void setInterstitialCallback(InterstitialAd interstitialAd) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                Logger.logDebugWithSource("interstitialAd onAdClicked", this);
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Logger.logDebugWithSource("interstitialAd onAdDismissedFullScreenContent", this);
                BaseActivity.this.interstitialAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when fullscreen content failed to show.
                Logger.logDebugWithSource("interstitialAd onAdFailedToShowFullScreenContent " + adError.getMessage(), this);
                BaseActivity.this.interstitialAd = null;
            }

            @Override
            public void onAdImpression() {
                Logger.logDebugWithSource("interstitialAd onAdImpression", this);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                Logger.logDebugWithSource("interstitialAd onAdShowedFullScreenContent", this);

            }
        });
    }

    private void showInterstitialAd(InterstitialAd interstitialAd)  {

        // Shows only while the application reports itself alive, and records the show time as the
        // last click so that isAdIntervalElapsed restarts its one-hour wait from this moment.
        if (interstitialAd != null && MyApplication.isAppAlive) {
            interstitialAd.show(this);
            long currentClick = Calendar.getInstance().getTimeInMillis();
            DBStoreUtils.INSTANCE.saveLastClick(getApplicationContext(), currentClick);
        }
    }

    /**
     * Reconciles the device id between app storage and the documents and downloads files, picking
     * one of four cases by which external files exist.
     */
    private void syncDeviceId() {
        Logger.logDebug("syncDevId");

        String intDevId = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());
        Logger.logDebug("internal devId " + intDevId);

        // Neither file exists, so the internal id is written to both.
        if (!StorageUtils.hasDocumentsFile() && !StorageUtils.hasDownloadsFile()) {
            Logger.logDebug("both are not existed write2extConfig " + intDevId);
            Map<String, String> map = new HashMap<String, String>();
            map.put("dev_id", intDevId);

            boolean docSaved = StorageUtils.writeDocumentsMap(map);
            Logger.logDebug("save doc success? " + docSaved);

            boolean downloadSaved = StorageUtils.writeDownloadsMap(map);
            Logger.logDebug("save download success? " + downloadSaved);


        } else if (StorageUtils.hasDocumentsFile() && StorageUtils.hasDownloadsFile()) {
            Map<String, String> docMap = StorageUtils.readDocumentsMap();

            String devId = docMap.get("dev_id");
            if (StringUtils.isBlank(devId)) {
                Logger.logDebug("doc devid is blank " + devId);
                Map<String, String> downloadMap = StorageUtils.readDownloadsMap();
                devId = downloadMap.get("dev_id");
            }

            if (StringUtils.isBlank(devId)) {
                Logger.logDebug("download devid is blank " + devId);
            } else {

                Logger.logDebug("saveDevId " + devId);
                DBStoreUtils.INSTANCE.saveDevId(getApplicationContext(), devId);
            }

        } else {
            // Only the downloads file exists. A non-blank id there is adopted internally and the
            // whole map is copied to documents; otherwise the internal id is put into that map and
            // written to documents only.
            if (!StorageUtils.hasDocumentsFile()) {
                Map<String, String> downloadMap = StorageUtils.readDownloadsMap();
                String devId = downloadMap.get("dev_id");
                if (StringUtils.isNotBlank(devId)) {
                    Logger.logDebug("saveDevId " + devId);
                    DBStoreUtils.INSTANCE.saveDevId(getApplicationContext(), devId);

                    StorageUtils.writeDocumentsMap(downloadMap);

                    Logger.logDebug("dev id copy from download to doc " + devId);
                } else {
                    Logger.logDebug("saveDevId " + intDevId);
                    downloadMap.put("dev_id", intDevId);
                    StorageUtils.writeDocumentsMap(downloadMap);
                    Logger.logDebug("dev id copy from private storage to doc " + intDevId);
                }
            } else {
                // Only the documents file exists; this mirrors the branch above with the two files
                // swapped.
                Map<String, String> docMap = StorageUtils.readDocumentsMap();

                String devId = docMap.get("dev_id");
                if (StringUtils.isNotBlank(devId)) {
                    Logger.logDebug("saveDevId " + intDevId);
                    DBStoreUtils.INSTANCE.saveDevId(getApplicationContext(), devId);

                    StorageUtils.writeDownloadsMap(docMap);
                    Logger.logDebug("dev id copy from doc to download " + devId);

                } else {
                    Logger.logDebug("saveDevId " + intDevId);
                    docMap.put("dev_id", intDevId);
                    StorageUtils.writeDownloadsMap(docMap);
                    Logger.logDebug("dev id copy from private storage to download " + intDevId);
                }
            }
        }

    }

    /**
     * Requests a new interstitial and shows it as soon as it arrives. The real ad unit id is used
     * when ForumPrefKeys.adEnabled is set, and the test unit otherwise.
     */
    private void loadInterstitialAd() {
        Logger.logDebugWithSource("_loadInterstitialAdv", this);

        String interstitialAdId = ForumPrefKeys.adEnabled ? getString(R.string.admob_interstitial_ad_id) : getString(R.string.admob_interstitial_ad_id_test);
        InterstitialAd.load(BaseActivity.this, interstitialAdId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {

                // The interstitialAd reference will be null until
                // an interstitialAd is loaded.
                Logger.logDebugWithSource("interstitialAd onAdLoaded", this);
                // The load time is stored so that isInterstitialExpired can later tell whether a
                // held ad is too old to show.
                DBStoreUtils.INSTANCE.saveInterstitialTimestamp(getApplicationContext());

                interstitialAd = ad;
                setInterstitialCallback(interstitialAd);

                showInterstitialAd(interstitialAd);

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                interstitialAd = null;
                Logger.logDebugWithSource("interstitialAd onAdFailedToLoad " + String.format("onAdFailedToLoad (%s)", loadAdError.getMessage()), this);

            }
        });


    }

    private void loadBannerAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Acts only when the interval has passed and the network is up. A held ad that has not expired
     * is shown; otherwise a fresh one is loaded and shown when it arrives.
     */
    private void showAdIfDue() {
        if (isAdIntervalElapsed() && NetworkUtils.isConnected(getApplicationContext())) {
            if (interstitialAd != null && !DBStoreUtils.INSTANCE.isInterstitialExpired(getApplicationContext())) {
                showInterstitialAd(interstitialAd);
            } else {
                loadInterstitialAd();
            }
        }
    }


    private void loadUserProfile() {
        userProfile = DBStoreUtils.INSTANCE.getMyUserProfile(getApplicationContext());

    }

    /**
     * Public entry for refreshing the cached userProfile from DBStoreUtils outside the lifecycle
     * callbacks.
     */
    public void reloadUserProfile() {
        loadUserProfile();
    }

    /**
     * Must run after setContentView, because it looks up the ad container in the current layout;
     * on screens without that container the ad fields stay null and no banner is used.
     */
    protected void initAdView() {

        layoutAdContainer = (LinearLayout) findViewById(R.id.layout_ad_container);
        if (layoutAdContainer != null) {
            // The container stays hidden until a banner loads and is hidden again when a load
            // fails, so no empty ad space is shown.
            layoutAdContainer.setVisibility(View.GONE);

            adView = layoutAdContainer.findViewById(R.id.ad_view);
            if (adView != null) {
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();

                        Logger.logDebug("onAdClicked");
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();

                        Logger.logDebug("onAdClosed");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Logger.logDebug("onAdFailedToLoad error " + loadAdError.getMessage());
                        layoutAdContainer.setVisibility(android.view.View.GONE);
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        layoutAdContainer.setVisibility(android.view.View.VISIBLE);
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }
                });

            }

        }
    }

    /**
     * Returns true once more than an hour has passed since the stored last-show time. With no
     * stored time, it stores now minus 30 minutes and returns false, so the first ad becomes due
     * 30 minutes later: with T-30min stored, a check at T+31min gives a difference of 61 minutes,
     * which is over the hour.
     */
    protected boolean isAdIntervalElapsed() {
        long currentClick = Calendar.getInstance().getTimeInMillis();
        long preClick = DBStoreUtils.INSTANCE.getLastClick(getApplicationContext());
        if (preClick == 0) {
            DBStoreUtils.INSTANCE.saveLastClick(getApplicationContext(), currentClick - (30 * 60 * 1000L));
            return false;
        }

        long diff = currentClick - preClick;
        // A negative difference means the clock was set back
		boolean clockSetBack = diff < -10000L;
        Logger.logDebug("current timemill " + currentClick);
        Logger.logDebug("preClick timemill " + preClick);
        Logger.logDebug("diff timemill " + diff);
        Logger.logDebug("click interval 3600000");
        // A stored time more than 10 seconds in the future also counts as elapsed, so a clock
        // moved back does not hold off ads for as long as it trails the stored time.
        return diff > 3600000L || clockSetBack;
    }

    protected void showAlert(String title, String message) {
        DialogUtils.showMessageDialog(this, title, message, null, null);
    }

    /**
     * Sends users without a logged-in id to LoginActivity instead; in that case the extras are
     * dropped, but finishCurrent still applies.
     */
    public void startActivityWithExtrasIfLoggedIn(Class cls, Map<String, String> extras, boolean finishCurrent) {
        if (!isLoggedIn()) {
            openActivity(LoginActivity.class, finishCurrent);
        } else {
            startActivityWithExtras(cls, extras, finishCurrent);
        }
    }

    public void startActivityIfLoggedIn(Class cls, boolean finishCurrent) {
        startActivityWithExtrasIfLoggedIn(cls, null, finishCurrent);
    }

    /**
     * Each map entry becomes a string extra on the intent, and a null map adds none. The current
     * activity finishes only after the new one has been started and the slide animation set.
     */
    public void startActivityWithExtras(Class cls, Map<String, String> extras, boolean finishCurrent) {
        Intent intent = new Intent(this, cls);
        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                intent.putExtra(key, extras.get(key));
            }
        }

        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        if (finishCurrent) {
            finish();
        }
    }

    public void openActivity(Class cls, boolean finishCurrent) {
        startActivityWithExtras(cls, null, finishCurrent);
    }

    /**
     * The request code is also put into the intent as the extra "requestCode", so the opened
     * screen can read which request started it.
     */
    public void openActivityForResultWithExtras(Class cls, int requestCode, Map<String, String> extras, boolean finishCurrent) {
        Intent intent = new Intent(this, cls);
        intent.putExtra("requestCode", requestCode);

        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                intent.putExtra(key, extras.get(key));
            }
        }

        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);

        if (finishCurrent) {
            finish();
        }
    }

    public void openActivityForResult(Class cls, int requestCode, boolean finishCurrent) {
        openActivityForResultWithExtras(cls, requestCode, null, finishCurrent);
    }

    /**
     * Starts another installed app by package name with the given string extras. If no launch
     * intent is found, including when the lookup throws, a confirm dialog titled appName is shown
     * instead; its update button calls ActivityNavigator.openAppPage for that package, and
     * cancelling does nothing.
     */
    public void launchExternalApp(Context context, final String packageName, final String appName, String message, Map<String, String> extras) {

        Intent intent = null;
        try {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        } catch (Exception e) {

        }

        if (intent != null) {

            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    intent.putExtra(key, extras.get(key));
                }
            }
            // NEW_TASK lets the start succeed even when the given context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // We found the activity now start the activity

            try {

                context.startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            } catch (Exception e) {
                Logger.logException("no activity found to handle error", e);
            }
        } else {
            // No launch intent for the package: ask the user in a dialog
            DialogInterface.OnClickListener pListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityNavigator.openAppPage(BaseActivity.this, packageName);
                }

            };
            DialogInterface.OnClickListener nListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            };

            DialogInterface.OnCancelListener cListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                }

            };

            DialogUtils.showConfirmDialog(this, appName, message, getString(R.string.update),
                    getString(R.string.cancel), pListener, nListener, cListener);
        }
    }

    public void loadAvatar(String host, ImageView imageView) {

        Context context = getApplicationContext();

        if (userProfile != null) {

            String avatarUrl = userProfile.userProfileItem.avatar_small;

            if (StringUtils.isBlank(avatarUrl)) {

                ImageUtils.setRoundedImage(context, imageView, R.drawable.placeholder5);
            } else {
                String url = "http://" + host + avatarUrl;
                Logger.logDebug("image url " + url);
                app.image.ImageLoader.loadImage(context, url, imageView, R.drawable.placeholder5);
            }
        } else {
            imageView.setImageResource(R.drawable.default_avatar);
        }
    }

    /**
     * "0" stands for no logged-in user and is returned when the profile, its inner item or its id
     * is missing or blank.
     */
    public String getLoggedInUserId() {
        String uid = "0";
        if (userProfile != null && userProfile.userProfileItem != null && StringUtils.isNotBlank(userProfile.userProfileItem.id)) {
            uid = userProfile.userProfileItem.id;
        }
        return uid;
    }

    /**
     * An id of exactly "0" therefore counts as logged out.
     */
    public boolean isLoggedIn() {
        String uid = getLoggedInUserId();
        return !"0".equals(uid);
    }

    /**
     * Runs the device-id sync only when external storage is mounted and readable; unlike
     * recoverDeviceId, it neither checks the storage permission nor catches exceptions.
     */
    protected void checkDeviceIdStorage() {
        if (StorageUtils.isExternalStorageMounted() && StorageUtils.isExternalStorageReadable()) {

            Logger.logDebug("isExtConfigDocExisted ? " + StorageUtils.hasDocumentsFile());
            Logger.logDebug("isExtConfigDownloadExisted ? " + StorageUtils.hasDownloadsFile());
            syncDeviceId();

        } else {
            Logger.logDebug("cannot read and cannot write");
        }
    }

    /**
     * Records each thumbnail's on-screen rectangle from startPosition to the end of the list, and
     * items whose view is not laid out get an empty Rect. Every laid-out item view needs an
     * ImageView with id pic.
     */
    public void updateThumbBounds(int startPosition, GridLayoutManager layoutManager, ArrayList<ThumbViewInfo> thumbViewInfoList) {
        for (int i = startPosition; i < thumbViewInfoList.size(); i++) {
            View thumbView = layoutManager.findViewByPosition(i);
            Rect bounds = new Rect();
            if (thumbView != null) {
                final ImageView ivImage = thumbView.findViewById(R.id.pic);
                ivImage.getGlobalVisibleRect(bounds);
            }
            thumbViewInfoList.get(i).setBounds(bounds);
        }
    }

    /**
     * Replaces the default back transition with a hold and slide-to-right animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.hold, R.anim.slide_to_right);
        finish();
    }

    /**
     * Marks the first creation and, when the constructor asked for it, loads the profile here so
     * that the first onResume can skip it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstCreate = true;
        startTime = System.currentTimeMillis();

        if (refreshProfileOnResume) {
            loadUserProfile();
        }
    }

    /**
     * Releases the banner ad; adView is null when the layout has no ad container.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseTime = System.currentTimeMillis();
        if (adView != null) {
            // Keeps the banner from refreshing while this screen is not in the foreground.
            adView.pause();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();

        if (refreshProfileOnResume) {
            if (firstCreate) {
                firstCreate = false;
            } else {
                loadUserProfile();
            }
        }

        // Banner errors here are logged so they cannot abort the rest of onResume.
        try {
            if (layoutAdContainer != null && adView != null) {
                // A hidden container means no banner has loaded yet or the last load failed, so a
                // new request is made unless one is already in progress.
                if (layoutAdContainer.getVisibility() != android.view.View.VISIBLE) {
                    Logger.logDebug("includeAd not visible");
                    if (!adView.isLoading()) {
                        adView.resume();
                        loadBannerAd();
                    } else {
                        adView.resume();
                    }

                } else {
                    // A visible banner is reloaded only after a long enough pause, and integer
                    // division means at least two whole minutes: 119 seconds gives 1, which is not
                    // greater than 1, while 120 seconds gives 2.
                    if (resumeTime > 0 && pauseTime > 0 && resumeTime > pauseTime) {
                        long diff = resumeTime - pauseTime;
                        if (diff / 1000 / 60 > 1) {

                            if (!adView.isLoading()) {
                                adView.resume();
                                loadBannerAd();
                            } else {
                                adView.resume();
                            }
                        } else {
                            adView.resume();
                        }


                    } else {
                        adView.resume();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException("onResume adview error", e);
        }

        // With no pending message, a held interstitial is shown at once without the interval
        // check; otherwise showAdIfDue decides.
        if (StringUtils.isBlank(pendingMessage)) {
            if (interstitialAd != null) {
                showInterstitialAd(interstitialAd);
            } else {
                showAdIfDue();
            }
        }

    }

    /**
     * reason_type_id and reason_type_name are parallel arrays matched by index, so the name array
     * must be at least as long. An unknown or null region gives "".
     */
    public String getRegionLabel(String region) {
        String[] valueArray = getResources().getStringArray(R.array.reason_type_id);
        String[] labelArray = getResources().getStringArray(R.array.reason_type_name);


        for (int i = 0; i < valueArray.length; i++) {

            if (valueArray[i].equals(region)) {
                return labelArray[i];
            }
        }

        return "";
    }

    /**
     * Reads the shared list in MyApplication, which reloadBlockLists refreshes; when
     * CollectionUtils reports the list empty, nothing counts as blocked.
     */
    public boolean isBlockedTopic(String topicId) {
        if (CollectionUtils.isListEmpty(MyApplication.blockedTopicIds)) {
            return false;
        }

        return MyApplication.blockedTopicIds.contains(topicId);
    }

    /**
     * Same lookup as isBlockedTopic, applied to the shared blocked-user list.
     */
    public boolean isBlockedUser(String userId) {
        if (CollectionUtils.isListEmpty(MyApplication.blockedUserIds)) {
            return false;
        }

        return MyApplication.blockedUserIds.contains(userId);
    }

    public void showLongSnacker(String text) {
        if (snackerView == null) {
            return;
        }

        DialogUtils.showLongSnackbar(snackerView, text);
    }

    public void showShortSnacker(String text) {
        if (snackerView == null) {
            return;
        }

        DialogUtils.showShortSnackbar(snackerView, text);

    }

    /**
     * Opens the full-screen image viewer at position idx, with a numeric page indicator.
     */
    public void showImagePreview(int idx, ArrayList<ThumbViewInfo> thumbViewInfos) {
        GPreviewBuilder.from(BaseActivity.this)
                .setData(thumbViewInfos)
                .setCurrentIndex(idx)
                .setType(GPreviewBuilder.IndicatorType.Number)
                .start();
    }

    /**
     * Lets the user pick a target app through the system chooser for a plain-text send carrying
     * the subject and body.
     */
    public void shareText(String subject, String text) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        Intent shareIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share));
        startActivity(shareIntent);
    }

    /**
     * Shows the subject and text in editable fields; the first button listener shares the edited
     * values through shareText, and the second does nothing.
     */
    public void showEditDialog(String subject, String text) {
        View editView = LayoutInflater.from(this).inflate(R.layout.fg_show_edit, null);
        TextView tvTitle = (TextView) editView.findViewById(R.id.text_title);
        EditText etSubject = editView.findViewById(R.id.edittext_input);
        EditText etText = editView.findViewById(R.id.edittext_message);
        tvTitle.setText(getResources().getString(R.string.edit));
        etSubject.setText(subject);
        etText.setText(text);

        DialogUtils.showViewDialog(this, editView, null, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareText(etSubject.getText().toString(), etText.getText().toString());
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, null);
    }

    /**
     * Same sync as checkDeviceIdStorage, but it also requires the storage permission, and any
     * exception is logged instead of thrown.
     */
    protected void recoverDeviceId() {

        Logger.logDebug("recoveryDeviceId");
        try {
            boolean hasStoragePermission = PermissionHelper.hasStoragePermission(this);

            if (hasStoragePermission && StorageUtils.isExternalStorageMounted() && StorageUtils.isExternalStorageReadable()) {
                syncDeviceId();
            }
        } catch (Exception e) {
            Logger.logException("recoveryDeviceId error", e);
        }
    }

    /**
     * Re-reads both block lists into the static fields in MyApplication that isBlockedTopic and
     * isBlockedUser consult.
     */
    public void reloadBlockLists() {
        MyApplication.blockedTopicIds = MyApplication.getBlockedTopicIds(getApplicationContext());
        MyApplication.blockedUserIds = MyApplication.getBlockedUserIds(getApplicationContext());
    }
}
