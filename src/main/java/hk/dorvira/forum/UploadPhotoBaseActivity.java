/*
 * Lets a screen pick or shoot a photo through the TakePhoto library and upload it as a multipart
 * POST, then hands the parsed server reply to the subclass. A successful pick reaches takeSuccess,
 * which chooses the compressed or original file and calls uploadFile. uploadFile starts an
 * UploadTask, which runs requestUpload off the main thread and then calls onUploadFinished.
 * Lifecycle and permission callbacks are forwarded to the shared TakePhoto instance. The
 * invokeParam held while a permission request is pending links invoke and
 * onRequestPermissionsResult.
 */
package hk.dorvira.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.InvokeParam;
import com.jph.takephoto.model.TContextWrap;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.permission.InvokeListener;
import com.jph.takephoto.permission.PermissionManager;
import com.jph.takephoto.permission.TakePhotoInvocationHandler;

import app.support.DialogUtils;
import app.support.OkHttpRequester;
import app.support.PhotoPickerConfig;
import app.support.ServerConfig;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.req.UploadReqForm;
import hk.braderix.m6.json.forum.resp.Upload_UploadLayout;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.Logger;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public abstract class UploadPhotoBaseActivity extends BaseActivity implements TakePhoto.TakeResultListener, InvokeListener {
    private TakePhoto takePhoto;
    /**
     * Set only when a permission check answers WAIT; stays null if no check ever had to wait.
     */
    private InvokeParam invokeParam;

    protected ObjectMapper mapper;
    protected String action;

    protected PhotoPickerConfig compressSettings;

    /**
     * The action given here is sent as the form's action on every upload from this screen;
     * cropEnabled is kept in compressSettings.
     */
    public UploadPhotoBaseActivity(final String action, final boolean cropEnabled, boolean refreshProfileOnResume) {
        super(refreshProfileOnResume);

        this.action = action;
        this.mapper = new ObjectMapper();
        this.compressSettings = new PhotoPickerConfig();
        this.compressSettings.setCropEnabled(cropEnabled);
    }

    /**
     * Inner class, so it can use the outer activity's getString, requestUpload and
     * onUploadFinished; each instance carries one file and one action.
     */
    protected class UploadTask extends AsyncTask<Void, Void, Boolean> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private OkHttpRequester uploader;
        private File file;
        private String action;
        private Upload_UploadLayout result;

        public UploadTask(Activity activity, File file, final String action) {
            super();
            this.activity = activity;
            this.file = file;
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(activity, getString(R.string.loading), false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(final Void... nothing) {
            return connectAndUpload(nothing);
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            onUploadDone(success);
        }

        /**
         * The parsed reply is kept in the result field because onUploadDone reads it from there;
         * success only records whether requestUpload returned non-null.
         */
        protected Boolean connectAndUpload(final Void... nothing) {
            Logger.printDebug("doInBackground", "start connect url");

            uploader = new OkHttpRequester();
            result = requestUpload(uploader, file, action);
            return (result != null);
        }

        /**
         * The progress dialog is dismissed first, then onUploadFinished is called whether or not
         * the upload worked, with null on failure.
         */
        protected void onUploadDone(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            onUploadFinished(result);
        }
    }

    /**
     * Builds the request form, serialises it to JSON, posts it with the file and parses the reply.
     * Each step that fails logs the exception and returns null instead of throwing, so callers see
     * every failure as a null result.
     */
    private Upload_UploadLayout requestUpload(OkHttpRequester uploader, final File file, final String action) {
        String fullUrl = "https://" + ServerConfig.getHost(getApplicationContext()) + "/hkm6/forum_multipart/UPLOAD";

        String fcmToken = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());
        String devId = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());

        String lang;
        // Traditional Chinese gives zh-TW and anything else gives zh-CN; the same value goes into
        // the form and is also passed separately to postMultipart.
        if (!MyApplication.isTraditionalChinese) {
            lang = "zh-CN";
        } else {
            lang = "zh-TW";
        }

        // Guests upload as user "0" without a password
        String user_id;
        String password;
        // A logged-in user sends the profile id and stored password; otherwise the values below
        // are used.
        if (isLoggedIn()) {
            user_id = userProfile.userProfileItem.id;
            password = userProfile.password;
        } else {
            user_id = "0";
            password = "";
        }

        UploadReqForm form = new UploadReqForm();
        form.lang = lang;
        form.country_code = "TW";
        form.install_id = "0";
        form.user_id = user_id;
        form.os = "android";
        form.version = "JSKC";
        form.app_name = "forum";
        form.subversion = "";
        form.version_code = "" + MyApplication.versionCode;
        form.app_version =  MyApplication.versionName + "";
        form.version_secret = "";
        form.token = fcmToken;
        form.dev_id = devId;
        form.last_connect_date = "";
        form.choose_loc = "TW";
        form.action = action;
        form.password = password;

        // A serialisation error leaves jsonString null, which ends the upload before any network
        // call.
        String jsonString = null;
        try {
            jsonString = mapper.writeValueAsString(form);
        } catch (Exception e) {
            Logger.logException("uploadFile json_form error", e);
        }
        if (jsonString == null) {
            return null;
        }

        String jsonResp = null;
        try {
            jsonResp = uploader.postMultipart(fullUrl, lang, jsonString, file);
        } catch (Exception e) {
            Logger.logException("uploadFile syncForumImage error", e);
        }
        // A null reply after an exception and an empty or whitespace-only reply both end here,
        // before parsing.
        if (StringUtils.isBlank(jsonResp)) {
            return null;
        }

        Upload_UploadLayout fileItem = null;
        try {
            fileItem = mapper.readValue(jsonResp, Upload_UploadLayout.class);
        } catch (Exception e) {
            Logger.logException("uploadFile Upload_UploadLayout error", e);
        }

        if (fileItem == null) {
            return null;
        }

        return fileItem;
    }

    /**
     * A fresh task is created on every call, because an AsyncTask instance can be executed only
     * once.
     */
    public void uploadFile(File selectedImg) {
        new UploadTask(this, selectedImg, this.action).execute();
    }

    /**
     * Logs both path forms and shows an alert; no upload is attempted for this file.
     */
    public void handleFileNotExisted( File imageFile) {
        Logger.logError("showHandleFileNotExisted getPath " + imageFile.getPath());
        Logger.logError("showHandleFileNotExisted getAbsolutePath " + imageFile.getAbsolutePath());

      showAlert(null, getString(R.string.input_file_empty));
    }

    /**
     * Called on the main thread after each upload attempt; result is null whenever building,
     * sending or parsing failed.
     */
    public abstract void onUploadFinished(Upload_UploadLayout result);

    // camera
    public TakePhoto getTakePhoto() {
        // Created lazily and bound through TakePhotoInvocationHandler with this activity as the
        // InvokeListener, so its permission-guarded calls go through invoke() below.
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(
                    new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        // Only a WAIT outcome is kept, so onRequestPermissionsResult can pass it on once the user
        // answers.
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TakePhoto gets the camera or gallery result before the superclass sees it.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate, so the TakePhoto instance exists and has restored its
        // saved state before the base activity's setup.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the stored invokeParam to the library together with the grant outcome so it can
        // act on the call that was waiting.
        PermissionManager.handlePermissionsResult(UploadPhotoBaseActivity.this, type, invokeParam, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets TakePhoto store its pending-capture state so it can be restored in onCreate.
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void takeCancel() {
        // A cancelled pick only logs; no upload or alert follows.
        Logger.logDebug("takephoto takeCancel");
    }

    @Override
    public void takeFail(TResult result, String msg) {
        // A failed pick also only logs, with the message and result.
        Logger.logDebug("takephoto takeFail " + msg + ", " + result);
    }

    @Override
    public void takeSuccess(TResult result) {
        Logger.logDebug("takeSuccess " + result);

        if (result.getImage() != null) {
            Logger.logDebug("takeSuccess " + result.getImage().getCompressPath());
            Logger.logDebug("takeSuccess " + result.getImage().getOriginalPath());

            String imgPath = null;

            // The compressed copy is used only when compression is enabled; if that path is blank,
            // the original is used instead. For example, with compression enabled but an empty
            // compress path, the original file is uploaded.
            if (compressSettings.getCompressEnabled()) {
                imgPath = result.getImage().getCompressPath();
            }

            if (StringUtils.isBlank(imgPath)) {
                imgPath = result.getImage().getOriginalPath();
            }

            File imageFile = new File(imgPath);
            // A file that is missing on disk goes to handleFileNotExisted instead of starting a
            // network upload.
            if (imageFile.exists()) {
                uploadFile(imageFile);
            } else {
                handleFileNotExisted(imageFile);
            }
        }
    }
}
