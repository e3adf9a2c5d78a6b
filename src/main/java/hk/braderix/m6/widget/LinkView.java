/*
 * A TextView that shows a post's text with sticker spans and tappable web links, set by one call.
 */
package hk.braderix.m6.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.TextView;

import app.support.EmojiUtils;

/**
 * Shows a post's text with its stickers drawn and its web links clickable.
 */
public class LinkView extends TextView {

    public LinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Linkify keeps the sticker image spans, and also sets the movement method that makes the links
     * react to taps, when it finds one.
     */
    public void setLinkText(String text) {
        // setEmojiText runs first, so Linkify then works on the text it has already set on this
        // view.
        EmojiUtils.setEmojiText(getContext(), this, new SpannableString(text));
        Linkify.addLinks(this, Linkify.WEB_URLS);
    }
}
