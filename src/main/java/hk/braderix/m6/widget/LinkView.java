package hk.braderix.m6.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a post's text with its web links clickable.
 */
public class LinkView extends TextView {

    public LinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Linkify also sets the movement method that makes the links react to taps, when it finds one.
     */
    public void setLinkText(String text) {
        setText(text);
        Linkify.addLinks(this, Linkify.WEB_URLS);
    }
}
