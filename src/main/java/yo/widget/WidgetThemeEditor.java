/*
 * Drives the widget theme settings screen: it binds the two color boxes, the theme preview items
 * and the icon style items in the activity, writes the chosen look into a WidgetContext and
 * notifies listeners through two RewardState fields. setSettings and setDefaults must be called
 * before bindViews, which takes the starting theme from the defaults and draws both item lists. A
 * theme click goes through selectTheme, which lets applyTheme rewrite the settings and
 * currentTheme, redraws both lists and then dispatches on themeSelector. An icon click switches to
 * THEME_CUSTOM and dispatches on shapeSelector. currentTheme and selectedIconType are the shared
 * state that decides which items show as activated and what getIconType returns.
 */
package yo.widget;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import theming.DrawableUtil;
import theming.ThemeColors;
import theming.ThemeUtil;

import icons.IconConstants;

import java.util.List;

import app.values.RewardState;
import config.AppConfig;
import ui.ViewGroupUtil;
import ui.ViewUtil;
import yo.app.R;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.widget.view.ColorBoxTextView;

public class WidgetThemeEditor {

    private final Activity activity;
    /**
     * Set in bindViews; applyTheme and the setBox methods use both boxes, so calling them before
     * bindViews would dereference null.
     */
    private ColorBoxTextView backgroundColorBox;
    private ColorBoxTextView textColorBox;
    /**
     * Dispatched with the selected icon type
     */
    public RewardState shapeSelector = new RewardState();

    /**
     * Dispatched with the selected theme
     */
    public RewardState themeSelector = new RewardState();
    /**
     * Picks the alternate text color of the device theme preview, set from outside
     */
    private boolean dayNight;

    /**
     * Icon style picked among the custom icon items; it only affects the result while currentTheme
     * is THEME_CUSTOM.
     */
    private String selectedIconType = "shape";
    /**
     * Target of every change made by applyTheme and the source of the starting colors for the
     * color picker; it must be supplied through setSettings before any theme or color interaction.
     */
    private WidgetContext settings;
    /**
     * Theme that the item lists mark as activated; bindViews replaces this initial value with the
     * theme from the defaults.
     */
    private WidgetContext.ThemeType currentTheme = WidgetContext.ThemeType.THEME_DARK;
    /**
     * Only read in bindViews, for the starting theme and the initial colors of the two boxes.
     */
    private WidgetContext defaults;

    public WidgetThemeEditor(Activity activity) {
        this.activity = activity;
    }

    /**
     * The dialog id is the clicked box's view id, so it tells which color is being edited; the
     * start color is forced opaque, e.g. 0x00112233 becomes 0xFF112233, because the alpha slider
     * is hidden.
     */
    private void openColorPicker(int id) {
        int color = id == R.id.background_color ? settings.backgroundColor : settings.textColor;
        com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder().setDialogType(0).setShowAlphaSlider(false).setDialogId(id).setColor(color | 0xff000000).show((androidx.fragment.app.FragmentActivity) activity);
    }

    /**
     * Restyles every theme preview item and marks only the one matching currentTheme as activated;
     * it runs again after each theme change so the highlight follows the selection.
     */
    private void setupThemeItems() {
        List<View> list = ViewGroupUtil.getChildren((ViewGroup)activity.findViewById(R.id.predefined_themes));
        // The device theme item takes part only from API 31; bindViews hides its container on
        // older systems.
        if (Build.VERSION.SDK_INT>=31) {
            list.add(activity.findViewById(R.id.device_theme_item));
        }
        for (int i = 0; i < list.size(); i++) {
            ViewGroup itemView = (ViewGroup) list.get(i);
            View content = itemView.findViewById(R.id.content_container);
            content.setBackgroundResource(R.drawable.widget_theme_background);
            // Keyboard or D-pad focus is mirrored onto the selected state of the whole item.
            itemView.setOnFocusChangeListener((View v, boolean hasFocus) -> onThemeFocusChanged(itemView, v, hasFocus));
            TextView textView = itemView.findViewById(R.id.text);
            // Every preview shows the same sample temperature of 5 degrees so the items differ
            // only in their colors.
            textView.setText(WeatherUtil.formatTemperature(5.0f, false, true));
            textView.setTextColor(Color.WHITE);

            ImageView iconView = itemView.findViewById(R.id.icon);

            WidgetContext.ThemeType themeType;
            if (itemView.getId() == R.id.dark_theme_item) {
                themeType = WidgetContext.ThemeType.THEME_DARK;
                androidx.core.widget.ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
            } else if (itemView.getId() == R.id.dark_with_color_theme_item) {
                themeType = WidgetContext.ThemeType.THEME_DARK_COLOR;
            } else if (itemView.getId() == R.id.light_theme_item) {
                themeType = WidgetContext.ThemeType.THEME_LIGHT;
                content.setBackground(DrawableUtil.createTinted(activity, R.drawable.widget_theme_background, Color.parseColor("#ffe6e6e6")));
                textView.setTextColor(0xFF303030);
            } else if (itemView.getId() == R.id.device_theme_item) {
                themeType = WidgetContext.ThemeType.THEME_DEVICE;

                // Text colors for the device preview come from the platform DayNight theme, while
                // the background tint is taken from an app color resource.
                ThemeColors d = ThemeUtil.resolveColors(activity, android.R.style.Theme_DeviceDefault_DayNight, new int[] {
                        android.R.attr.colorAccent,
                        android.R.attr.colorBackground,
                        android.R.attr.textColorPrimary,
                });
                int accentColor = activity.getResources().getColor(R.color.dynamic_background_color);
                content.setBackground(DrawableUtil.createTinted(activity, R.drawable.widget_theme_background, accentColor));
                {
                    int color = d.textColor;
                    // setDayNight must be called before this runs for the alternate text color to
                    // show up.
                    if (dayNight) {
                        color = d.dayNightTextColor;
                    }
                    textView.setTextColor(color);
                }
            } else {
                // Each child of the predefined themes group has to be one of the four known items;
                // any other child stops setup with an Error.
                throw new Error("NOT implemented");
            }

            // The tag holds the theme id of the item.
            itemView.setTag(themeType.id);

            // Exactly the item equal to currentTheme is activated; while the theme is THEME_CUSTOM
            // none of the four items matches, so none is highlighted.
            itemView.setActivated(themeType == currentTheme);
            itemView.setOnClickListener((View v) -> onThemeClicked(themeType, v));

            // The whole device theme container, not only the item, is made clickable and selects
            // the same theme.
            if (themeType == WidgetContext.ThemeType.THEME_DEVICE) {
                activity.findViewById(R.id.device_theme_container).setOnClickListener((View v) -> onDeviceThemeClicked(themeType, v));
            }
        }
    }

    /**
     * Central path for a theme click: update settings and state, redraw both lists, then notify
     * listeners, so listeners see settings that are already updated.
     */
    private void selectTheme(WidgetContext.ThemeType themeType) {
        // When switching to THEME_CUSTOM, the icon style is seeded from the theme being left: dark
        // gives shape, light gives color, and other themes keep the previous selection.
        if (themeType == WidgetContext.ThemeType.THEME_CUSTOM) {
            if (currentTheme == WidgetContext.ThemeType.THEME_DARK) {
                setSelectedIconType("shape");
            }
            else if (currentTheme == WidgetContext.ThemeType.THEME_LIGHT) {
                setSelectedIconType("color");
            }
        }
        applyTheme(themeType);
        setupThemeItems();
        setupIconItems();
        themeSelector.dispatch(themeType);
    }

    private void onBackgroundColorClicked(View v) {
        openColorPicker(v.getId());
    }

    private void onTextColorClicked(View v) {
        openColorPicker(v.getId());
    }

    /**
     * Same focus-to-selected mirroring as for the theme items.
     */
    private static void onIconFocusChanged(ViewGroup itemView, View view, boolean hasFocus) {
        itemView.setSelected(hasFocus);
    }

    /**
     * The item's tag, written in setupIconItems, gives the icon style; the theme items are only
     * redrawn when the theme actually changes to THEME_CUSTOM.
     */
    private void onCustomIconClicked(ViewGroup itemView, View v) {
        selectedIconType = (String)itemView.getTag();
        if (currentTheme != WidgetContext.ThemeType.THEME_CUSTOM) {
            // THEME_CUSTOM has no case in applyTheme, so the colors and icon set stay as they were
            // and only the theme fields change.
            applyTheme(WidgetContext.ThemeType.THEME_CUSTOM);
            setupThemeItems();
        }
        setupIconItems();
        // Dispatched last, after the icon items reflect the new choice.
        shapeSelector.dispatch(selectedIconType);
    }

    private static void onThemeFocusChanged(ViewGroup itemView, View v, boolean hasFocus) {
        itemView.setSelected(hasFocus);
    }

    private void onThemeClicked(WidgetContext.ThemeType themeType, View v) {
        selectTheme(themeType);
    }

    private void onDeviceThemeClicked(WidgetContext.ThemeType themeType, View v) {
        selectTheme(themeType);
    }

    /**
     * Restyles the three icon style items and rebinds their listeners; it must run after bindViews
     * and again whenever currentTheme or selectedIconType changes.
     */
    public void setupIconItems() {
        ViewGroup itemListView = activity.findViewById(R.id.icon_colors_items);
        for (int i = 0; i < itemListView.getChildCount(); i++) {
            ViewGroup itemView = (ViewGroup)itemListView.getChildAt(i);
            View content = itemView.findViewById(R.id.content_container);
            itemView.setOnFocusChangeListener((View v, boolean hasFocus) -> onIconFocusChanged(itemView, v, hasFocus));

            ImageView iconView = itemView.findViewById(R.id.icon);

            String iconType;
            if (itemView.getId() == R.id.shape_icon_item) {
                androidx.core.widget.ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.weather_icon_shape_tint)));
                content.setBackgroundResource(R.drawable.widget_theme_background);
                iconType = "shape";
            } else if (itemView.getId() == R.id.color_icon_item) {
                content.setBackground(DrawableUtil.createTinted(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                iconType = "color";
            } else if (itemView.getId() == R.id.color_bright_icon_item) {
                content.setBackground(DrawableUtil.createTinted(activity, R.drawable.widget_theme_background, Color.parseColor("#ffffffff")));
                iconView.setImageResource(IconConstants.COLOR_BRIGHT_ICON);
                iconType = "colorBright";
            } else {
                // Any other child of the icon items group stops setup with an Error.
                throw new Error("NOT implemented");
            }

            itemView.setTag(iconType);

            itemView.setOnClickListener((View v) -> onCustomIconClicked(itemView, v));
            // An icon item is highlighted only in THEME_CUSTOM and only if it matches the
            // selection, e.g. custom with "color" activates only the color item, while the dark
            // theme activates none.
            itemView.setActivated(currentTheme == WidgetContext.ThemeType.THEME_CUSTOM && iconType.equals(selectedIconType));
        }
    }

    public void setBackgroundBoxColor(int color) {
        backgroundColorBox.setBoxColor(color);
    }

    public void setTextBoxColor(int color) {
        textColorBox.setBoxColor(color);
    }

    /**
     * Writes a fixed look into the settings for the predefined themes; the device theme changes
     * only the icon set and keeps the existing colors, and any other theme changes no colors.
     */
    public void applyTheme(WidgetContext.ThemeType theme) {
        // Light uses 0.6 background alpha and dark grey text on white; both dark themes use 0.4
        // alpha and white text on dark blue, differing only in icon set.
        switch (theme) {
            case THEME_LIGHT:
                settings.setBackgroundAlpha(0.6f);
                settings.backgroundColor = 0xFFFFFFFF;
                settings.textColor = 0xFF303030;
                settings.setIconSet("color");
                break;
            case THEME_DARK:
                settings.setBackgroundAlpha(0.4f);
                settings.backgroundColor = 0xFF02192E;
                settings.textColor = 0xFFFFFFFF;
                settings.setIconSet("shape");
                break;
            case THEME_DARK_COLOR:
                settings.setBackgroundAlpha(0.4f);
                settings.backgroundColor = 0xFF02192E;
                settings.textColor = 0xFFFFFFFF;
                settings.setIconSet("colorBright");
                break;
            case THEME_DEVICE:
                settings.setIconSet("shape");
                break;
        }
        // The boxes always show the settings colors after the switch, including colors kept
        // unchanged.
        backgroundColorBox.setBoxColor(settings.backgroundColor);
        textColorBox.setBoxColor(settings.textColor);
        // Asking for the device theme below API 31 ends with an exception here.
        if (theme == WidgetContext.ThemeType.THEME_DEVICE && Build.VERSION.SDK_INT<31) {
            throw new IllegalArgumentException("Old devices can not have DEVICE theme");
        }
        // Both the settings and the editor's own state record the theme, so redraws and
        // getIconType agree with what was stored.
        settings.theme = theme;
        this.currentTheme = theme;
    }

    /**
     * Only shapeSelector is cleared; themeSelector keeps its listeners.
     */
    public void reset() {
        shapeSelector.removeAll();
    }

    /**
     * Predefined themes map to a fixed icon style; only THEME_CUSTOM falls through to
     * selectedIconType, where any value other than color or colorBright yields shape, e.g. custom
     * with "shape" or an unknown string returns "shape".
     */
    public String getIconType() {
        if (currentTheme == WidgetContext.ThemeType.THEME_LIGHT) {
            return "color";
        }
        if (currentTheme == WidgetContext.ThemeType.THEME_DARK || currentTheme == WidgetContext.ThemeType.THEME_DEVICE) {
            return "shape";
        }
        if (currentTheme == WidgetContext.ThemeType.THEME_DARK_COLOR) {
            return "colorBright";
        }
        if ("color".equals(selectedIconType)) {
            return "color";
        }
        if ("colorBright".equals(selectedIconType)) {
            return "colorBright";
        }
        return "shape";
    }

    public WidgetContext.ThemeType getCurrentTheme() {
        return this.currentTheme;
    }

    /**
     * Must come after setSettings and setDefaults, since it reads the defaults and draws items
     * that later clicks write into the settings.
     */
    public void bindViews() {
        backgroundColorBox = activity.findViewById(R.id.background_color);
        textColorBox = activity.findViewById(R.id.text_color);

        backgroundColorBox.setText(AppConfig.translate("Background color"));
        textColorBox.setText(AppConfig.translate("Text color"));
        TextView deviceTitleView = activity.findViewById(R.id.device_theme_title);
        deviceTitleView.setText(AppConfig.translate("System theme"));

        backgroundColorBox.setOnClickListener((View v) -> onBackgroundColorClicked(v));
        textColorBox.setOnClickListener((View v) -> onTextColorClicked(v));

        // The starting theme is taken from the defaults before the lists are drawn, so the right
        // item is highlighted on first display.
        currentTheme = defaults.theme;
        setupThemeItems();
        setupIconItems();
        // The boxes start from the defaults rather than from the settings object.
        backgroundColorBox.setBoxColor(defaults.backgroundColor);
        textColorBox.setBoxColor(defaults.textColor);
        ViewUtil.setVisible(activity.findViewById(R.id.device_theme_container), android.os.Build.VERSION.SDK_INT>=31);
    }

    /**
     * Redraws the icon items at once so the highlight matches the new value.
     */
    public void setSelectedIconType(String selectedIconType) {
        this.selectedIconType = selectedIconType;
        setupIconItems();
    }

    public void setSettings(WidgetContext settings) {
        this.settings = settings;
    }

    /**
     * Picks the alternate text color of the device theme preview, set from outside
     */
    public void setDayNight(boolean value) {
        dayNight = value;
    }

    /**
     * Must be set before bindViews, which reads it directly.
     */
    public void setDefaults(WidgetContext value) {
        defaults = value;
    }
}
