/*
 * Gives fragment-based screens the same snackbar helpers as BaseActivity, showing long or short
 * messages on layoutRoot and doing nothing until a subclass assigns that view.
 */
package hk.dorvira.forum;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.support.DialogUtils;

public class BaseFragmentActivity extends FragmentActivity {

    protected View layoutRoot;

    public void showLongSnacker(String text) {
        if (layoutRoot == null) {
            return;
        }

        DialogUtils.showLongSnackbar(layoutRoot, text);
    }

    public void showShortSnacker(String text) {
        if (layoutRoot == null) {
            return;
        }

        DialogUtils.showShortSnackbar(layoutRoot, text);
    }
}
