/*
 * Builds one selectable row of the style editor: the theme name, a "Selected" caption, a check
 * mark and a small status-bar sample. The sample shows a clock, Wi-Fi and mobile glyphs, a battery
 * and, when needed, a percentage. The constructor creates the fixed views once, and render() must
 * run afterwards to show the selection and rebuild the sample. A selected row previews the style
 * that Style loads. Unselected rows build their preset or last custom JSON in memory without
 * calling set(), so previews save nothing.
 */
package app.soul.status;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class StyleRow extends LinearLayout {
    final Main editor;
    final String theme;
    final TextView caption;
    final LinearLayout sample;
    final TextView check;

    StyleRow(Main editor, String theme, Runnable select) {
        super(editor);
        this.editor = editor;
        this.theme = theme;
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(13), dp(12), dp(9), dp(12));
        setMinimumHeight(dp(68));
        setFocusable(true);
        // A click only runs the callback; the row's look changes when render() is called.
        setOnClickListener(ignored -> select.run());
        LinearLayout labels = new LinearLayout(editor);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(EditorUi.type(
            editor, theme, 16, editor.fore, true));
        caption = EditorUi.type(
            editor, "Selected", 12, editor.secondary, false);
        labels.addView(caption, EditorUi.space(editor, 3));
        // Width 0 with weight 1 lets the labels take whatever space the sample and check leave.
        addView(labels, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        sample = new LinearLayout(editor);
        sample.setGravity(Gravity.CENTER_VERTICAL);
        // Forced left-to-right so the clock stays on the left in right-to-left locales.
        sample.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        sample.setBackground(editor.surface(0xFF231F36, 14));
        sample.setPadding(dp(10), 0, dp(10), 0);
        int available = editor.getResources().getConfiguration().screenWidthDp;
        // The width is clamped to 122–176 dp: a 360 dp screen gives 175, a 300 dp screen gives 122
        // and a 400 dp screen gives 176.
        int sampleWidth = Math.max(122, Math.min(176, available - 185));
        addView(sample, new LayoutParams(dp(sampleWidth), dp(40)));
        check = EditorUi.type(editor, "✓", 18, editor.accent, true);
        check.setGravity(Gravity.CENTER);
        addView(check, dp(24), dp(36));
    }

    int dp(int value) {
        return editor.dp(value);
    }

    void render(boolean selected) {
        setSelected(selected);
        setContentDescription(theme + (selected ? ", selected" : ""));
        // The caption collapses with GONE, while the check uses INVISIBLE so its 24 dp slot stays
        // and the sample does not shift.
        caption.setVisibility(selected ? View.VISIBLE : View.GONE);
        check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        sample.removeAllViews();
        Style style = new Style(editor);
        boolean iphone = theme.equals("iPhone");
        boolean custom = theme.equals("Custom");
        if (!selected) {
            try {
                if (custom) {
                    // Forcing "theme" to Custom makes custom() true, so percentageKey() reads
                    // "custom.percent"; malformed stored JSON drops to the catch and previews the
                    // Samsung preset.
                    style.data = new JSONObject(style.p.getString(
                        "lastCustom", Style.customDefaults().toString()))
                        .put("theme", "Custom");
                } else {
                    style.data = iphone ? Style.iphone() : Style.samsung();
                    // Unselected rows preview the last percentage position
                    // saved for their theme.
                    style.data.put(style.percentageKey(), style.p.getString(
                        iphone ? "lastIphonePercent" : "lastSamsungPercent",
                        iphone ? Style.SIDE : Style.INSIDE));
                }
            } catch (Exception bad) {
                style.data = Style.samsung();
            }
        }
        // This color draws the clock and signal glyphs; only Custom rows take it from custom.tint,
        // and everything else uses white.
        int ink = custom ? Style.color(
            style.get("custom.tint", "#FFFFFF"), 0xFFFFFFFF) : 0xFFFFFFFF;
        // batteryColor(80) is above the low threshold of 20, so the preview never shows the
        // low-battery tint.
        int tint = custom ? Style.color(
            style.batteryColor(80), ink) : ink;
        // Dark symbols get a light sample background.
        sample.setBackground(editor.surface(
            Color.luminance(ink) < 0.18
                ? 0xFFD7D3EB : 0xFF231F36, 14));
        // The layout width was set in pixels from dp, so sample widths of 122–149 dp count as
        // compact.
        boolean compact = sample.getLayoutParams().width < dp(150);
        int iconsize = compact ? 11 : 13;
        TextView clock = EditorUi.type(editor, "9:41", 14, ink, true);
        clock.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
            compact ? 12 : 14);
        clock.setTypeface(Strip.clockFace(editor, iphone));
        clock.setSingleLine();
        sample.addView(clock, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // iPhone shows Mobile before Wi-Fi; the other themes show Wi-Fi first.
        for (String kind : iphone
            ? new String[] {"Mobile", "Wi-Fi"} : new String[] {"Wi-Fi", "Mobile"}) {
            // Parsed as iphone || (custom && ...): a Custom row uses the iOS glyph per kind when
            // "custom.Wi-Fi" or "custom.Mobile" is "iOS".
            boolean ios = iphone || custom && style.get(
                "custom." + kind, "One UI").equals("iOS");
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.rightMargin = dp(
                compact ? 3 : iphone ? 4 : 6);
            sample.addView(new GalaxyGlyph(editor, kind, "", 4, ink,
                iconsize, "sans-serif", false, ios), params);
        }
        String batteryStyle = custom ? style.get("custom.battery", "Capsule")
            : iphone ? "iOS" : "One UI";
        View battery = CustomCell.percentageArt(editor, batteryStyle,
            80, false, tint, iconsize, "sans-serif", style.percentage());
        sample.addView(battery);
        // Only Beside battery adds a separate "80%" label; other positions are passed to
        // percentageArt through style.percentage().
        if (Style.SIDE.equals(style.percentage())) {
            TextView percentage = EditorUi.type(
                editor, "80%", 11, tint, true);
            percentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                compact ? 9 : 11);
            percentage.setPadding(dp(2), 0, 0, 0);
            sample.addView(percentage);
        }
    }
}
