/*
 * Maps an action id to the drawable shown as that action's menu icon. The public method delegates
 * to a private switch, and an id with no matching case throws an exception instead of getting a
 * default icon.
 */
package yo.host.ui.landscape.cover;

import yo.app.R;

public final class ActionIconMapper {

    public final static int mapToIconResId(int actionId) {
        return resolveIconResId(actionId);
    }

    private final static int resolveIconResId(int actionId) {
        int result;

        // Each case value is a single power of two, which matches ActionMenuHelper testing the
        // same ids with hasFlag. Any other id, including zero or a combination of several flags,
        // reaches the default branch and throws IllegalArgumentException.
        switch (actionId) {
            case 4096:
                result = R.drawable.ic_delete_white_24dp;
                break;
            case 16:
                result = R.drawable.ic_share_grey600_24dp;
                break;
            case 268435456:
                result = R.drawable.ic_baseline_touch_app_24_v;
                break;
            case 256:
                result = R.drawable.ic_baseline_comment_24_v;
                break;
            case 16777216:
                result = R.drawable.ic_outline_border_color_24_v;
                break;
            case 1:
                result = R.drawable.ic_baseline_tune_24_v;
                break;
            case 65536:
                result = R.drawable.ic_baseline_crop_free_24_v;
                break;
            case 1048576:
                result = R.drawable.ic_baseline_horizontal_rule_24_v;
                break;
            default:
                throw new IllegalArgumentException("Unknown action id");
        }
        return result;
    }
}
