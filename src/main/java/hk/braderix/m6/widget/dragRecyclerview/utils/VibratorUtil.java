package hk.braderix.m6.widget.dragRecyclerview.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {

    public static void Vibrate(final Activity activity, long milliseconds) {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * pattern is off, on, off... in milliseconds. With repeat the pattern repeats from its second
     * entry until cancelled; without it the pattern plays once.
     */
    public static void Vibrate(final Context context, long[] pattern, boolean repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, repeat ? 1 : -1);
    }
}
