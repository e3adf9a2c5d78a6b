/*
 * Supplies a grid of sticker images from one of four fixed drawable sets, chosen by the integer
 * type. Both selectIds and tagPrefix switch on the current type, so the images, the count and the
 * tags always come from the same set. Each cell is an ImageView of the configured icon size,
 * tagged with a text code built from the type prefix and the 1-based position. Public static
 * getters expose the raw sets to other code without needing an adapter.
 */
package app.forum.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import hk.dorvira.forum.R;

public class StickerGridAdapter extends BaseAdapter {

    /**
     * The set for type 0 and for any type outside 0–3: 103 drawables, in the order that gives
     * their 1-based tag numbers.
     */
    private static int[] defaultIds = {
            R.drawable.sticker_default_001, R.drawable.sticker_default_002, R.drawable.sticker_default_003, R.drawable.sticker_default_004,
            R.drawable.sticker_default_005, R.drawable.sticker_default_006, R.drawable.sticker_default_007, R.drawable.sticker_default_008,
            R.drawable.sticker_default_009, R.drawable.sticker_default_010, R.drawable.sticker_default_011, R.drawable.sticker_default_012,
            R.drawable.sticker_default_013, R.drawable.sticker_default_014, R.drawable.sticker_default_015, R.drawable.sticker_default_016,
            R.drawable.sticker_default_017, R.drawable.sticker_default_018, R.drawable.sticker_default_019, R.drawable.sticker_default_020,
            R.drawable.sticker_default_021, R.drawable.sticker_default_022, R.drawable.sticker_default_023, R.drawable.sticker_default_024,
            R.drawable.sticker_default_025, R.drawable.sticker_default_026, R.drawable.sticker_default_027, R.drawable.sticker_default_028,
            R.drawable.sticker_default_029, R.drawable.sticker_default_030, R.drawable.sticker_default_031, R.drawable.sticker_default_032,
            R.drawable.sticker_default_033, R.drawable.sticker_default_034, R.drawable.sticker_default_035, R.drawable.sticker_default_036,
            R.drawable.sticker_default_037, R.drawable.sticker_default_038, R.drawable.sticker_default_039, R.drawable.sticker_default_040,
            R.drawable.sticker_default_041, R.drawable.sticker_default_042, R.drawable.sticker_default_043, R.drawable.sticker_default_044,
            R.drawable.sticker_default_045, R.drawable.sticker_default_046, R.drawable.sticker_default_047, R.drawable.sticker_default_048,
            R.drawable.sticker_default_049, R.drawable.sticker_default_050, R.drawable.sticker_default_051, R.drawable.sticker_default_052,
            R.drawable.sticker_default_053, R.drawable.sticker_default_054, R.drawable.sticker_default_055, R.drawable.sticker_default_056,
            R.drawable.sticker_default_057, R.drawable.sticker_default_058, R.drawable.sticker_default_059, R.drawable.sticker_default_060,
            R.drawable.sticker_default_061, R.drawable.sticker_default_062, R.drawable.sticker_default_063, R.drawable.sticker_default_064,
            R.drawable.sticker_default_065, R.drawable.sticker_default_066, R.drawable.sticker_default_067, R.drawable.sticker_default_068,
            R.drawable.sticker_default_069, R.drawable.sticker_default_070, R.drawable.sticker_default_071, R.drawable.sticker_default_072,
            R.drawable.sticker_default_073, R.drawable.sticker_default_074, R.drawable.sticker_default_075, R.drawable.sticker_default_076,
            R.drawable.sticker_default_077, R.drawable.sticker_default_078, R.drawable.sticker_default_079, R.drawable.sticker_default_080,
            R.drawable.sticker_default_081, R.drawable.sticker_default_082, R.drawable.sticker_default_083, R.drawable.sticker_default_084,
            R.drawable.sticker_default_085, R.drawable.sticker_default_086, R.drawable.sticker_default_087, R.drawable.sticker_default_088,
            R.drawable.sticker_default_089, R.drawable.sticker_default_090, R.drawable.sticker_default_091, R.drawable.sticker_default_092,
            R.drawable.sticker_default_093, R.drawable.sticker_default_094, R.drawable.sticker_default_095, R.drawable.sticker_default_096,
            R.drawable.sticker_default_097, R.drawable.sticker_default_098, R.drawable.sticker_default_099, R.drawable.sticker_default_100,
            R.drawable.sticker_default_101, R.drawable.sticker_default_102, R.drawable.sticker_default_103};

    /**
     * The set for type 2: 175 drawables. A drawable's index plus one is the number in its tag.
     */
    private static int[] largeIds = {
            R.drawable.sticker_large_001, R.drawable.sticker_large_002, R.drawable.sticker_large_003, R.drawable.sticker_large_004,
            R.drawable.sticker_large_005, R.drawable.sticker_large_006, R.drawable.sticker_large_007, R.drawable.sticker_large_008,
            R.drawable.sticker_large_009, R.drawable.sticker_large_010, R.drawable.sticker_large_011, R.drawable.sticker_large_012,
            R.drawable.sticker_large_013, R.drawable.sticker_large_014, R.drawable.sticker_large_015, R.drawable.sticker_large_016,
            R.drawable.sticker_large_017, R.drawable.sticker_large_018, R.drawable.sticker_large_019, R.drawable.sticker_large_020,
            R.drawable.sticker_large_021, R.drawable.sticker_large_022, R.drawable.sticker_large_023, R.drawable.sticker_large_024,
            R.drawable.sticker_large_025, R.drawable.sticker_large_026, R.drawable.sticker_large_027, R.drawable.sticker_large_028,
            R.drawable.sticker_large_029, R.drawable.sticker_large_030, R.drawable.sticker_large_031, R.drawable.sticker_large_032,
            R.drawable.sticker_large_033, R.drawable.sticker_large_034, R.drawable.sticker_large_035, R.drawable.sticker_large_036,
            R.drawable.sticker_large_037, R.drawable.sticker_large_038, R.drawable.sticker_large_039, R.drawable.sticker_large_040,
            R.drawable.sticker_large_041, R.drawable.sticker_large_042, R.drawable.sticker_large_043, R.drawable.sticker_large_044,
            R.drawable.sticker_large_045, R.drawable.sticker_large_046, R.drawable.sticker_large_047, R.drawable.sticker_large_048,
            R.drawable.sticker_large_049, R.drawable.sticker_large_050, R.drawable.sticker_large_051, R.drawable.sticker_large_052,
            R.drawable.sticker_large_053, R.drawable.sticker_large_054, R.drawable.sticker_large_055, R.drawable.sticker_large_056,
            R.drawable.sticker_large_057, R.drawable.sticker_large_058, R.drawable.sticker_large_059, R.drawable.sticker_large_060,
            R.drawable.sticker_large_061, R.drawable.sticker_large_062, R.drawable.sticker_large_063, R.drawable.sticker_large_064,
            R.drawable.sticker_large_065, R.drawable.sticker_large_066, R.drawable.sticker_large_067, R.drawable.sticker_large_068,
            R.drawable.sticker_large_069, R.drawable.sticker_large_070, R.drawable.sticker_large_071, R.drawable.sticker_large_072,
            R.drawable.sticker_large_073, R.drawable.sticker_large_074, R.drawable.sticker_large_075, R.drawable.sticker_large_076,
            R.drawable.sticker_large_077, R.drawable.sticker_large_078, R.drawable.sticker_large_079, R.drawable.sticker_large_080,
            R.drawable.sticker_large_081, R.drawable.sticker_large_082, R.drawable.sticker_large_083, R.drawable.sticker_large_084,
            R.drawable.sticker_large_085, R.drawable.sticker_large_086, R.drawable.sticker_large_087, R.drawable.sticker_large_088,
            R.drawable.sticker_large_089, R.drawable.sticker_large_090, R.drawable.sticker_large_091, R.drawable.sticker_large_092,
            R.drawable.sticker_large_093, R.drawable.sticker_large_094, R.drawable.sticker_large_095, R.drawable.sticker_large_096,
            R.drawable.sticker_large_097, R.drawable.sticker_large_098, R.drawable.sticker_large_099, R.drawable.sticker_large_100,
            R.drawable.sticker_large_101, R.drawable.sticker_large_102, R.drawable.sticker_large_103, R.drawable.sticker_large_104,
            R.drawable.sticker_large_105, R.drawable.sticker_large_106, R.drawable.sticker_large_107, R.drawable.sticker_large_108,
            R.drawable.sticker_large_109, R.drawable.sticker_large_110, R.drawable.sticker_large_111, R.drawable.sticker_large_112,
            R.drawable.sticker_large_113, R.drawable.sticker_large_114, R.drawable.sticker_large_115, R.drawable.sticker_large_116,
            R.drawable.sticker_large_117, R.drawable.sticker_large_118, R.drawable.sticker_large_119, R.drawable.sticker_large_120,
            R.drawable.sticker_large_121, R.drawable.sticker_large_122, R.drawable.sticker_large_123, R.drawable.sticker_large_124,
            R.drawable.sticker_large_125, R.drawable.sticker_large_126, R.drawable.sticker_large_127, R.drawable.sticker_large_128,
            R.drawable.sticker_large_129, R.drawable.sticker_large_130, R.drawable.sticker_large_131, R.drawable.sticker_large_132,
            R.drawable.sticker_large_133, R.drawable.sticker_large_134, R.drawable.sticker_large_135, R.drawable.sticker_large_136,
            R.drawable.sticker_large_137, R.drawable.sticker_large_138, R.drawable.sticker_large_139, R.drawable.sticker_large_140,
            R.drawable.sticker_large_141, R.drawable.sticker_large_142, R.drawable.sticker_large_143, R.drawable.sticker_large_144,
            R.drawable.sticker_large_145, R.drawable.sticker_large_146, R.drawable.sticker_large_147, R.drawable.sticker_large_148,
            R.drawable.sticker_large_149, R.drawable.sticker_large_150, R.drawable.sticker_large_151, R.drawable.sticker_large_152,
            R.drawable.sticker_large_153, R.drawable.sticker_large_154, R.drawable.sticker_large_155, R.drawable.sticker_large_156,
            R.drawable.sticker_large_157, R.drawable.sticker_large_158, R.drawable.sticker_large_159, R.drawable.sticker_large_160,
            R.drawable.sticker_large_161, R.drawable.sticker_large_162, R.drawable.sticker_large_163, R.drawable.sticker_large_164,
            R.drawable.sticker_large_165, R.drawable.sticker_large_166, R.drawable.sticker_large_167, R.drawable.sticker_large_168,
            R.drawable.sticker_large_169, R.drawable.sticker_large_170, R.drawable.sticker_large_171, R.drawable.sticker_large_172,
            R.drawable.sticker_large_173, R.drawable.sticker_large_174, R.drawable.sticker_large_175};

    /**
     * The set for type 3: 145 drawables. A drawable's index plus one is the number in its tag.
     */
    private static int[] smallIds = {
            R.drawable.sticker_small_001, R.drawable.sticker_small_002, R.drawable.sticker_small_003, R.drawable.sticker_small_004,
            R.drawable.sticker_small_005, R.drawable.sticker_small_006, R.drawable.sticker_small_007, R.drawable.sticker_small_008,
            R.drawable.sticker_small_009, R.drawable.sticker_small_010, R.drawable.sticker_small_011, R.drawable.sticker_small_012,
            R.drawable.sticker_small_013, R.drawable.sticker_small_014, R.drawable.sticker_small_015, R.drawable.sticker_small_016,
            R.drawable.sticker_small_017, R.drawable.sticker_small_018, R.drawable.sticker_small_019, R.drawable.sticker_small_020,
            R.drawable.sticker_small_021, R.drawable.sticker_small_022, R.drawable.sticker_small_023, R.drawable.sticker_small_024,
            R.drawable.sticker_small_025, R.drawable.sticker_small_026, R.drawable.sticker_small_027, R.drawable.sticker_small_028,
            R.drawable.sticker_small_029, R.drawable.sticker_small_030, R.drawable.sticker_small_031, R.drawable.sticker_small_032,
            R.drawable.sticker_small_033, R.drawable.sticker_small_034, R.drawable.sticker_small_035, R.drawable.sticker_small_036,
            R.drawable.sticker_small_037, R.drawable.sticker_small_038, R.drawable.sticker_small_039, R.drawable.sticker_small_040,
            R.drawable.sticker_small_041, R.drawable.sticker_small_042, R.drawable.sticker_small_043, R.drawable.sticker_small_044,
            R.drawable.sticker_small_045, R.drawable.sticker_small_046, R.drawable.sticker_small_047, R.drawable.sticker_small_048,
            R.drawable.sticker_small_049, R.drawable.sticker_small_050, R.drawable.sticker_small_051, R.drawable.sticker_small_052,
            R.drawable.sticker_small_053, R.drawable.sticker_small_054, R.drawable.sticker_small_055, R.drawable.sticker_small_056,
            R.drawable.sticker_small_057, R.drawable.sticker_small_058, R.drawable.sticker_small_059, R.drawable.sticker_small_060,
            R.drawable.sticker_small_061, R.drawable.sticker_small_062, R.drawable.sticker_small_063, R.drawable.sticker_small_064,
            R.drawable.sticker_small_065, R.drawable.sticker_small_066, R.drawable.sticker_small_067, R.drawable.sticker_small_068,
            R.drawable.sticker_small_069, R.drawable.sticker_small_070, R.drawable.sticker_small_071, R.drawable.sticker_small_072,
            R.drawable.sticker_small_073, R.drawable.sticker_small_074, R.drawable.sticker_small_075, R.drawable.sticker_small_076,
            R.drawable.sticker_small_077, R.drawable.sticker_small_078, R.drawable.sticker_small_079, R.drawable.sticker_small_080,
            R.drawable.sticker_small_081, R.drawable.sticker_small_082, R.drawable.sticker_small_083, R.drawable.sticker_small_084,
            R.drawable.sticker_small_085, R.drawable.sticker_small_086, R.drawable.sticker_small_087, R.drawable.sticker_small_088,
            R.drawable.sticker_small_089, R.drawable.sticker_small_090, R.drawable.sticker_small_091, R.drawable.sticker_small_092,
            R.drawable.sticker_small_093, R.drawable.sticker_small_094, R.drawable.sticker_small_095, R.drawable.sticker_small_096,
            R.drawable.sticker_small_097, R.drawable.sticker_small_098, R.drawable.sticker_small_099, R.drawable.sticker_small_100,
            R.drawable.sticker_small_101, R.drawable.sticker_small_102, R.drawable.sticker_small_103, R.drawable.sticker_small_104,
            R.drawable.sticker_small_105, R.drawable.sticker_small_106, R.drawable.sticker_small_107, R.drawable.sticker_small_108,
            R.drawable.sticker_small_109, R.drawable.sticker_small_110, R.drawable.sticker_small_111, R.drawable.sticker_small_112,
            R.drawable.sticker_small_113, R.drawable.sticker_small_114, R.drawable.sticker_small_115, R.drawable.sticker_small_116,
            R.drawable.sticker_small_117, R.drawable.sticker_small_118, R.drawable.sticker_small_119, R.drawable.sticker_small_120,
            R.drawable.sticker_small_121, R.drawable.sticker_small_122, R.drawable.sticker_small_123, R.drawable.sticker_small_124,
            R.drawable.sticker_small_125, R.drawable.sticker_small_126, R.drawable.sticker_small_127, R.drawable.sticker_small_128,
            R.drawable.sticker_small_129, R.drawable.sticker_small_130, R.drawable.sticker_small_131, R.drawable.sticker_small_132,
            R.drawable.sticker_small_133, R.drawable.sticker_small_134, R.drawable.sticker_small_135, R.drawable.sticker_small_136,
            R.drawable.sticker_small_137, R.drawable.sticker_small_138, R.drawable.sticker_small_139, R.drawable.sticker_small_140,
            R.drawable.sticker_small_141, R.drawable.sticker_small_142, R.drawable.sticker_small_143, R.drawable.sticker_small_144,
            R.drawable.sticker_small_145};


    /**
     * The set for type 1: 59 drawables. Its tags carry no group digits, only a two-digit number
     * for the first nine entries.
     */
    private static int[] altIds = {
            R.drawable.sticker_alt_01, R.drawable.sticker_alt_02, R.drawable.sticker_alt_03, R.drawable.sticker_alt_04,
            R.drawable.sticker_alt_05, R.drawable.sticker_alt_06, R.drawable.sticker_alt_07, R.drawable.sticker_alt_08,
            R.drawable.sticker_alt_09, R.drawable.sticker_alt_10, R.drawable.sticker_alt_11, R.drawable.sticker_alt_12,
            R.drawable.sticker_alt_13, R.drawable.sticker_alt_14, R.drawable.sticker_alt_15, R.drawable.sticker_alt_16,
            R.drawable.sticker_alt_17, R.drawable.sticker_alt_18, R.drawable.sticker_alt_19, R.drawable.sticker_alt_20,
            R.drawable.sticker_alt_21, R.drawable.sticker_alt_22, R.drawable.sticker_alt_23, R.drawable.sticker_alt_24,
            R.drawable.sticker_alt_25, R.drawable.sticker_alt_26, R.drawable.sticker_alt_27, R.drawable.sticker_alt_28,
            R.drawable.sticker_alt_29, R.drawable.sticker_alt_30, R.drawable.sticker_alt_31, R.drawable.sticker_alt_32,
            R.drawable.sticker_alt_33, R.drawable.sticker_alt_34, R.drawable.sticker_alt_35, R.drawable.sticker_alt_36,
            R.drawable.sticker_alt_37, R.drawable.sticker_alt_38, R.drawable.sticker_alt_39, R.drawable.sticker_alt_40,
            R.drawable.sticker_alt_41, R.drawable.sticker_alt_42, R.drawable.sticker_alt_43, R.drawable.sticker_alt_44,
            R.drawable.sticker_alt_45, R.drawable.sticker_alt_46, R.drawable.sticker_alt_47, R.drawable.sticker_alt_48,
            R.drawable.sticker_alt_49, R.drawable.sticker_alt_50, R.drawable.sticker_alt_51, R.drawable.sticker_alt_52,
            R.drawable.sticker_alt_53, R.drawable.sticker_alt_54, R.drawable.sticker_alt_55, R.drawable.sticker_alt_56,
            R.drawable.sticker_alt_57, R.drawable.sticker_alt_58, R.drawable.sticker_alt_59};

    private Context context;
    /**
     * Width and height in pixels of every cell, read once from the grid_icon_size dimension.
     */
    private int iconSize;
    /**
     * Chooses the drawable set and the tag prefix. It can change after construction through
     * setType.
     */
    private int type;

    /**
     * Returns the static array itself rather than a copy, so a write by a caller changes what
     * every StickerGridAdapter shows.
     */
    public static int[] getSmallIds() {
        return smallIds;
    }

    public static int[] getDefaultIds() {
        return defaultIds;
    }

    /**
     * Maps 3 to small, 2 to large, 1 to alt and 0 to default. Any other value falls through to
     * default, so getCount and getView stay in bounds for unexpected types.
     */
    private int[] selectIds() {
        int[] selectedIds = defaultIds;
        switch (type) {
            case 3:
                selectedIds = smallIds;
                break;
            case 2:
                selectedIds = largeIds;
                break;
            case 1:
                selectedIds = altIds;
                break;
            case 0:
                selectedIds = defaultIds;
                break;
            default:
                selectedIds = defaultIds;
                break;
        }
        return selectedIds;
    }

    /**
     * Like the other getters, this hands out the shared array itself.
     */
    public static int[] getAltIds() {
        return altIds;
    }

    public static int[] getLargeIds() {
        return largeIds;
    }

    /**
     * Builds the opening of a cell's tag: "[:s_" followed by "10" for type 0, "20" for type 2 or
     * "30" for type 3. Type 1 and any other value add nothing after "[:s_".
     */
    private String tagPrefix() {
        String prefix = "[:s_";
        switch (type) {
            case 3:
                prefix += "30";
                break;
            case 2:
                prefix += "20";
                break;
            case 1:
                break;
            case 0:
                prefix += "10";
                break;
            default:
                break;
        }
        return prefix;
    }

    /**
     * The type given here takes effect right away; iconSize is fixed at construction.
     */
    public StickerGridAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
        // getDimension returns a float in pixels, and the cast drops the fraction, so a value of
        // 47.9 gives 47.
        iconSize = (int) context.getResources().getDimension(R.dimen.grid_icon_size);
    }

    /**
     * Only updates the field. The grid switches sets on the next getCount or getView call, so the
     * caller must notify the adapter or redraw the grid.
     */
    public void setType(int type) {
        this.type = type;
    }
    /**
     * Follows the current type: 103 for type 0, 59 for type 1, 175 for type 2 and 145 for type 3.
     */
    @Override
    public int getCount() {
        return selectIds().length;
    }

    /**
     * Returns the boxed position rather than a drawable; callers that need the image ID use
     * getItemId.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * The item ID is the drawable resource ID at that position in the current set, so switching
     * the type changes the IDs.
     */
    @Override
    public long getItemId(int position) {
        return selectIds()[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A new view is built only when the grid has none to recycle. A recycled view is reused as
        // it is, since every cell is an ImageView of the same size.
        if (convertView == null) {

            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));

        } else {
            imageView = (ImageView) convertView;
        }

        // Set on every call, because a recycled view still shows the sticker of the cell it held
        // before.
        imageView.setImageResource(selectIds()[position]);

        // Type 1 pads the first nine numbers with a leading zero
        String prefix = tagPrefix();
        // For example, type 1 at position 0 gives "[:s_0", and at position 9 the prefix stays
        // "[:s_".
        if (type == 1 && position < 9) {
            prefix += "0";
        }

        // Numbers are 1-based. Type 0 at position 0 gives "[:s_101:]", type 2 at position 4 gives
        // "[:s_205:]", type 3 at position 144 gives "[:s_30145:]", and type 1 at positions 0 and 9
        // gives "[:s_01:]" and "[:s_10:]".
        imageView.setTag(prefix + (position + 1) + ":]");

        return imageView;

    }

}
