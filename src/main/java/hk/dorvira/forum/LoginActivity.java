/*
 * Drives a forum sign-in screen that can log in or register an account against a server endpoint,
 * then stores the returned profile locally. onCreate binds the views and shows only the intro
 * layout. Once storage permission is held, it calls initView, which swaps to the login form, wires
 * every button and may start an automatic login from intent extras. attemptLogin and
 * attemptRegister validate a form on the UI thread and start LoginTask or RegisterTask. Each task
 * copies the field values in onPreExecute, calls requestLogin or requestRegister on a background
 * thread, and in onPostExecute either shows an error or saves the profile and leaves the screen.
 */
package hk.dorvira.forum;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.ObjectMapper;

import app.support.DialogUtils;
import app.support.OkHttpRequester;
import app.support.ServerConfig;
import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.json.forum.MyUserProfileItem;
import hk.braderix.m6.json.forum.req.UserReqForm;
import hk.braderix.m6.json.forum.resp.User_LoginLayout;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.JsonUtils;
import hk.braderix.m6.utils.Logger;
import hk.braderix.m6.utils.PermissionHelper;
import hk.braderix.m6.widget.PasswordEditText;
import dialog.GuidelinesDialog;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends BaseActivity {

    /**
     * View references stay null until onCreate binds them; every listener and task below assumes
     * that binding has already happened.
     */
    private EditText nickNameEdit;

    private EditText registerEmailEdit;
    private PasswordEditText registerPasswordEdit;
    private PasswordEditText confirmPasswordEdit;
    private TextView registerErrorText;
    private TextView registerLinkText;
    private Button switchToRegisterButton;
    private Button clearRegisterButton;
    private Button backFromRegisterButton;

    private LinearLayout introLayout;
    private RadioGroup loginTypeGroup;

    /**
     * Filled from the "nick_name" and "password" intent extras in onCreate, and read only by
     * initView's automatic login; either may be null.
     */
    private String savedNickName;
    private String savedPassword;
    /**
     * Set in onCreate before initView attaches any listener, since every keyboard-hiding handler
     * and both attempt methods use it.
     */
    private InputMethodManager inputMethodManager;


    public LoginActivity() {
        super(false);
    }

    /**
     * One mapper serialises every request form and parses every reply in both request methods,
     * which are called from the background threads of the two tasks.
     */
    private ObjectMapper objectMapper = JsonUtils.getMapper();

    private Toolbar toolbar;

    private RadioButton loginRadio;
    private RadioButton registerRadio;
    private LinearLayout loginFormLayout;
    private LinearLayout registerFormLayout;

    private EditText loginEmailEdit;
    private PasswordEditText loginPasswordEdit;
    private TextView loginErrorText;
    private TextView forgotPasswordLinkText;
    private Button loginButton;
    private Button clearLoginButton;
    private Button backFromLoginButton;


    /**
     * Builds the login form, serialises it with objectMapper, posts it and parses the reply; it
     * blocks on the network, so it is called only from LoginTask.doInBackground. Every failure
     * collapses to null: a serialisation exception, a request exception or blank body, or a parse
     * exception. Server-side rejections are not filtered here; they come back as a non-null layout
     * whose status_code onPostExecute inspects.
     */
    private User_LoginLayout requestLogin(OkHttpRequester requestClient, String email, String password) {
        final String url = "https://" + ServerConfig.getHost(getApplicationContext()) + "/hkm6/forum/LOGIN";

        final String fcm_token = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());
        final String dev_id = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());

        // Example: with isTraditionalChinese true the form carries "zh-TW" and the same value is
        // passed to postForm; otherwise both get "zh-CN".
        final String lang = MyApplication.isTraditionalChinese ? "zh-TW" : "zh-CN";

        String json_form = null;

        UserReqForm userReqForm = new UserReqForm();

        userReqForm.lang = lang;
        userReqForm.country_code = "TW";
        userReqForm.install_id = "0";
        userReqForm.os = "android";
        userReqForm.version = "JSKC";
        userReqForm.app_name = "forum";
        userReqForm.subversion = "";
        userReqForm.version_code = MyApplication.versionCode + "";
        userReqForm.app_version = MyApplication.versionName + "";
        userReqForm.version_secret = "";
        userReqForm.token = fcm_token;
        userReqForm.dev_id = dev_id;
        userReqForm.last_connect_date = "";
        userReqForm.choose_loc = "TW";

        // The action value is what distinguishes this request from requestRegister, which posts to
        // the same URL.
        userReqForm.action = "jskc_login";

        userReqForm.email = email;
        userReqForm.password = password;

        try {
            json_form = this.objectMapper.writeValueAsString(userReqForm);
        } catch (Exception e) {
            Logger.logException("retrieve json_form error", e);
        }

        // A null form means the serialisation exception above was caught, so nothing is sent.
        if (json_form == null) {
            return null;
        }

        // Starts empty so that a caught request exception falls into the blank check below and
        // yields null.
        String response = "";

        try {
            response = requestClient.postForm(url, lang, json_form);
        } catch (final Exception e) {
            Logger.logException("retrieve syncForumPost error", e);
        }

        // isBlank also treats null and whitespace-only replies as failure, so LoginTask reports a
        // connection error for them.
        if (StringUtils.isBlank(response)) {
            return null;
        }

        User_LoginLayout layout = null;
        try {
            layout = this.objectMapper.readValue(response, User_LoginLayout.class);
        } catch (final Exception e) {
            Logger.logException("retrieve User_LoginLayout error", e);
        }

        if (layout == null) {
            return null;
        }

        return layout;
    }

    /**
     * Runs on the UI thread from the login button and from initView's automatic login. It hides
     * the keyboard, resets the error line, and starts LoginTask only when both fields contain
     * non-whitespace text; a value such as "   " counts as empty and stops here without any
     * request.
     */
    private void attemptLogin () {
        if(loginEmailEdit.isFocused()) {
            inputMethodManager.hideSoftInputFromWindow(loginEmailEdit.getWindowToken(), 0);
        } else if(loginPasswordEdit.isFocused()) {
            inputMethodManager.hideSoftInputFromWindow(loginPasswordEdit.getWindowToken(), 0);
        }

        // The error line is reset before validation so a message from an earlier attempt never
        // lingers next to a new result.
        loginErrorText.setText(" ");
        loginErrorText.setVisibility(View.INVISIBLE);

        String verify_email = loginEmailEdit.getText().toString();
        String verify_password = loginPasswordEdit.getText().toString();

        if(StringUtils.isBlank(verify_email) || StringUtils.isBlank(verify_password)) {
            loginErrorText.setText(com.jskc.forum.R.string.error_empty);
            loginErrorText.setVisibility(View.VISIBLE);
            return;
        }

        // LoginTask reads the fields again itself in onPreExecute, so the strings checked here are
        // not passed along.
        new LoginTask().execute();

    }

    /**
     * Same flow and failure rules as requestLogin, and likewise called only off the UI thread, but
     * with the register action and the nickname and confirmation password added to the form. Both
     * passwords are sent even though attemptRegister has already checked that they match.
     */
    private User_LoginLayout requestRegister(OkHttpRequester requestClient, String nick_name, String email, String password, String confirmPassword) {
        final String url = "https://" + ServerConfig.getHost(getApplicationContext()) + "/hkm6/forum/LOGIN";

        final String fcm_token = DBStoreUtils.INSTANCE.getFcmToken(getApplicationContext());
        final String dev_id = DBStoreUtils.INSTANCE.getDevId(getApplicationContext());

        final String lang = MyApplication.isTraditionalChinese ? "zh-TW" : "zh-CN";

        String json_form = null;

        UserReqForm userReqForm = new UserReqForm();

        userReqForm.lang = lang;
        userReqForm.country_code = "TW";
        userReqForm.install_id = "0";
        userReqForm.os = "android";
        userReqForm.version = "JSKC";
        userReqForm.app_name = "forum";
        userReqForm.subversion = "";
        userReqForm.version_code = MyApplication.versionCode + "";
        userReqForm.app_version = MyApplication.versionName + "";
        userReqForm.version_secret = "";
        userReqForm.token = fcm_token;
        userReqForm.dev_id = dev_id;
        userReqForm.last_connect_date = "";
        userReqForm.choose_loc = "TW";

        // Only this action value and the extra fields below differ from the login request; the URL
        // is identical.
        userReqForm.action = "jskc_register";

        userReqForm.nick_name = nick_name;
        userReqForm.email = email;
        userReqForm.password = password;
        userReqForm.confirm_password = confirmPassword;

        try {
            json_form = this.objectMapper.writeValueAsString(userReqForm);
        } catch (Exception e) {
            Logger.logException("retrieve json_form error", e);
        }

        if (json_form == null) {
            return null;
        }

        String response = "";

        try {
            response = requestClient.postForm(url, lang, json_form);
        } catch (final Exception e) {
            Logger.logException("retrieve syncForumPost error", e);
        }

        if (StringUtils.isBlank(response)) {
            return null;
        }

        User_LoginLayout layout = null;
        try {
            layout = this.objectMapper.readValue(response, User_LoginLayout.class);
        } catch (final Exception e) {
            Logger.logException("retrieve User_LoginLayout error", e);
        }

        if (layout == null) {
            return null;
        }

        return layout;
    }

    /**
     * Switches the screen from the intro layout to the login form and attaches every listener. It
     * assumes onCreate has already bound all view fields, and it runs only once storage permission
     * is held, either directly from onCreate or from onRequestPermissionsResult.
     */
    private void initView() {
        checkDeviceIdStorage();

        // Hides the intro and reveals the radio group with the login form showing, reversing the
        // initial state set in onCreate.
        introLayout.setVisibility(View.GONE);

        loginTypeGroup.setVisibility(View.VISIBLE);

        loginFormLayout.setVisibility(View.VISIBLE);
        registerFormLayout.setVisibility(View.GONE);


        // forgotPasswordLinkText and registerLinkText both open GuidelinesDialog with false, while
        // switchToRegisterButton passes true; none of these paths submits a form.
        forgotPasswordLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuidelinesDialog guidelinesDialog = new GuidelinesDialog(LoginActivity.this, false);
                guidelinesDialog.showDialog();
            }
        });

        registerLinkText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                GuidelinesDialog guidelinesDialog = new GuidelinesDialog(LoginActivity.this, false);
                guidelinesDialog.showDialog();
            }
        });

        // The RadioGroup keeps one button checked, so the two listeners together swap forms.
        // Checking registerRadio unchecks loginRadio, which hides the login form and shows the
        // register form, and the reverse holds.
        loginRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    loginFormLayout.setVisibility(View.VISIBLE);
                } else {
                    loginFormLayout.setVisibility(View.GONE);
                }

            }
        });

        registerRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    registerFormLayout.setVisibility(View.VISIBLE);
                } else {
                    registerFormLayout.setVisibility(View.GONE);
                }
            }
        });

        // The keyboard is hidden for whichever field owns focus before the fields are emptied;
        // only one field can be focused at a time, hence the else-if chain.
        clearLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loginEmailEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(loginEmailEdit.getWindowToken(), 0);
                } else if(loginPasswordEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(loginPasswordEdit.getWindowToken(), 0);
                }

                loginEmailEdit.setText("");
                loginPasswordEdit.setText("");
                // Reset to a space and INVISIBLE, the same idle state attemptLogin sets before
                // validating.
                loginErrorText.setText(" ");
                loginErrorText.setVisibility(View.INVISIBLE);
            }
        });
        clearRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nickNameEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(nickNameEdit.getWindowToken(), 0);
                } else if(registerEmailEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(registerEmailEdit.getWindowToken(), 0);
                } else if(registerPasswordEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(registerPasswordEdit.getWindowToken(), 0);
                } else if(confirmPasswordEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
                }

                nickNameEdit.setText("");
                registerEmailEdit.setText("");
                registerPasswordEdit.setText("");
                confirmPasswordEdit.setText("");
                registerErrorText.setText(" ");
                registerErrorText.setVisibility(View.INVISIBLE);
            }
        });


        // Both back buttons dismiss the keyboard first and then leave through onBackPressed, as
        // the toolbar's navigation icon does.
        backFromLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(loginEmailEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(loginEmailEdit.getWindowToken(), 0);
                } else if(loginPasswordEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(loginPasswordEdit.getWindowToken(), 0);
                }

                onBackPressed();
            }
        });

        backFromRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(nickNameEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(nickNameEdit.getWindowToken(), 0);
                } else if(registerEmailEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(registerEmailEdit.getWindowToken(), 0);
                } else if(registerPasswordEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(registerPasswordEdit.getWindowToken(), 0);
                } else if(confirmPasswordEdit.isFocused()) {
                    inputMethodManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
                }
                onBackPressed();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        switchToRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GuidelinesDialog guidelinesDialog = new GuidelinesDialog(LoginActivity.this, true);
                guidelinesDialog.showDialog();

            }
        });

        // Automatic login: when the stored state says the user is not logged in and the intent
        // supplied both extras, the saved nickname is placed in the email field and the normal
        // validation and LoginTask path runs. If either extra is blank or the user is already
        // logged in, the form is simply left for manual entry.
        if(!DBStoreUtils.INSTANCE.isLoggedIn(getApplicationContext())) {
            if(StringUtils.isNotBlank(savedNickName) && StringUtils.isNotBlank(savedPassword)) {
                loginEmailEdit.setText(savedNickName);
                loginPasswordEdit.setText(savedPassword);
                attemptLogin();
            }
        }
    }

    /**
     * Background login request. Field values are copied on the UI thread in onPreExecute, so
     * doInBackground never touches views. loginResponse is written in doInBackground and read in
     * onPostExecute, which AsyncTask runs after it on the UI thread.
     */
    private class LoginTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private OkHttpRequester requestClient;

        private String email;
        private String password;

        private User_LoginLayout loginResponse;

        @Override
        protected void onPreExecute() {
            // Shown before the request and dismissed at the start of onPostExecute, whatever the
            // outcome.
            progressDialog = DialogUtils.showProgressDialog(LoginActivity.this,
                    getString(R.string.page_loading), false);

            email = loginEmailEdit.getText().toString();
            password = loginPasswordEdit.getText().toString();

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Logger.printDebug("doInBackground", "start connect url");

            requestClient = new OkHttpRequester();

            loginResponse = requestLogin(requestClient, email, password);

            // The Boolean result only mirrors whether a reply was parsed; onPostExecute decides
            // from loginResponse itself.
            return loginResponse != null;
        };

        @Override
        protected void onPostExecute(final Boolean success) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Three outcomes: no parsed reply shows the connection error, a status_code other than
            // "0" shows the server's status_msg, and "0" is treated as success.
            if(loginResponse != null) {
                // Show an error message
                if(!"0".equals(loginResponse.status_code)) {
                    loginErrorText.setText(loginResponse.status_msg);
                    loginErrorText.setVisibility(View.VISIBLE);

                    // For this one status code the password field's visibility is also toggled;
                    // other error codes only show the message.
                    if("3021".equals(loginResponse.status_code)) {
                        loginPasswordEdit.togglePasswordVisibility();
                    }
                } else {
                    loginErrorText.setText(" ");
                    loginErrorText.setVisibility(View.INVISIBLE);
                    // An existing stored profile is reused so that its other fields are kept; a
                    // fresh MyUserProfileItem is created only when none is stored.
                    MyUserProfileItem myUserProfileItem = DBStoreUtils.INSTANCE.getMyUserProfile(getApplicationContext());

                    if(myUserProfileItem == null) {
                        myUserProfileItem = new MyUserProfileItem();
                    }

                    myUserProfileItem.userProfileItem = loginResponse.user_profile;
                    // Takes the password from the field at this moment, not the copy captured for
                    // the request.
                    myUserProfileItem.password = loginPasswordEdit.getText().toString();

                    // The profile is saved before the logged-in flag, and then onBackPressed
                    // closes the screen.
                    DBStoreUtils.INSTANCE.saveMyUserProfile(getApplicationContext(), myUserProfileItem);
                    DBStoreUtils.INSTANCE.saveLoginSuccess(getApplicationContext());

                    onBackPressed();
                }

            } else {
                // If is server error, that will show following error msg
                loginErrorText.setText(getString(R.string.connection_error));
                loginErrorText.setVisibility(View.VISIBLE);
            }

            super.onPostExecute(success);
        }
    }

    /**
     * Validates the registration form like attemptLogin, but with four required fields and an
     * extra match check. Example: password "abc" with confirmation "abd" passes the blank check
     * and fails String.equals. It then shows the mismatch error and toggles visibility on both
     * password fields so they can be compared, and no request is sent. RegisterTask starts only
     * when all four fields are non-blank and the passwords are identical.
     */
    public void attemptRegister () {
        if(nickNameEdit.isFocused()) {
            inputMethodManager.hideSoftInputFromWindow(nickNameEdit.getWindowToken(), 0);
        } else if(registerEmailEdit.isFocused()) {
            inputMethodManager.hideSoftInputFromWindow(registerEmailEdit.getWindowToken(), 0);
        } else if(registerPasswordEdit.isFocused()) {
            inputMethodManager.hideSoftInputFromWindow(registerPasswordEdit.getWindowToken(), 0);
        } else if(confirmPasswordEdit.isFocused()) {
            inputMethodManager.hideSoftInputFromWindow(confirmPasswordEdit.getWindowToken(), 0);
        }

        registerErrorText.setText(" ");
        registerErrorText.setVisibility(View.INVISIBLE);

        String verify_nick_name = nickNameEdit.getText().toString();
        String verify_email = registerEmailEdit.getText().toString();
        String verify_password = registerPasswordEdit.getText().toString();
        String confirm_password = confirmPasswordEdit.getText().toString();

        if(StringUtils.isBlank(verify_nick_name) || StringUtils.isBlank(verify_email)
                || StringUtils.isBlank(verify_password) || StringUtils.isBlank(confirm_password)) {
            registerErrorText.setText(com.jskc.forum.R.string.error_empty);
            registerErrorText.setVisibility(View.VISIBLE);
            return;
        }

        if(!verify_password.equals(confirm_password)) {
            registerErrorText.setText(com.jskc.forum.R.string.error_password_not_same);
            registerErrorText.setVisibility(View.VISIBLE);
            registerPasswordEdit.togglePasswordVisibility();
            confirmPasswordEdit.togglePasswordVisibility();
            return;
        }

        new RegisterTask().execute();

    }

    /**
     * Mirrors LoginTask for registration: values are copied in onPreExecute and requestRegister
     * runs off the UI thread. On status "0" the returned profile and the field's password are
     * stored and the screen closes. Unlike LoginTask, it toggles no password field on a server
     * error.
     */
    private class RegisterTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private OkHttpRequester requestClient;

        private String nickName;
        private String email;
        private String password;
        private String confirmPassword;

        private User_LoginLayout registerResponse;

        @Override
        protected void onPreExecute() {
            progressDialog = DialogUtils.showProgressDialog(LoginActivity.this,
                    getString(R.string.page_loading), false);

            nickName = nickNameEdit.getText().toString();
            email = registerEmailEdit.getText().toString();
            password = registerPasswordEdit.getText().toString();
            confirmPassword = confirmPasswordEdit.getText().toString();

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Logger.printDebug("doInBackground", "start connect url");

            requestClient = new OkHttpRequester();

            registerResponse = requestRegister(requestClient, nickName, email, password, confirmPassword);

            return registerResponse != null;
        };

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismissed before any branch so the dialog never stays up, whether the reply was
            // missing, rejected or accepted.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if(registerResponse != null) {
                // Show an error message
                if(!"0".equals(registerResponse.status_code)) {
                    registerErrorText.setText(registerResponse.status_msg);
                    registerErrorText.setVisibility(View.VISIBLE);

                } else {
                    registerErrorText.setText(" ");
                    registerErrorText.setVisibility(View.INVISIBLE);
                    // As in LoginTask, an existing profile is updated rather than replaced, so
                    // fields other than the profile and password carry over.
                    MyUserProfileItem myUserProfileItem = DBStoreUtils.INSTANCE.getMyUserProfile(getApplicationContext());

                    if(myUserProfileItem == null) {
                        myUserProfileItem = new MyUserProfileItem();
                    }

                    myUserProfileItem.userProfileItem = registerResponse.user_profile;
                    myUserProfileItem.password = registerPasswordEdit.getText().toString();

                    DBStoreUtils.INSTANCE.saveMyUserProfile(getApplicationContext(), myUserProfileItem);
                    DBStoreUtils.INSTANCE.saveLoginSuccess(getApplicationContext());

                    onBackPressed();
                }

            } else {
                // If is server error, that will show following error msg
                registerErrorText.setText(getString(R.string.connection_error));
                registerErrorText.setVisibility(View.VISIBLE);
            }

            super.onPostExecute(success);
        }
    }


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.jskc.forum.R.layout.login_form);


        initAdView();

        // Fetched before initView can attach listeners, since every keyboard-hiding handler
        // depends on it.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden and the up arrow enabled; its icon is replaced below, and its click
        // is routed to onBackPressed.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Drawable drawable = getResources().getDrawable(R.drawable.top_bar_back);

        toolbar.setNavigationIcon(drawable);


        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // Form children are looked up through their own form layout, searching only that form's
        // subtree.
        introLayout = (LinearLayout) findViewById(R.id.intro_layout);
        loginTypeGroup = (RadioGroup) findViewById(R.id.login_type_group);

        loginRadio = (RadioButton) findViewById(R.id.login_radio);
        registerRadio = (RadioButton) findViewById(R.id.register_radio);

        loginFormLayout = (LinearLayout) findViewById(R.id.login_form_main_layout);
        loginEmailEdit = (EditText) loginFormLayout.findViewById(R.id.login_email_edit);
        loginPasswordEdit = (PasswordEditText) loginFormLayout.findViewById(R.id.login_password_edit);
        loginErrorText = (TextView) loginFormLayout.findViewById(R.id.login_error_text);
        forgotPasswordLinkText = (TextView) loginFormLayout.findViewById(R.id.forgot_password_link_text);
        loginButton = (Button) loginFormLayout.findViewById(R.id.login_button);
        clearLoginButton = (Button) loginFormLayout.findViewById(R.id.login_clear_button);
        backFromLoginButton = (Button) loginFormLayout.findViewById(R.id.login_back_button);

        registerFormLayout = (LinearLayout) findViewById(R.id.register_form_main_layout);
        nickNameEdit = (EditText) registerFormLayout.findViewById(R.id.register_nickname_edit);
        registerEmailEdit = (EditText) registerFormLayout.findViewById(R.id.register_email_edit);
        registerPasswordEdit = (PasswordEditText) registerFormLayout.findViewById(R.id.register_password_edit);
        confirmPasswordEdit = (PasswordEditText) registerFormLayout.findViewById(R.id.register_confirm_password_edit);
        registerErrorText = (TextView) registerFormLayout.findViewById(R.id.register_error_text);
        registerLinkText = (TextView) registerFormLayout.findViewById(R.id.login_nav_link_text);
        switchToRegisterButton = (Button) registerFormLayout.findViewById(R.id.switch_register_button);
        clearRegisterButton = (Button) registerFormLayout.findViewById(R.id.register_clear_button);
        backFromRegisterButton = (Button) registerFormLayout.findViewById(R.id.register_back_button);

        // Initial state: only the intro is visible until initView runs. If permission is refused,
        // the screen stays in this state until the user leaves.
        introLayout.setVisibility(View.VISIBLE);
        loginTypeGroup.setVisibility(View.GONE);
        loginFormLayout.setVisibility(View.GONE);
        registerFormLayout.setVisibility(View.GONE);

        Intent intent = getIntent();

        // These must be read before initView, which may use them for automatic login; the
        // isNotBlank checks there cover missing extras.
        savedNickName = intent.getStringExtra("nick_name");
        savedPassword = intent.getStringExtra("password");


        // initView is deferred until permission is granted; in that case
        // onRequestPermissionsResult finishes the setup.
        if (!PermissionHelper.hasStoragePermission(this)) {
            PermissionHelper.requestStoragePermission(this);
        } else {
            initView();
        }


    }

    /**
     * Completes the setup deferred by onCreate. Any result that is not PERMISSION_GRANTED shows a
     * warning and returns before initView. Example: {GRANTED, DENIED} reaches the second entry,
     * shows the dialog and returns. {} is replaced by {DENIED} and does the same. {GRANTED} falls
     * through to initView.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


        switch (requestCode) {
            // Request code used by PermissionHelper.requestStoragePermission
            case 5: {

                // If request is cancelled, the result arrays are empty; that counts as a refusal.
                if (grantResults != null) {
                    for(int grantResult : grantResults.length > 0 ? grantResults : new int[] {PackageManager.PERMISSION_DENIED}) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {

                            DialogInterface.OnClickListener leaveListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onBackPressed();

                                }
                            };

                            // Both dialog buttons use leaveListener, so whichever one is pressed,
                            // the activity backs out.
                            DialogUtils.showConfirmDialog(
                                    this,
                                    getString(R.string.pop_up_title_warning),
                                    getString(R.string.register_permission_required_err_msg),
                                    null,
                                    null,
                                    leaveListener,
                                    leaveListener,
                                    null);

                            // Returning at the first refusal means only one dialog appears and
                            // initView is skipped.
                            return;
                        }
                    }
                }

                initView();
            }

        }
    }


}
