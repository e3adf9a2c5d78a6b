/*
 * Lets a user report one forum post: the post arrives as JSON in the "post" intent extra, the user
 * types a reason, and submitting sends a report form to the server's TOPIC endpoint. submitReport
 * rejects blank text and starts ReportTask. The task's onPreExecute reads the post id and text on
 * the UI thread, doInBackground calls sendReportRequest off the main thread, and handleResult
 * reads the parsed reply back on the UI thread. errorText is the screen's only feedback line, kept
 * INVISIBLE and holding a space when there is nothing to show.
 */
package hk.dorvira.forum;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;

import dialog.GuidelinesDialog;
import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.req.TopicReqForm;
import hk.braderix.m6.json.forum.resp.PostItem;
import hk.braderix.m6.json.forum.resp.Topic_ReportLayout;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;
import app.support.DialogUtils;
import app.support.OkHttpRequester;
import app.support.ServerConfig;

import org.apache.commons.lang3.StringUtils;

public class ReportActivity extends BaseActivity {

    /**
     * One Jackson mapper serves three jobs: reading the incoming post, writing the request form
     * and reading the reply.
     */
    private ObjectMapper mapper = JsonUtils.getMapper();

    private Button submitButton;
    private Button cancelButton;

    private EditText contentInput;

    private TextView errorText;
    private TextView guidelinesText;

    private Toolbar toolbar;

    /**
     * Set in onCreate; it stays null when the extra is missing or cannot be parsed, and ReportTask
     * then sends a null post id.
     */
    private PostItem post;
    private String serverHost;

    /**
     * Cancel clears the typed reason and hides the error but leaves the screen open.
     */
    private void resetForm() {
        hideKeyboard();

        contentInput.setText("");
        errorText.setText(" ");
        errorText.setVisibility(View.INVISIBLE);
    }

    private InputMethodManager inputMethodManager;

    /**
     * The keyboard is hidden only while the reason field has focus, using that field's window
     * token.
     */
    private void hideKeyboard() {
        if (contentInput.isFocused()) {
            inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
        }
    }
    
    // intent extra: post (PostItem JSON)

    public ReportActivity() {

        super(true);
    }

    /**
     * Runs on ReportTask's worker thread, so it takes the post id and text as arguments instead of
     * reading views. Each stage (serializing, posting, blank reply, parsing) logs its exception
     * and returns null, so the caller sees one null for every kind of failure.
     */
    private Topic_ReportLayout sendReportRequest(OkHttpRequester connection, String postId, String content) {

        String url = "https://" + ServerConfig.getHost(this.getApplicationContext()) + "/hkm6/forum/TOPIC";
        String fcmToken = DBStoreUtils.INSTANCE.getFcmToken(this.getApplicationContext());
        String devId = DBStoreUtils.INSTANCE.getDevId(this.getApplicationContext());
        String lang;
        // zh-TW when the app is set to traditional Chinese, otherwise zh-CN; the same value also
        // goes to postForm.
        if (!MyApplication.isTraditionalChinese) {
            lang = "zh-CN";
        } else {
            lang = "zh-TW";
        }
        // An anonymous report carries reporter id "0".
        String reporterId = isLoggedIn() ? userProfile.userProfileItem.id : "0";

        TopicReqForm form = new TopicReqForm();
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
        form.action = "jskc_topic_report";
        form.reporter_id = reporterId;
        form.report_content = content;
        form.post_id = postId;

        String json_form = null;
        try {
            json_form = mapper.writeValueAsString(form);
        } catch (Exception e) {
            Logger.logException("reportPost json_form error", e);
        }
        if (json_form == null) {
            return null;
        }

        String responseData = null;
        try {
            // If postForm throws, responseData stays null and the blank check below returns null.
            responseData = connection.postForm(url, lang, json_form);
        } catch (Exception e) {
            Logger.logException("reportPost syncForumPost error", e);
        }

        // isBlank is true for null, empty and whitespace-only replies, so all three count as a
        // failed request.
        if (StringUtils.isBlank(responseData)) {
            return null;
        }

        Topic_ReportLayout layout = null;
        try {
            layout = mapper.readValue(responseData, Topic_ReportLayout.class);
        } catch (Exception e) {
            Logger.logException("reportPost Topic_ReportLayout error", e);
        }

        if (layout == null) {
            return null;
        }

        return layout;
    }

    /**
     * A whitespace-only reason such as "   " counts as blank: the message is shown and no task
     * starts.
     */
    private void submitReport() {

        hideKeyboard();
        errorText.setText("");
        errorText.setVisibility(View.INVISIBLE);

        if (StringUtils.isBlank(contentInput.getText().toString())) {
            errorText.setText(getString(R.string.report_dialog_content_blank));
            errorText.setVisibility(View.VISIBLE);
            return;
        }

        new ReportTask().execute();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report);

        initAdView();

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // A missing or malformed extra is logged, not thrown, and leaves post null.
        String postStr = getIntent().getStringExtra("post");
        try {
            post = mapper.readValue(postStr, PostItem.class);
        } catch (Exception e) {
            Logger.logException("ReportActivity read post item error", e);
        }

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
                ReportActivity.this.onBackPressed();
            }
        });

        contentInput = (EditText) findViewById(R.id.content);

        errorText = (TextView) findViewById(R.id.errorText);
        guidelinesText = (TextView) findViewById(R.id.guidelines);

        submitButton = (Button) findViewById(R.id.submit_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);

        // The error line starts hidden with a placeholder space, the same state resetForm and
        // onPreExecute restore.
        errorText.setText(" ");
        errorText.setVisibility(View.INVISIBLE);

        guidelinesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new GuidelinesDialog(ReportActivity.this, false).showDialog();

            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ReportActivity.this.submitReport();

            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ReportActivity.this.resetForm();

            }
        });

    }

    /**
     * The fields are filled in order: postId and content in onPreExecute, connection and layout in
     * the background, and layout read in handleResult.
     */
    private class ReportTask extends AsyncTask<Void, Integer, Boolean>{

        private ProgressDialog progressDialog;

        private OkHttpRequester connection;
        private String postId;
        private String content;
        private Topic_ReportLayout layout;

        @Override
        protected void onPreExecute() {

            // The progress dialog is kept in a field so handleResult can dismiss it whatever the
            // outcome.
            progressDialog = DialogUtils.showProgressDialog(ReportActivity.this, getString(R.string.progress_message_loading), false);
            errorText.setText(" ");
            errorText.setVisibility(View.INVISIBLE);
            // With no parsed post, postId stays null and the request is still sent.
            if (post != null) {
                this.postId = post.post_id;
            }
            // The text is copied here on the UI thread because sendReportRequest runs on the
            // worker thread and reads no views.
            this.content = contentInput.getText().toString();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return connect(voids);
        }

        /**
         * Returns true exactly when a reply was parsed. Success or failure at the server is judged
         * later in handleResult from the stored layout, not from this flag.
         */
        protected Boolean connect(Void... params) {
            Logger.printDebug("doInBackground", "start connect url");
            this.connection = new OkHttpRequester();
            layout = sendReportRequest(this.connection, this.postId, this.content);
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
         * There are three outcomes. With no layout, the connectivity message covers every local or
         * network failure. A status_code of "0" opens a success dialog. Any other code shows the
         * server's status_msg. Because "0".equals(...) is used, a null status_code falls to the
         * server-message branch.
         */
        protected void handleResult(Boolean isSuccess) {

            // The progress dialog is dismissed first so that the result dialog or error text is
            // not hidden behind it.
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            if (layout != null) {
                if ("0".equals(layout.status_code)) {
                    errorText.setText(" ");
                    errorText.setVisibility(View.INVISIBLE);

                    DialogInterface.OnClickListener onYesListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ReportActivity.this.onBackPressed();
                        }
                    };
                    String dialogMsg = getString(R.string.report_dialog_report_success);
                    // Only the positive listener is given. Acknowledging the success message
                    // leaves the screen through onBackPressed.
                    DialogUtils.showConfirmDialog(ReportActivity.this, null, dialogMsg, null, null, onYesListener, null, null);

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
