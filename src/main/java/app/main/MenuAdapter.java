/*
 * A list adapter for overflow menu items that picks a row layout for each item type and fills in
 * its title, summary, colours, icon or emoji and an ad mark. Type 1 gets the separator layout,
 * type 3 the buy-unlimited layout, and every other type the standard item layout. Only rows of
 * type 0, 3 and 4 are filled; other types are returned as inflated. A recycled row is filled in
 * place and inflated only when none is passed in.
 */
package app.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.platform.DrawableUtils;

import app.resources.ColorIds;

import java.util.List;

import app.menu.OverflowMenuItem;

import crash.CrashReporter;

import yo.app.R;
import yo.lib.mp.model.YoModel;

import config.AppConfig;

public class MenuAdapter extends BaseAdapter {
    private final Activity activity;
    private final List<OverflowMenuItem> items;
    private LayoutInflater inflater;

    public MenuAdapter(Activity activity, List<OverflowMenuItem> menuItems) {
        this.activity = activity;
        this.items = menuItems;
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
    }

    /**
     * Example: type 1 gives the separator, type 3 the buy-unlimited row, and types 0, 2 and 4 the
     * standard row.
     */
    private View inflateItemView(ViewGroup parent, int kind) {
        if (kind != 1) {
            if (kind != 3) {
                if (kind != 4) {
                    return this.inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
                }
                return this.inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
            }
            return this.inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
        }
        return this.inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int i) {
        return this.items.get(i);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    /**
     * ListView requires getItemViewType to fall in 0 to 4, so every item type must be below 5.
     */
    public int getViewTypeCount() {
        return 5;
    }

    public int getItemViewType(int i) {
        return this.items.get(i).type;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        OverflowMenuItem item = this.items.get(i);
        if (view == null) {
            view = inflateItemView(viewGroup, item.type);
        }
        // A row with no activity is reported and returned without its fields filled in.
        if (this.activity == null) {
            CrashReporter.Companion.report(new RuntimeException("Activity null"));
            return view;
        }
        int itemType = item.type;
        if (itemType == 0 || itemType == 3 || itemType == 4) {
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView summary = (TextView) view.findViewById(R.id.summary);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView emoji = (TextView) view.findViewById(R.id.emoji);
            // -1 means no colour, and the layout's default is kept.
            if (item.getBackgroundColor() != -1) view.setBackgroundColor((int) item.getBackgroundColor());
            if (item.getTextColor() != -1) title.setTextColor((int) item.getTextColor());
            // Typeface style 1 is BOLD and 0 is NORMAL.
            title.setTypeface(null, item.isBold ? 1 : 0);
            title.setText(item.title);
            if (summary != null) summary.setText(item.summary);

            // the notification item is marked as an ad unless remote config says otherwise
            boolean isValidNotification = false;
            if (item.id == "notification") {
                isValidNotification = !YoModel.getRemoteConfig().getBoolean("overflow_notification_not_ad");
            }

            // Type 3 rows always show the ad mark; the notification item shows it only as the
            // remote config decides.
            if (item.type == 3 || isValidNotification) {
                TextView adMark = (TextView) view.findViewById(R.id.ad_mark);
                if (adMark != null) {
                    String adMarkValue = AppConfig.localize("Advertising");
                    // When the localized text is exactly "Advertising", the shorter "Ad" is shown
                    // instead.
                    if ("Advertising".equals(adMarkValue)) {
                        adMarkValue = "Ad";
                    }
                    adMark.setText(adMarkValue);
                }
            }
            // 8 is View.GONE and 0 is View.VISIBLE: the icon hides when the item has an emoji, and
            // the emoji view hides when it has none.
            icon.setVisibility(item.emoji != null ? 8 : 0);
            if (emoji != null) {
                emoji.setVisibility(item.emoji == null ? 8 : 0);
            }
            if (item.iconName != null) {
                int iconRes = IconMap.instance.getIconResId(item.iconName);
                // Icons keep their own colours in these cases; only type 0 rows without
                // keepIconColors are tinted with ColorIds.colorRes2.
                if (item.keepIconColors || item.type != 0 || item.id == "test" || item.id == "notification") {
                    icon.setImageResource(iconRes);
                } else {
                    icon.setImageDrawable(DrawableUtils.getTintedDrawable(this.activity, iconRes, ColorIds.colorRes2));
                }
            } else if (item.emoji == null || emoji == null) {
                icon.setImageDrawable(null);
            } else {
                emoji.setText(item.emoji);
            }
        }
        return view;
    }
}
