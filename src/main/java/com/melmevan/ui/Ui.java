/*
 * Builds Android views in code, such as text views, rows, columns, cards, chips, buttons, icons,
 * badges, spacers and rounded backgrounds, sized mostly in dp and colored from theme attributes.
 * Every color passes through color(), dp sizes through dp(), and typefaces through asset(), which
 * keeps each loaded font file in a static map so later calls reuse it. The margin() and weight()
 * helpers change layout params that already exist, so a view must first be added to a LinearLayout
 * or given params. Text defaults to right-to-left direction, and number() switches amounts to
 * left-to-right.
 */
package com.melmevan.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melmevan.R;

import java.util.HashMap;

/**
 * Small UI toolkit. Colors are resolved through theme attributes, and the
 * Tajawal fonts are loaded from assets through a shared Typeface cache.
 */
public final class Ui {

    /**
     * Keyed by asset file name and shared by all contexts. Only fonts that load are stored, so a
     * file that fails to load is tried again on every call.
     */
    private static final HashMap<String, Typeface> FONT_CACHE = new HashMap<>();

    private Ui() {}

    /**
     * Multiplies by the screen density and rounds to the nearest pixel; for example, 16dp at
     * density 2.75 is 44.0, which gives 44 pixels.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The final true follows references, so an attribute that points at a color is resolved. A
     * literal color int is returned as is. A color that is still stored as a resource, such as a
     * color state list, is read through its resource id.
     */
    public static int color(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, typedValue, true)) {
            if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return typedValue.data;
            }
            if (typedValue.resourceId != 0) {
                return context.getResources().getColor(typedValue.resourceId, context.getTheme());
            }
        }
        // Opaque black is returned when the attribute is missing from the theme or does not hold a
        // color.
        return Color.BLACK;
    }

    /**
     * Checks the cache before touching assets, and reads files from the "fonts/" folder. A
     * RuntimeException or a null face returns the fallback without caching it, so the fallback
     * never takes the file's place in the map.
     */
    private static Typeface asset(Context context, String fileName, Typeface fallback) {
        Typeface cached = FONT_CACHE.get(fileName);
        if (cached != null) {
            return cached;
        }
        try {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fileName);
            if (typeface != null) {
                FONT_CACHE.put(fileName, typeface);
                return typeface;
            }
        } catch (RuntimeException ignored) {
            // Fall through to the default face.
        }
        return fallback;
    }

    public static Typeface regular(Context context) {
        return asset(context, "tajawal_regular.ttf", Typeface.SANS_SERIF);
    }

    public static Typeface medium(Context context) {
        return asset(context, "tajawal_medium.ttf", Typeface.SANS_SERIF);
    }

    public static Typeface bold(Context context) {
        // Bold falls back to the platform bold face, while regular and medium fall back to plain
        // sans-serif.
        return asset(context, "tajawal_bold.ttf", Typeface.DEFAULT_BOLD);
    }

    public static TextView text(Context context, String value, float sp, int colorAttr, boolean bold) {
        TextView textView = new TextView(context);
        // A null value is shown as empty text instead of being passed on.
        textView.setText(value == null ? "" : value);
        textView.setTextSize(sp);
        textView.setTextColor(color(context, colorAttr));
        textView.setTypeface(bold ? bold(context) : regular(context));
        // Drops the extra top and bottom padding a font adds, so the text sits tight in its
        // bounds. The 1.25 multiplier then spaces out wrapped lines.
        textView.setIncludeFontPadding(false);
        // Right-to-left is the default for every helper built on this method, including buttons,
        // chips and empty states.
        textView.setTextDirection(View.TEXT_DIRECTION_RTL);
        textView.setLineSpacing(0f, 1.25f);
        return textView;
    }

    /**
     * A text view intended for amounts: always bold and rendered
     * left-to-right.
     */
    public static TextView number(Context context, String value, float sp, int colorAttr) {
        TextView textView = text(context, value, sp, colorAttr, true);
        // Overrides the right-to-left direction set by text(), so digits and signs keep their
        // left-to-right order.
        textView.setTextDirection(View.TEXT_DIRECTION_LTR);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Lets a long amount wrap over several lines instead of being cut to one line.
        textView.setSingleLine(false);
        return textView;
    }

    public static LinearLayout row(Context context, int gravity) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(gravity);
        // Children are laid out starting from the right, whatever the device locale is.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return layout;
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        return layout;
    }

    public static LinearLayout card(Context context) {
        LinearLayout card = column(context);
        card.setBackgroundResource(R.drawable.bg_card);
        // Adds 16dp of padding on all four sides of the bg_card background.
        int p = dp(context, 16);
        card.setPadding(p, p, p, p);
        return card;
    }

    public static GradientDrawable rounded(Context context, int colorAttr, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color(context, colorAttr));
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    public static GradientDrawable roundedSoft(Context context, int colorAttr, float radiusDp, int strokeAttr) {
        GradientDrawable drawable = rounded(context, colorAttr, radiusDp);
        // Adds a 1dp outline in the stroke color on top of the fill and radius from rounded().
        drawable.setStroke(dp(context, 1), color(context, strokeAttr));
        return drawable;
    }

    public static TextView button(Context context, String label, int backgroundRes, int textColorAttr) {
        TextView button = text(context, label, 15f, textColorAttr, true);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(backgroundRes);
        int hp = dp(context, 16);
        int vp = dp(context, 13);
        button.setPadding(hp, vp, hp, vp);
        button.setClickable(true);
        button.setFocusable(true);
        return button;
    }

    public static TextView chip(Context context, String label, boolean active) {
        // An active chip gets the primary color, bold text and the selected background. An
        // inactive chip gets muted regular text on the plain chip background.
        TextView chip = text(context, label, 13.5f,
                active ? R.attr.c_primary : R.attr.c_text_muted, active);
        chip.setGravity(Gravity.CENTER);
        chip.setBackgroundResource(active ? R.drawable.bg_chip_selected : R.drawable.bg_chip);
        int hp = dp(context, 14);
        int vp = dp(context, 8);
        chip.setPadding(hp, vp, hp, vp);
        chip.setClickable(true);
        chip.setFocusable(true);
        return chip;
    }

    /**
     * Tints the image with the theme color and gives it square LinearLayout params of the given
     * size, so it fits in rows and columns without more setup.
     */
    public static ImageView icon(Context context, int drawable, int colorAttr, float sizeDp) {
        ImageView iv = new ImageView(context);
        iv.setImageResource(drawable);
        iv.setColorFilter(color(context, colorAttr));
        int size = dp(context, sizeDp);
        iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return iv;
    }

    /**
     * Draws a 40dp circle in the background color with a 20dp tinted icon centered inside it.
     */
    public static View badge(Context context, int drawable, int colorAttr, int bgAttr) {
        LinearLayout badge = new LinearLayout(context);
        badge.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color(context, bgAttr));
        badge.setBackground(circle);
        int size = dp(context, 40);
        badge.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        badge.addView(icon(context, drawable, colorAttr, 20));
        return badge;
    }

    public static View spacer(Context context, float heightDp) {
        View spacer = new View(context);
        // Uses a 1-pixel width so the view takes up space only vertically. hspacer() does the same
        // with its dimensions swapped.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(1, dp(context, heightDp)));
        return spacer;
    }

    public static View hspacer(Context context, float widthDp) {
        View spacer = new View(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(dp(context, widthDp), 1));
        return spacer;
    }

    public static View divider(Context context) {
        View line = new View(context);
        // The line spans the parent, with 10dp above and below it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1));
        lp.topMargin = dp(context, 10);
        lp.bottomMargin = dp(context, 10);
        line.setLayoutParams(lp);
        line.setBackgroundColor(color(context, R.attr.c_border));
        return line;
    }

    public static LinearLayout.LayoutParams lp(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Does nothing if the view has no layout params yet. LinearLayout params are set again to
     * request a new layout, while other margin params are only changed in place.
     */
    public static void margin(View view, int leftDp, int topDp, int rightDp, int bottomDp) {
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        if (raw instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) raw;
            lp.setMargins(dp(view.getContext(), leftDp), dp(view.getContext(), topDp),
                    dp(view.getContext(), rightDp), dp(view.getContext(), bottomDp));
            view.setLayoutParams(lp);
        } else if (raw instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) raw;
            mlp.setMargins(dp(view.getContext(), leftDp), dp(view.getContext(), topDp),
                    dp(view.getContext(), rightDp), dp(view.getContext(), bottomDp));
        }
    }

    /**
     * A width of 0 lets the weight alone share out the horizontal space, so this suits children of
     * a horizontal row. Views without LinearLayout params are left unchanged.
     */
    public static void weight(View view, float weight) {
        ViewGroup.LayoutParams raw = view.getLayoutParams();
        if (raw instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) raw;
            lp.weight = weight;
            lp.width = 0;
            view.setLayoutParams(raw);
        }
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** A centered empty-state block with an icon, a title and a subtitle. */
    public static View emptyState(Context context, int iconRes, String title, String subtitle) {
        LinearLayout box = column(context);
        box.setGravity(Gravity.CENTER);
        int p = dp(context, 24);
        box.setPadding(p, dp(context, 36), p, dp(context, 36));

        // icon() sets its own layout params, so it can be added straight away.
        box.addView(icon(context, iconRes, R.attr.c_text_muted, 40));

        TextView t = text(context, title, 16f, R.attr.c_text, true);
        t.setGravity(Gravity.CENTER);
        box.addView(t);
        // Runs after addView because the fresh TextView gets LinearLayout params only when it is
        // added. Called before that, margin() would find no params and do nothing.
        margin(t, 0, 12, 0, 0);

        TextView s = text(context, subtitle, 13.5f, R.attr.c_text_muted, false);
        s.setGravity(Gravity.CENTER);
        box.addView(s);
        margin(s, 0, 6, 0, 0);
        return box;
    }

    /** Returns the given color with its alpha set to the given fraction. */
    public static int alpha(int color, float fraction) {
        // The fraction is scaled and truncated, so 0.5 gives 127 and 1.0 gives 255. The input
        // color's own alpha is replaced, and its red, green and blue are kept.
        int a = (int) (fraction * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }
}
