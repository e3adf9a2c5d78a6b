/*
 * An EditText with no added behaviour. The two-argument constructor is the one that layout
 * inflation calls.
 */
package hk.braderix.m6.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The input box that stickers are inserted into. The screens insert them as spans themselves.
 */
public class MyEditText extends EditText {

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
