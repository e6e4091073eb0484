/*
 * A collapsible section header in the weather settings list, with a title, a tag and a subtitle
 * that starts empty.
 */
package yo.host.ui.weather.settings;

import kotlin.jvm.internal.Intrinsics;

public final class HeaderListItem extends WeatherListItem {
    private boolean collapsed;
    private String subtitle;

    public HeaderListItem(CharSequence title, String tag) {
        // Mask 4 makes the base text null; setText then installs the title.
        super(WeatherItemType.TYPE_HEADER, tag, null, 4, null);
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(tag, "tag");
        setText(title);
        this.subtitle = "";
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final boolean isCollapsed() {
        return this.collapsed;
    }

    public final void setSubtitle(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.subtitle = str;
    }

    public final void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }
}
