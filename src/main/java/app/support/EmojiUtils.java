/*
 * Turns forum text containing sticker markers such as [:s_1005:] into spannable text with inline
 * drawables, and saves and restores the forum draft. buildEmojiText does the work, while
 * buildEmojiTextDefault, setEmojiText and buildEmojiSpannable only pick a drawable size and wrap
 * the input. The TextWatcher factories store every edit of the content or title field through
 * DBStoreUtils. The restore methods read those stored values back into an EditText, with or
 * without stickers.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.forum.adapter.StickerGridAdapter;

import hk.braderix.m6.R;
import hk.braderix.m6.utils.DBStoreUtils;
import hk.braderix.m6.utils.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public abstract class EmojiUtils {
    /**
     * Captures the digit run inside a marker; the lazy quantifier still takes every digit because
     * the match must end at ':]'.
     */
    private static Pattern emojiPattern = Pattern.compile("\\[:s_([0-9]\\d*?):\\]");

    public static void showToast(Context ctx, String msg, int length) {
        Toast.makeText(ctx, msg, length).show();
    }

    /**
     * Returns a copy of content with an ImageSpan laid over each marker whose id maps to a
     * drawable. The marker text stays in the builder, so offsets from the matcher on
     * content.toString() line up with ssb. Markers whose id finds no drawable are left as plain
     * text.
     */
    public static SpannableStringBuilder buildEmojiText(Context ctx, Spanned content, int emojiDimen) {
        int[] emojiIds;
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        Matcher m = emojiPattern.matcher(content.toString());
        while (m.find()) {
            String group = m.group(1);
            boolean isSmall = false;
            boolean isAlt = false;
            boolean isDefault = false;
            boolean isLarge = false;
            // A digit run beyond int range gives 0, which the try block below leaves as text.
            int emojiId = NumberUtils.toInt(group);
            if (emojiId < 100) {
                isAlt = true;
                emojiIds = StickerGridAdapter.getAltIds();
            } else {
                // Any id of 100 or more has at least three digits, so this two-character prefix
                // always exists; for example, 2003 gives 20, the large table.
                String code = group.substring(0, 2);
                if ("10".equals(code)) {
                    isDefault = true;
                    emojiIds = StickerGridAdapter.getDefaultIds();
                } else if ("20".equals(code)) {
                    isLarge = true;
                    emojiIds = StickerGridAdapter.getLargeIds();
                } else if ("30".equals(code)) {
                    isSmall = true;
                    emojiIds = StickerGridAdapter.getSmallIds();
                } else {
                    // With an unknown prefix the length check below throws, and the catch keeps
                    // the marker as text.
                    emojiIds = null;
                }
            }
            // Strips the prefix digits to leave a 1-based position: 105 and 1005 both become 5,
            // 10012 becomes 12 and 2003 becomes 3. Ids below 100 are used as they are.
            if (!isAlt) {
                if (isDefault) {
                    if (emojiId < 1000) {
                        emojiId -= 100;
                    } else if (emojiId < 10000) {
                        emojiId -= 1000;
                    } else if (emojiId < 100000) {
                        emojiId -= 10000;
                    }
                } else if (isLarge) {
                    if (emojiId < 2000) {
                        emojiId -= 200;
                    } else if (emojiId < 20000) {
                        emojiId -= 2000;
                    } else if (emojiId < 200000) {
                        emojiId -= 20000;
                    }
                } else if (isSmall) {
                    if (emojiId < 3000) {
                        emojiId -= 300;
                    } else if (emojiId < 30000) {
                        emojiId -= 3000;
                    } else if (emojiId < 300000) {
                        emojiId -= 30000;
                    }
                }
            }
            try {
                // Positions are 1-based, so 5 reads emojiIds[4].
                int emojiIndex = emojiId - 1;
                if (emojiIds.length > emojiIndex) {
                    Drawable drawable = ctx.getResources().getDrawable(emojiIds[emojiIndex]);
                    // The bounds give the sticker a square of emojiDimen pixels; a drawable with
                    // no bounds set would draw at zero size.
                    drawable.setBounds(0, 0, emojiDimen, emojiDimen);
                    ssb.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
            }
        }
        return ssb;
    }

    public static SpannableStringBuilder buildEmojiTextDefault(Context ctx, Spanned content) {
        return buildEmojiText(ctx, content, (int) ctx.getResources().getDimension(R.dimen.emoji_keyboard_emoji_dimen_default));
    }

    public static void setEmojiText(Context ctx, TextView tv, Spanned content) {
        tv.setText(buildEmojiTextDefault(ctx, content));
    }

    /**
     * Each keystroke overwrites the stored content with the whole current text; restoreText reads
     * it back.
     */
    public static TextWatcher createDbWatcher(final Activity act) {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String content = s.toString();
                DBStoreUtils.INSTANCE.saveForumInputContent(act, content);
            }
        };
    }

    /**
     * Saves like createDbWatcher, and also shows ic_label_der while the text is empty or
     * whitespace only and ic_label otherwise.
     */
    public static TextWatcher createDbWatcherWithIcon(final Activity act,
                                                      final ImageView icon) {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String content = s.toString();
                DBStoreUtils.INSTANCE.saveForumInputContent(act, content);
                if (StringUtils.isBlank(content)) {
                    icon.setImageResource(R.drawable.ic_label_der);
                } else {
                    icon.setImageResource(R.drawable.ic_label);
                }
            }
        };
    }

    /**
     * Stores the text as the forum title, which restoreDraftWithEmoji reads back.
     */
    public static TextWatcher createTitleDbWatcher(final Activity act) {
        return new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String content = s.toString();
                DBStoreUtils.INSTANCE.saveForumInputTitle(act, content);
            }
        };
    }

    /**
     * A failure to start the viewer, such as when no activity handles the uri, is logged and shown
     * as a toast instead of being thrown.
     */
    public static void openBrowser(Context ctx, String url) {
        try {
            Uri uri = Uri.parse(url);
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            Logger.logException("openBrowser error", e);
            showToast(ctx, "無法瀏覽此網頁", 500);
        }
    }

    public static SpannableStringBuilder buildEmojiSpannable(Context ctx,
                                                             String content) {
        int emojiDimen = (int) ctx.getResources().getDimension(R.dimen.input_emoji_size);
        SpannableString emojiContent = new SpannableString(content);
        return buildEmojiText(ctx, emojiContent, emojiDimen);
    }

    public static void restoreText(Activity act, EditText editText) {
        restoreTextWithEmoji(act, editText, true);
    }

    /**
     * Leaves the field untouched when nothing is stored. The spans add no characters, so
     * content.length() is a valid cursor position at the end.
     */
    public static void restoreTextWithEmoji(Activity act, EditText editText, boolean withEmoji) {
        String content = DBStoreUtils.INSTANCE.getForumInputContent(act);
        if (StringUtils.isEmpty(content)) {
            return;
        }
        if (withEmoji) {
            editText.setText(buildEmojiSpannable(act, content));
            editText.setSelection(content.length());
            return;
        }
        // The existing Editable is cleared and then refilled with plain text; an attached saving
        // watcher fires on each of these edits.
        editText.getText().clear();
        editText.getText().append(content);
    }

    public static void restoreDraft(Activity act, EditText editText) {
        restoreDraftWithEmoji(act, editText, false);
    }

    /**
     * Reads the stored title rather than the content, and restoreDraft calls it in plain-text
     * mode.
     */
    public static void restoreDraftWithEmoji(Activity act, EditText editText, boolean withEmoji) {
        String content = DBStoreUtils.INSTANCE.getForumInputTitle(act);
        if (StringUtils.isEmpty(content)) {
            return;
        }
        if (withEmoji) {
            editText.setText(buildEmojiSpannable(act, content));
            editText.setSelection(content.length());
            return;
        }
        editText.getText().clear();
        editText.getText().append(content);
    }
}
