package hk.dorvira.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.support.ServerConfig;
import hk.braderix.m6.json.forum.resp.UserProfileItem;
import hk.braderix.m6.utils.DBStoreUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's own page: shows the stored profile, opens EditMyInfoActivity for each
 * field and UnregisterActivity, and logs out.
 */
public class MyInfoActivity extends BaseActivity {
    private static final int UNREGISTER_REQUEST_CODE = 9530;

    private Toolbar toolbar;
    private ImageView avatarImage;
    private TextView nicknameText, lineText, wechatText, whatsappText, emailText;

    public MyInfoActivity() {
        super(true);
    }

    private void showProfile() {
        UserProfileItem item = userProfile.userProfileItem;
        nicknameText.setText(item.nick_name);
        lineText.setText(item.line);
        wechatText.setText(item.wechat);
        whatsappText.setText(item.whatsapp);
        emailText.setText(item.email);
        loadAvatar(ServerConfig.getHost(getApplicationContext()), avatarImage);
    }

    private void editOnClick(int rowId, final String action) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> extras = new HashMap<>();
                extras.put("action", action);
                startActivityWithExtras(EditMyInfoActivity.class, extras, false);
            }
        });
    }

    private void logout() {
        DBStoreUtils.INSTANCE.clearMyUserProfile(getApplicationContext());
        DBStoreUtils.INSTANCE.removePref(getApplicationContext(), "login_success");
        reloadUserProfile();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UNREGISTER_REQUEST_CODE && resultCode == RESULT_OK) {
            logout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_info);

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        avatarImage = (ImageView) findViewById(R.id.my_avatar);
        nicknameText = (TextView) findViewById(R.id.my_nickname);
        lineText = (TextView) findViewById(R.id.my_line);
        wechatText = (TextView) findViewById(R.id.my_wechat);
        whatsappText = (TextView) findViewById(R.id.my_whatsapp);
        emailText = (TextView) findViewById(R.id.my_email);

        editOnClick(R.id.row_nickname, "nickname");
        editOnClick(R.id.row_line, "line");
        editOnClick(R.id.row_wechat, "wechat");
        editOnClick(R.id.row_whatsapp, "whatsapp");
        editOnClick(R.id.row_email, "email");
        editOnClick(R.id.row_password, "password");

        findViewById(R.id.unregister_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivityForResult(UnregisterActivity.class, UNREGISTER_REQUEST_CODE, false);
            }
        });
        findViewById(R.id.logout_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // super.onResume has re-read the stored profile, so an edit shows on return.
        showProfile();
    }
}
