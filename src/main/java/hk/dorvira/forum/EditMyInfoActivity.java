/*
 * Edits one field of the user's profile (nickname, LINE, WeChat, WhatsApp or email) or the
 * password, chosen by the intent extra "action" and held in editType as 1 to 6. populateFields
 * shows the matching input, pre-filled from the stored profile. The confirm button calls submit,
 * which checks the two passwords for type 6 and starts UpdateTask. onPreExecute reads the inputs
 * on the UI thread, doInBackground calls requestUpdate to post a JSON UserReqForm and parse the
 * User_EditLayout reply, and onPostExecute stores the returned profile and closes the screen on
 * status "0", otherwise it shows the error in errorText.
 */
package hk.dorvira.forum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.support.DialogUtils;
import app.support.OkHttpRequester;
import app.support.ServerConfig;
import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.req.UserReqForm;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.json.forum.resp.User_EditLayout;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.widget.PasswordEditText;

import org.apache.commons.lang3.StringUtils;

public class EditMyInfoActivity extends BaseActivity {

    /**
     * 1 nickname, 2 LINE, 3 WeChat, 4 WhatsApp, 5 email, 6 password. It is set once in onCreate
     * and read by populateFields, submit, requestUpdate and UpdateTask, and stays 0 when the
     * action extra matches none of these.
     */
    private int editType;
    private String serverHost;

    /**
     * Used only by hideKeyboard; fetched in onCreate.
     */
    private InputMethodManager inputMethodManager;

    private Toolbar toolbar;
    private TextView titleView;
    private LinearLayout singleFieldLayout;
    private LinearLayout newPasswordLayout;
    private LinearLayout confirmPasswordLayout;
    private TextView hintLabel;
    private EditText inputEdit;
    private PasswordEditText newPasswordEdit;
    private PasswordEditText confirmPasswordEdit;
    private TextView errorText;
    private Button confirmButton;
    private Button cancelButton;

    private ObjectMapper objectMapper = JsonUtils.getMapper();

    public EditMyInfoActivity() {
        super(true);
    }

    /**
     * The cancel button clears every input instead of closing the screen. The error text becomes a
     * single space and INVISIBLE, as elsewhere in this class, so it keeps its place in the layout.
     */
    private void resetForm() {
        hideKeyboard();
        this.inputEdit.setText("");
        this.newPasswordEdit.setText("");
        this.confirmPasswordEdit.setText("");
        this.errorText.setText(" ");
        this.errorText.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds, sends and parses one update request on the caller's thread and returns null on any
     * failure: a form that Jackson cannot serialize, an exception or blank reply from postForm, or
     * a reply that does not parse. A non-null result can still carry an error status, which
     * UpdateTask checks through status_code.
     */
    private User_EditLayout requestUpdate(OkHttpRequester forumClient, String formInputValue, String formConfirmValue) {
        String finalUrl = "https://" + ServerConfig.getHost(getApplicationContext()) + "/hkm6/forum/USER";

        String token = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());
        String devId = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());

        String lang;
        // zh-CN when isTraditionalChinese is false, zh-TW when true. The same value goes into the form
        // and to postForm.
        if (!MyApplication.isTraditionalChinese) {
            lang = "zh-CN";
        } else {
            lang = "zh-TW";
        }

        // Without a login the request goes out as user "0" with an empty password.
        String userId = "0";
        String loginPassword = "";
        if(isLoggedIn()) {
            userId = userProfile.userProfileItem.id;
            loginPassword = userProfile.password;
        }

        // Generate formData
        UserReqForm form = new UserReqForm();
        // These fields are set the same way for every action; only lang, the token, the device id
        // and the version numbers vary.
        form.lang = lang;
        form.country_code = "TW";
        form.install_id = "0";
        form.os = "android";
        form.version = "JSKC";
        form.app_name = "forum";
        form.subversion = "";
        form.version_code = "" + MyApplication.versionCode;
        form.app_version = "" + MyApplication.versionName;
        form.version_secret = "";
        form.token = token;
        form.dev_id = devId;
        form.last_connect_date = "";
        form.choose_loc = "TW";

        // Types 1 to 5 send the stored login password with the new value. Type 6 instead sends the
        // new password in the password field, plus its confirmation. Any other editType leaves
        // action unset.
        switch (editType) {
            case 1:
                form.action = "edit_nickname";
                form.user_id = userId;
                form.nick_name = formInputValue;
                form.password = loginPassword;
                break;
            case 2:
                form.action = "edit_line";
                form.user_id = userId;
                form.line = formInputValue;
                form.password = loginPassword;
                break;
            case 3:
                form.action = "edit_wechat";
                form.user_id = userId;
                form.wechat = formInputValue;
                form.password = loginPassword;
                break;
            case 4:
                form.action = "edit_whatsapp";
                form.user_id = userId;
                form.whatsapp = formInputValue;
                form.password = loginPassword;
                break;
            case 5:
                form.action = "jskc_edit_email";
                form.user_id = userId;
                form.email = formInputValue;
                form.password = loginPassword;
                break;
            case 6:
                form.action = "jskc_reset_password";
                form.user_id = userId;
                form.password = formInputValue;
                form.confirm_password = formConfirmValue;
                break;
            default:
                break;
        }

        String json_form = null;
        try {
            // If serialization throws, the error is logged and the method returns null before any
            // network call.
            json_form = objectMapper.writeValueAsString(form);
        } catch (Exception e) {
            Logger.logException("retrieve json_form error", e);
        }
        if(json_form == null) {
            return null;
        }

        String json = null;
        try {
            json = forumClient.postForm(finalUrl, lang, json_form);
        } catch(Exception e) {
            Logger.logException("retrieve syncForumPost error", e);
        }
        // A blank reply is treated the same as a network failure.
        if(StringUtils.isBlank(json)) {
            return null;
        }

        User_EditLayout layout = null;
        try {
            layout = objectMapper.readValue(json, User_EditLayout.class);
        } catch(Exception e) {
            Logger.logException("retrieve User_EditLayout error", e);
        }

        if(layout == null) {
            return null;
        }

        return layout;
    }

    /**
     * Only the focused field's window token is used; when none of the three fields has focus, the
     * keyboard is left as it is.
     */
    private void hideKeyboard() {
        if(this.inputEdit.isFocused()) {
            this.inputMethodManager.hideSoftInputFromWindow(this.inputEdit.getWindowToken(), 0);
        } else if(this.newPasswordEdit.isFocused()) {
            this.inputMethodManager.hideSoftInputFromWindow(this.newPasswordEdit.getWindowToken(), 0);
        } else if(this.confirmPasswordEdit.isFocused()) {
            this.inputMethodManager.hideSoftInputFromWindow(this.confirmPasswordEdit.getWindowToken(), 0);
        }
    }

    private void submit() {
        hideKeyboard();
        // Only the password form is checked locally, and only when both fields are filled. For
        // example, "abc" against "abd" shows password_not_match, toggles both fields' visibility
        // so the user can compare them, and sends nothing. If either field is blank, the request
        // is sent and the reply decides.
        if(editType == 6) {
            // Compare the password
            String newPassword = this.newPasswordEdit.getText().toString();
            String confirmPassword = this.confirmPasswordEdit.getText().toString();
            if(StringUtils.isNotBlank(newPassword)
                    && StringUtils.isNotBlank(confirmPassword)
                    && !newPassword.equals(confirmPassword)) {

                this.errorText.setText(getString(R.string.password_not_match));
                this.errorText.setVisibility(View.VISIBLE);
                this.newPasswordEdit.togglePasswordVisibility();
                this.confirmPasswordEdit.togglePasswordVisibility();
                return;
            }
        }
        new UpdateTask().execute();
    }

    private void populateFields() {
        // Reloads the inherited userProfile first, so the pre-filled value is the one last saved.
        reloadUserProfile();
        UserProfileItem item = this.userProfile.userProfileItem;

        // Every layout is hidden first and the switch shows only those for editType, so an
        // unmatched type leaves the page with no inputs.
        singleFieldLayout.setVisibility(View.GONE);
        newPasswordLayout.setVisibility(View.GONE);
        confirmPasswordLayout.setVisibility(View.GONE);
        errorText.setText(" ");
        errorText.setVisibility(View.INVISIBLE);
        switch (editType) {
            case 1:
                singleFieldLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.nickname);
                hintLabel.setText(R.string.nickname_tip);
                inputEdit.setHint(R.string.nickname_hint);
                inputEdit.setText(item.nick_name);
                break;
            case 2:
                singleFieldLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.line_uid);
                hintLabel.setText(R.string.line_uid_tip);
                inputEdit.setHint(R.string.line_uid_hint);
                inputEdit.setText(item.line);
                break;
            case 3:
                singleFieldLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.wechat);
                hintLabel.setText(R.string.wechat_tip);
                inputEdit.setHint(R.string.wechat_hint);
                inputEdit.setText(item.wechat);
                break;
            case 4:
                singleFieldLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.whatsapp);
                hintLabel.setText(R.string.whatsapp_tip);
                inputEdit.setHint(R.string.whatsapp_hint);
                inputEdit.setText(item.whatsapp);
                break;
            case 5:
                singleFieldLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.email);
                hintLabel.setText(R.string.email_tip);
                inputEdit.setHint(R.string.email_hint);
                inputEdit.setText(item.email);
                break;
            case 6:
                newPasswordLayout.setVisibility(View.VISIBLE);
                confirmPasswordLayout.setVisibility(View.VISIBLE);
                titleView.setText(R.string.password);
                // The password fields start empty instead of showing the stored password.
                newPasswordEdit.setText("");
                confirmPasswordEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * One request per submit: each tap of confirm creates and executes a new instance.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        private OkHttpRequester forumClient;

        private ProgressDialog progressDialog;

        /**
         * Copied from the views in onPreExecute so the background thread never reads widgets;
         * formConfirmValue stays null except for type 6.
         */
        private String formInputValue;
        private String formConfirmValue;

        private User_EditLayout layout;

        /**
         * Runs off the main thread. Success here only means a reply was parsed, and onPostExecute
         * reads the layout field rather than this result.
         */
        protected Boolean doInBackground(Void... dummy) {
            Logger.printDebug("doInBackground", "start connect url");
            forumClient = new OkHttpRequester();
            this.layout = requestUpdate(this.forumClient, formInputValue, formConfirmValue);
            return (layout != null);
        }

        protected void onPostExecute(Boolean result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if(layout != null) {
                // Any status other than "0" shows the server's status_msg and keeps the screen
                // open for another try.
                if ("0".equals(layout.status_code)) {
                    // Update succeeded
                    errorText.setText(" ");
                    errorText.setVisibility(View.INVISIBLE);

                    // The profile is reloaded before the server's user_profile replaces its item,
                    // so the rest of the stored profile is the latest saved copy.
                    reloadUserProfile();
                    userProfile.userProfileItem = layout.user_profile;

                    // For type 6 the whole profile, password included, is saved, because
                    // requestUpdate sends userProfile.password with later edits; the other types
                    // save only the item.
                    if(editType == 6) {
                        // For password, we have to store the new password
                        userProfile.password = newPasswordEdit.getText().toString();
                        DBStoreUtils.INSTANCE.saveMyUserProfile(getApplicationContext(), userProfile);
                    } else {
                        DBStoreUtils.INSTANCE.saveUserProfileItem(getApplicationContext(), userProfile.userProfileItem);
                    }

                    // Leaves the screen once the change is stored.
                    onBackPressed();
                } else {
                    errorText.setText(layout.status_msg);
                    errorText.setVisibility(View.VISIBLE);
                }
            } else {
                // A null layout means requestUpdate failed before it got a usable reply, and that
                // is shown as a connection error.
                errorText.setText(getString(R.string.error_connection));
                errorText.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(result);
        }

        /**
         * Runs on the UI thread before doInBackground, so it shows the progress dialog, clears the
         * old error and captures the input text there.
         */
        @Override
        protected void onPreExecute() {

            progressDialog = DialogUtils.showProgressDialog(EditMyInfoActivity.this, getString(R.string.loading),  false);

            errorText.setText(" ");
            errorText.setVisibility(View.INVISIBLE);

            switch (editType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    this.formInputValue = inputEdit.getText().toString();
                    break;
                case 6:
                    this.formInputValue = newPasswordEdit.getText().toString();
                    this.formConfirmValue = confirmPasswordEdit.getText().toString();
                    break;
                default:
                    break;
            }

            super.onPreExecute();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_my_info);

        // Init the ad view
        initAdView();

        this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Each known action string maps to one editType; a missing or unknown extra leaves it at
        // 0.
        Intent intent = getIntent();
        String action = intent.getStringExtra("action");
        if("nickname".equals(action)) {
            editType = 1;
        } else if("line".equals(action)) {
            editType = 2;
        } else if("wechat".equals(action)) {
            editType = 3;
        } else if("whatsapp".equals(action)) {
            editType = 4;
        } else if("email".equals(action)) {
            editType = 5;
        } else if("password".equals(action)) {
            editType = 6;
        }

        this.serverHost = ServerConfig.getHost(getApplicationContext());

        // Setup toolbar
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Assign the views
        this.titleView = (TextView) findViewById(R.id.page_title);
        this.singleFieldLayout = (LinearLayout) findViewById(R.id.single_field_layout);
        this.newPasswordLayout = (LinearLayout) findViewById(R.id.new_password_layout);
        this.confirmPasswordLayout = (LinearLayout) findViewById(R.id.confirm_password_layout);
        this.hintLabel = (TextView) findViewById(R.id.hint_label);
        this.inputEdit = (EditText) findViewById(R.id.input_edit);
        this.newPasswordEdit = (PasswordEditText) findViewById(R.id.new_password_edit);
        this.confirmPasswordEdit = (PasswordEditText) findViewById(R.id.confirm_password_edit);
        this.errorText = (TextView) findViewById(R.id.error_text);
        this.confirmButton = (Button) findViewById(R.id.confirm_button);
        this.cancelButton = (Button) findViewById(R.id.cancel_button);

        this.confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetForm();
            }
        });

        // Runs after every view is bound, because it writes to the title, hint, inputs and error
        // text.
        populateFields();
    }

}
