/*
 * Shows and edits the stored app settings: three on/off switches, the forum font size, and links
 * for feedback email, the website and the privacy policy. Each change reads the current
 * SystemSetting from DBStoreUtils, changes one field and saves it back at once, so no copy is kept
 * in memory between changes. onCreate finds the views and initView wires the listeners; then
 * refreshSettings repaints every control from storage on each onResume. Choosing a font size sets
 * settingChanged, and onBackPressed then returns RESULT_OK to the caller.
 */
package hk.dorvira.forum;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jph.takephoto.R;

import hk.braderix.m6.app.MyApplication;
import hk.braderix.m6.bean.SystemSetting;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.ValueUtils;
import app.support.DialogUtils;

import org.apache.commons.lang3.StringUtils;

public class SettingActivity extends BaseActivity {

    private RelativeLayout alertReplyLayout;
    private RelativeLayout vibraLayout;
    private RelativeLayout dontDisturbLayout;
    private RelativeLayout fontSizeLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout websiteLayout;
    private RelativeLayout policyLayout;

    private CheckBox alertReplyCheckBox;
    private CheckBox vibraCheckBox;
    private CheckBox dontDisturbCheckBox;

    private TextView fontSizeText;
    private TextView emailText;
    private TextView appVersionText;

    private Toolbar toolbar;
    /**
     * Only the font-size choice sets this. The three switches save their value but do not change
     * the activity result.
     */
    private boolean settingChanged;

    public SettingActivity() {
        super(false);
    }

    /**
     * Called from the CheckBox click listener. A CheckBox flips its own checked state before the
     * listener runs, so isChecked() here is already the new value to save.
     */
    private void toggleAlertReply(){
        CheckBox checkBox = this.alertReplyCheckBox;

        // A fresh copy is loaded for each toggle, so only this field changes compared with what is
        // stored.
        SystemSetting systemSetting = DBStoreUtils.INSTANCE.getSystemSetting(this.getApplicationContext());
        systemSetting.is_alert_reply = checkBox.isChecked();
        DBStoreUtils.INSTANCE.saveSystemSetting(this.getApplicationContext(), systemSetting);

        // The label repeats the saved state as on or off, matching what refreshSettings shows.
        if (checkBox.isChecked()) {
            checkBox.setText(R.string.status_on);
        } else {
            checkBox.setText(R.string.status_off);
        }
    }

    /**
     * Same read, change and save pattern as toggleAlertReply, for the do-not-disturb flag.
     */
    private void toggleDontDisturb(){
        CheckBox checkBox = this.dontDisturbCheckBox;

        SystemSetting systemSetting = DBStoreUtils.INSTANCE.getSystemSetting(this.getApplicationContext());
        systemSetting.is_dont_disturb = checkBox.isChecked();
        DBStoreUtils.INSTANCE.saveSystemSetting(this.getApplicationContext(), systemSetting);

        if (checkBox.isChecked()) {
            checkBox.setText(R.string.status_on);
        } else {
            checkBox.setText(R.string.status_off);
        }
    }

    /**
     * Same pattern again, for the vibration flag.
     */
    private void toggleVibra(){
        CheckBox checkBox = this.vibraCheckBox;

        SystemSetting systemSetting = DBStoreUtils.INSTANCE.getSystemSetting(this.getApplicationContext());
        systemSetting.is_vibra = checkBox.isChecked();
        DBStoreUtils.INSTANCE.saveSystemSetting(this.getApplicationContext(), systemSetting);

        if (checkBox.isChecked()) {
            checkBox.setText(R.string.status_on);
        } else {
            checkBox.setText(R.string.status_off);
        }
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI carries the recipients and subject as extras. When no
     * app can handle it, resolveActivity returns null and the tap does nothing.
     */
    private void sendEmail(String[] emails, String subject) {

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }

    }

    /**
     * labels and values are parallel arrays: the label at index i names the value at index i. With
     * values {"12","14","16"} and labels {"Small","Medium","Large"}, the value "14" matches index
     * 1 and gives "Medium". It returns null when either array is null, the lengths differ, the
     * value is blank or nothing matches.
     */
    private String findFontSizeLabel(String[] labels, String[] values, String value){

        if (labels == null || values == null || labels.length != values.length) return null;
        if (StringUtils.isBlank(value)) return null;

        for (int i=0; i< values.length; i++) {
            if (value.equals(values[i])) {
                return labels[i];
            }
        }
        return null;

    }

    /**
     * The recipient comes from R.string.email_msg, and the subject is the email_header string with
     * the app name put in by replacePlaceholder.
     */
    private void sendFeedbackEmail(){


        String[] emails = {
            this.getString(R.string.email_msg)
        };

        String appName = this.getString(R.string.app_name);
        String emailSubject = ValueUtils.replacePlaceholder(this.getString(R.string.email_header), appName);

        sendEmail(emails, emailSubject);

    }

    /**
     * The chosen index `which` picks from both resource arrays, so forum_font_size_labels and
     * forum_font_size_values must have the same length and order.
     */
    private void showFontSizeDialog(){
        final String[] labels = this.getResources().getStringArray(R.array.forum_font_size_labels);
        final String[] values = this.getResources().getStringArray(R.array.forum_font_size_values);

        // The restart prompt's positive button does nothing, because the new size is already saved
        // before the prompt appears.
        DialogInterface.OnClickListener emptyClickHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        DialogInterface.OnClickListener itemClickHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The choice is saved at once, before the restart prompt, so it takes effect
                // whichever button the user presses.
                SystemSetting systemSetting = DBStoreUtils.INSTANCE.getSystemSetting(SettingActivity.this.getApplicationContext());
                systemSetting.forum_font_size = values[which];
                DBStoreUtils.INSTANCE.saveSystemSetting(SettingActivity.this.getApplicationContext(), systemSetting);

                fontSizeText.setText(labels[which]);
                // Marks the change so that onBackPressed reports RESULT_OK.
                settingChanged = true;

                String title = SettingActivity.this.getString(R.string.app_restart_confirm_title);
                String message = SettingActivity.this.getString(R.string.app_restart_confirm_content);
                String yes = SettingActivity.this.getString(R.string.word_ok);
                String no = SettingActivity.this.getString(R.string.word_cancel);
                DialogUtils.showConfirmDialog(SettingActivity.this, title, message, yes, no, emptyClickHandler, null, null);
            }
        };

        DialogUtils.showSingleChoiceDialog(SettingActivity.this, itemClickHandler, labels);

    }
    
    /**
     * Opens the site URL from resources with ACTION_VIEW.
     */
    private void openWebsite() {
        final String WEBSITE_URL = this.getString(R.string.app_site_url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(WEBSITE_URL));
        startActivity(intent);
    }

    private void openPolicy() {
        final String POLICY_URL = this.getString(R.string.app_privacy_url);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(POLICY_URL));
        startActivity(intent);
    }

    /**
     * Runs on every onResume so values changed elsewhere appear when the screen returns.
     * setChecked does not fire OnClickListener, so repainting the switches never writes back to
     * storage.
     */
    private void refreshSettings(){
        final String[] labels = this.getResources().getStringArray(R.array.forum_font_size_labels);
        final String[] values = this.getResources().getStringArray(R.array.forum_font_size_values);

        SystemSetting systemSetting = DBStoreUtils.INSTANCE.getSystemSetting(this.getApplicationContext());

        alertReplyCheckBox.setChecked(systemSetting.is_alert_reply);
        if (alertReplyCheckBox.isChecked()) {
            alertReplyCheckBox.setText(R.string.status_on);
        } else {
            alertReplyCheckBox.setText(R.string.status_off);
        }

        vibraCheckBox.setChecked(systemSetting.is_vibra);
        if (vibraCheckBox.isChecked()) {
            vibraCheckBox.setText(R.string.status_on);
        } else {
            vibraCheckBox.setText(R.string.status_off);
        }

        dontDisturbCheckBox.setChecked(systemSetting.is_dont_disturb);
        if (dontDisturbCheckBox.isChecked()) {
            dontDisturbCheckBox.setText(R.string.status_on);
        } else {
            dontDisturbCheckBox.setText(R.string.status_off);
        }

        // Adding "" turns the stored value into a String; a null becomes "null", which matches no
        // entry, so the label is null and the text view shows nothing.
        String font = systemSetting.forum_font_size+"";
        String fontLabel = findFontSizeLabel(labels, values, font);

        fontSizeText.setText(fontLabel);

        // The feedback row shows the setting_send_email text with the address put into its
        // placeholder.
        String emailAddr = this.getString(R.string.email_msg);
        String header = this.getString(R.string.setting_send_email);
        String emailText = ValueUtils.replacePlaceholder(header, emailAddr);
        this.emailText.setText(emailText);

        this.appVersionText.setText(MyApplication.versionName);

    }

    /**
     * The three switches listen on the CheckBox itself; font size, feedback, website and policy
     * listen on their whole row layout.
     */
    private void initView(){

        alertReplyCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleAlertReply();

            }
        });

        vibraCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleVibra();

            }
        });

        dontDisturbCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                toggleDontDisturb();

            }
        });

        fontSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                showFontSizeDialog();

            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                sendFeedbackEmail();

            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openWebsite();

            }
        });

        policyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openPolicy();

            }
        });
    }

    /**
     * The result is set only after a font-size change; otherwise the activity returns the default
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (settingChanged) {
            this.setResult(Activity.RESULT_OK, new Intent());
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // KITKAT and older load a separate layout, which must define the same view ids that are
        // looked up below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            setContentView(R.layout.activity_setting_kitkat);
        } else {
            setContentView(R.layout.activity_setting);
        }

        initAdView();

        // Starts false on each creation, so only changes made in this instance count.
        settingChanged = false;
        toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(this.getResources().getDrawable(R.drawable.btn_backarrow));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingActivity.this.onBackPressed();
            }
        });

        alertReplyLayout = (RelativeLayout) findViewById(R.id.alert_reply_layout);
        alertReplyCheckBox = (CheckBox) findViewById(R.id.is_alert_reply);

        vibraLayout = (RelativeLayout) findViewById(R.id.vibra_layout);
        vibraCheckBox = (CheckBox) findViewById(R.id.is_vibra);

        dontDisturbLayout = (RelativeLayout) findViewById(R.id.dont_disturb_layout);
        dontDisturbCheckBox = (CheckBox) findViewById(R.id.is_dont_disturb);

        fontSizeLayout = (RelativeLayout) findViewById(R.id.font_size_layout);
        fontSizeText = (TextView)findViewById(R.id.text_font_size);

        feedbackLayout = (RelativeLayout) findViewById(R.id.feedback_layout);

        emailText = (TextView)findViewById(R.id.text_email);

        aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);
        websiteLayout = (RelativeLayout) findViewById(R.id.website_layout);
        policyLayout = (RelativeLayout) findViewById(R.id.policy_layout);

        appVersionText = (TextView) findViewById(R.id.app_version_info);

        // Must run after all findViewById calls, because initView dereferences the fields they
        // fill.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing here rather than in onCreate covers both the first display and every return
        // to the screen.
        refreshSettings();

    }
}
