/*
 * Sends an unregister request for the current user, with the password the user types. submit
 * rejects a blank password and starts UnregisterTask. The task shows a progress dialog, calls
 * sendUnregisterRequest on a worker thread to post the form to the LOGIN endpoint, then reads the
 * parsed reply on the UI thread. A status_code of "0" returns RESULT_OK and closes the screen; any
 * other code shows the server's status_msg, and a failed request shows a connectivity error.
 */
package hk.dorvira.forum;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.req.UserReqForm;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.json.forum.resp.User_UnregisterLayout;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.widget.PasswordEditText;
import app.support.DialogUtils;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

import org.apache.commons.lang3.StringUtils;

public class UnregisterActivity extends BaseActivity {

    private ObjectMapper mapper = JsonUtils.getMapper();

    private Button submitButton;
    private Button cancelButton;

    private PasswordEditText passwordEditText;

    private TextView errorText;

    private Toolbar toolbar;

    private String serverHost;

    private InputMethodManager inputMethodManager;

    public UnregisterActivity() {
        super(true);
    }

    /**
     * Cancel clears the password and hides the error without leaving the screen.
     */
    private void resetForm() {
        hideKeyboard();

        passwordEditText.setText("");
        errorText.setText(" ");
        errorText.setVisibility(View.INVISIBLE);
    }

    /**
     * The keyboard is hidden only while the password field has focus.
     */
    private void hideKeyboard() {
        if (passwordEditText.isFocused()) {
            inputMethodManager.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        }
    }

    /**
     * A whitespace-only password counts as blank and stops here. A non-blank password is later
     * sent exactly as typed, including any surrounding spaces.
     */
    private void submit() {

        hideKeyboard();
        if (StringUtils.isBlank(passwordEditText.getText().toString())) {
            errorText.setText(getString(R.string.unregister_alert_password));
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        new UnregisterTask().execute();

    }

    /**
     * Logs and returns null at whichever stage fails (serializing, posting, blank reply or
     * parsing), so UnregisterTask treats all of them as one connectivity failure.
     */
    private User_UnregisterLayout sendUnregisterRequest(OkHttpRequester connection) {


        String url = "https://" + ServerConfig.getHost(this.getApplicationContext()) + "/hkm6/forum/LOGIN";
        String fcmToken = DBStoreUtils.INSTANCE.getFcmToken(this.getApplicationContext());
        String devId = DBStoreUtils.INSTANCE.getDevId(this.getApplicationContext());
        String lang;
        if (!MyApplication.isTraditionalChinese) {
            lang = "zh-CN";
        } else {
            lang = "zh-TW";
        }
        // With no login, the request carries user id "0".
        String userId = isLoggedIn() ? userProfile.userProfileItem.id : "0";


        UserReqForm form = new UserReqForm();
        form.lang = lang;
        form.country_code = "TW";
        form.install_id = "0";
        form.os = "android";
        form.version = "JSKC";
        form.app_name = "forum";
        form.subversion = "";
        form.version_code = MyApplication.versionCode+"";
        form.app_version = MyApplication.versionName+"";
        form.version_secret = "";
        form.token = fcmToken;
        form.dev_id = devId;
        form.last_connect_date = "";
        form.choose_loc = "TW";
        form.action = "jskc_unregister";
        form.user_id = userId;
        // The password is read straight from the field when the form is built.
        form.password = passwordEditText.getText().toString();


        String json_form = null;
        try {
            json_form = mapper.writeValueAsString(form);
        } catch (Exception e) {
            Logger.logException("retrieve json_form error", e);
        }
        if (json_form == null) {
            return null;
        }

        String responseData = null;
        try {
            responseData = connection.postForm(url, lang, json_form);
        } catch (Exception e) {
            Logger.logException("retrieve syncForumPost error", e);
        }

        // isBlank covers a null reply left by a failed postForm as well as an empty reply.
        if (StringUtils.isBlank(responseData)) {
            return null;
        }

        User_UnregisterLayout layout = null;
        try {
            layout = mapper.readValue(responseData, User_UnregisterLayout.class);
        } catch (Exception e) {
            Logger.logException("retrieve User_UnregisterLayout error", e);
        }

        if (layout == null) {
            return null;
        }

        return layout;
    }
    
    /**
     * Called once, at the end of onCreate. It reloads the user profile, then clears the password
     * and hides the error line.
     */
    private void resetView(){

        this.reloadUserProfile();
        UserProfileItem item = userProfile.userProfileItem;

        passwordEditText.setText("");
        errorText.setText(" ");
        errorText.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unregister);

        initAdView();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        serverHost = ServerConfig.getHost(this.getApplicationContext());

        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(this.getResources().getDrawable(R.drawable.btn_backarrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UnregisterActivity.this.onBackPressed();
            }
        });

        passwordEditText = (PasswordEditText) findViewById(R.id.passwordEditText);

        errorText = (TextView) findViewById(R.id.errorText);

        submitButton = (Button) findViewById(R.id.submit_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UnregisterActivity.this.submit();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UnregisterActivity.this.resetForm();

            }
        });

        resetView();

    }

    /**
     * layout is written in the background by connect and read on the UI thread by handleResult.
     */
    private class UnregisterTask extends AsyncTask<Void, Integer, Boolean>{

        private ProgressDialog progressDialog;

        private OkHttpRequester connection;
        private User_UnregisterLayout layout;

        @Override
        protected void onPreExecute() {

            // The dialog is kept so handleResult can dismiss it on every path.
            progressDialog = DialogUtils.showProgressDialog(UnregisterActivity.this, getString(R.string.progress_message_loading), false);
            errorText.setText(" ");
            errorText.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return connect(voids);
        }

        /**
         * Returns true only when a reply was parsed; whether the server accepted the request is
         * judged in handleResult from layout.status_code.
         */
        protected Boolean connect(Void... params) {
            Logger.printDebug("doInBackground", "start connect url");
            this.connection = new OkHttpRequester();
            layout = sendUnregisterRequest(this.connection);
            if (layout != null) {
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);

        }

        /**
         * The progress dialog is dismissed first. A null layout means no usable reply. A
         * status_code of "0" means success. Any other code, including a null one because
         * "0".equals is used, shows the server's message.
         */
        protected void handleResult(Boolean isSuccess) {

            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            if (layout != null) {
                if ("0".equals(layout.status_code)) {
                    errorText.setText(" ");
                    errorText.setVisibility(View.INVISIBLE);

                    Intent intent = new Intent();
                    // RESULT_OK is set before onBackPressed so the caller receives it when this
                    // screen closes.
                    UnregisterActivity.this.setResult(Activity.RESULT_OK, intent);
                    UnregisterActivity.this.onBackPressed();
                } else {
                    errorText.setText(layout.status_msg);
                    errorText.setVisibility(View.VISIBLE);
                }
            } else {
                errorText.setText(getString(R.string.error_internet_connectivity));
                errorText.setVisibility(View.VISIBLE);
            }

            super.onPostExecute(isSuccess);

        }
    }

}
