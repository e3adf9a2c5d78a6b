package app.forum.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import hk.dorvira.forum.R;

/**
 * Grid adapter for sticker images. The type picks one of four id tables and the tag prefix, and
 * each cell carries an image plus a text tag built from its 1-based position.
 */
public class StickerGridAdapter extends BaseAdapter {

    /**
     * 103 consecutive entries, used for type 0 and any unlisted type. Order matters: an entry's
     * index plus one becomes the number in its tag, so reordering or inserting renumbers every
     * later sticker.
     */
    private static int[] defaultIds = {2131230900, 2131230901, 2131230902, 2131230903, 2131230904, 2131230905, 2131230906,
            2131230907, 2131230908, 2131230909, 2131230910, 2131230911, 2131230912, 2131230913, 2131230914, 2131230915,
            2131230916, 2131230917, 2131230918, 2131230919, 2131230920, 2131230921, 2131230922, 2131230923, 2131230924,
            2131230925, 2131230926, 2131230927, 2131230928, 2131230929, 2131230930, 2131230931, 2131230932, 2131230933,
            2131230934, 2131230935, 2131230936, 2131230937, 2131230938, 2131230939, 2131230940, 2131230941, 2131230942,
            2131230943, 2131230944, 2131230945, 2131230946, 2131230947, 2131230948, 2131230949, 2131230950, 2131230951,
            2131230952, 2131230953, 2131230954, 2131230955, 2131230956, 2131230957, 2131230958, 2131230959, 2131230960,
            2131230961, 2131230962, 2131230963, 2131230964, 2131230965, 2131230966, 2131230967, 2131230968, 2131230969,
            2131230970, 2131230971, 2131230972, 2131230973, 2131230974, 2131230975, 2131230976, 2131230977, 2131230978,
            2131230979, 2131230980, 2131230981, 2131230982, 2131230983, 2131230984, 2131230985, 2131230986, 2131230987,
            2131230988, 2131230989, 2131230990, 2131230991, 2131230992, 2131230993, 2131230994, 2131230995, 2131230996,
            2131230997, 2131230998, 2131230999, 2131231000, 2131231001, 2131231002};

    /**
     * 175 consecutive entries, used for type 2. The same index-to-tag rule applies.
     */
    private static int[] largeIds = {2131231237, 2131231238, 2131231239, 2131231240, 2131231241, 2131231242, 2131231243,
            2131231244, 2131231245, 2131231246, 2131231247, 2131231248, 2131231249, 2131231250, 2131231251, 2131231252,
            2131231253, 2131231254, 2131231255, 2131231256, 2131231257, 2131231258, 2131231259, 2131231260, 2131231261,
            2131231262, 2131231263, 2131231264, 2131231265, 2131231266, 2131231267, 2131231268, 2131231269, 2131231270,
            2131231271, 2131231272, 2131231273, 2131231274, 2131231275, 2131231276, 2131231277, 2131231278, 2131231279,
            2131231280, 2131231281, 2131231282, 2131231283, 2131231284, 2131231285, 2131231286, 2131231287, 2131231288,
            2131231289, 2131231290, 2131231291, 2131231292, 2131231293, 2131231294, 2131231295, 2131231296, 2131231297,
            2131231298, 2131231299, 2131231300, 2131231301, 2131231302, 2131231303, 2131231304, 2131231305, 2131231306,
            2131231307, 2131231308, 2131231309, 2131231310, 2131231311, 2131231312, 2131231313, 2131231314, 2131231315,
            2131231316, 2131231317, 2131231318, 2131231319, 2131231320, 2131231321, 2131231322, 2131231323, 2131231324,
            2131231325, 2131231326, 2131231327, 2131231328, 2131231329, 2131231330, 2131231331, 2131231332, 2131231333,
            2131231334, 2131231335, 2131231336, 2131231337, 2131231338, 2131231339, 2131231340, 2131231341, 2131231342,
            2131231343, 2131231344, 2131231345, 2131231346, 2131231347, 2131231348, 2131231349, 2131231350, 2131231351,
            2131231352, 2131231353, 2131231354, 2131231355, 2131231356, 2131231357, 2131231358, 2131231359, 2131231360,
            2131231361, 2131231362, 2131231363, 2131231364, 2131231365, 2131231366, 2131231367, 2131231368, 2131231369,
            2131231370, 2131231371, 2131231372, 2131231373, 2131231374, 2131231375, 2131231376, 2131231377, 2131231378,
            2131231379, 2131231380, 2131231381, 2131231382, 2131231383, 2131231384, 2131231385, 2131231386, 2131231387,
            2131231388, 2131231389, 2131231390, 2131231391, 2131231392, 2131231393, 2131231394, 2131231395, 2131231396,
            2131231397, 2131231398, 2131231399, 2131231400, 2131231401, 2131231402, 2131231403, 2131231404, 2131231405,
            2131231406, 2131231407, 2131231408, 2131231409, 2131231410, 2131231411};

    /**
     * 145 consecutive entries, used for type 3. The same index-to-tag rule applies.
     */
    private static int[] smallIds = {2131231005, 2131231006, 2131231007, 2131231008, 2131231009, 2131231010, 2131231011,
            2131231012, 2131231013, 2131231014, 2131231015, 2131231016, 2131231017, 2131231018, 2131231019, 2131231020,
            2131231021, 2131231022, 2131231023, 2131231024, 2131231025, 2131231026, 2131231027, 2131231028, 2131231029,
            2131231030, 2131231031, 2131231032, 2131231033, 2131231034, 2131231035, 2131231036, 2131231037, 2131231038,
            2131231039, 2131231040, 2131231041, 2131231042, 2131231043, 2131231044, 2131231045, 2131231046, 2131231047,
            2131231048, 2131231049, 2131231050, 2131231051, 2131231052, 2131231053, 2131231054, 2131231055, 2131231056,
            2131231057, 2131231058, 2131231059, 2131231060, 2131231061, 2131231062, 2131231063, 2131231064, 2131231065,
            2131231066, 2131231067, 2131231068, 2131231069, 2131231070, 2131231071, 2131231072, 2131231073, 2131231074,
            2131231075, 2131231076, 2131231077, 2131231078, 2131231079, 2131231080, 2131231081, 2131231082, 2131231083,
            2131231084, 2131231085, 2131231086, 2131231087, 2131231088, 2131231089, 2131231090, 2131231091, 2131231092,
            2131231093, 2131231094, 2131231095, 2131231096, 2131231097, 2131231098, 2131231099, 2131231100, 2131231101,
            2131231102, 2131231103, 2131231104, 2131231105, 2131231106, 2131231107, 2131231108, 2131231109, 2131231110,
            2131231111, 2131231112, 2131231113, 2131231114, 2131231115, 2131231116, 2131231117, 2131231118, 2131231119,
            2131231120, 2131231121, 2131231122, 2131231123, 2131231124, 2131231125, 2131231126, 2131231127, 2131231128,
            2131231129, 2131231130, 2131231131, 2131231132, 2131231133, 2131231134, 2131231135, 2131231136, 2131231137,
            2131231138, 2131231139, 2131231140, 2131231141, 2131231142, 2131231143, 2131231144, 2131231145, 2131231146,
            2131231147, 2131231148, 2131231149};


    /**
     * 59 consecutive entries, used for type 1. The same index-to-tag rule applies.
     */
    private static int[] altIds = {2131231504, 2131231505, 2131231506, 2131231507, 2131231508, 2131231509, 2131231510,
            2131231511, 2131231512, 2131231513, 2131231514, 2131231515, 2131231516, 2131231517, 2131231518, 2131231519,
            2131231520, 2131231521, 2131231522, 2131231523, 2131231524, 2131231525, 2131231526, 2131231527, 2131231528,
            2131231529, 2131231530, 2131231531, 2131231532, 2131231533, 2131231534, 2131231535, 2131231536, 2131231537,
            2131231538, 2131231539, 2131231540, 2131231541, 2131231542, 2131231543, 2131231544, 2131231545, 2131231546,
            2131231547, 2131231548, 2131231549, 2131231550, 2131231551, 2131231552, 2131231553, 2131231554, 2131231555,
            2131231556, 2131231557, 2131231558, 2131231559, 2131231560, 2131231561, 2131231562};

    private Context context;
    private int iconSize;
    private int type;

    /**
     * Returns the shared static array itself, so a caller that writes into it changes every
     * adapter instance.
     */
    public static int[] getSmallIds() {
        return smallIds;
    }

    public static int[] getDefaultIds() {
        return defaultIds;
    }

    /**
     * Maps type 3 to small, 2 to large and 1 to alt. Type 0 and any other value fall back to the
     * default table, so an unknown type never throws here.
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

    public static int[] getAltIds() {
        return altIds;
    }

    public static int[] getLargeIds() {
        return largeIds;
    }

    /**
     * Only types 3, 2 and 0 append digits. Type 1 and any unlisted type keep the bare "[:s_"
     * prefix.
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
     * The dimension is truncated to whole pixels and used for both cell width and height.
     */
    public StickerGridAdapter(Context context, int type) {
        this.context = context;
        this.type = type;
        iconSize = (int) context.getResources().getDimension(R.dimen.grid_icon_size);
    }

    /**
     * Count and every cell depend on type, and nothing here notifies the view, so the caller has
     * to call notifyDataSetChanged after changing it.
     */
    public void setType(int type) {
        this.type = type;
    }
    @Override
    public int getCount() {
        return selectIds().length;
    }

    /**
     * Returns the position itself, boxed, not the resource id.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * The item id is the drawable resource id of the cell. The position must be below getCount for
     * the current type.
     */
    @Override
    public long getItemId(int position) {
        return selectIds()[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Layout params are set only on new views. A recycled view keeps the size it was created
        // with.
        if (convertView == null) {

            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));

        } else {
            imageView = (ImageView) convertView;
        }

        // Image and tag are set on every call because a recycled view still holds the previous
        // cell's values.
        imageView.setImageResource(selectIds()[position]);

        // Type 1 pads the first nine numbers with a leading zero
        String prefix = tagPrefix();
        if (type == 1 && position < 9) {
            prefix += "0";
        }

        // Tag examples: type 0 at position 4 gives "[:s_105:]", type 2 at position 11 gives
        // "[:s_2012:]", type 1 at position 0 gives "[:s_01:]" and at position 9 gives "[:s_10:]".
        imageView.setTag(prefix + (position + 1) + ":]");

        return imageView;

    }

}
