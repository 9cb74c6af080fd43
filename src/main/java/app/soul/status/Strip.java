/*
 * Builds and draws a custom status bar row. drawValues reads the current Style and Signals and
 * paints the background through applyBackdrop. It then creates one view per enabled indicator key
 * with component and pins each one into a left, right or centre group around any display cutout.
 * The rebuild is skipped when a signature string of all layout inputs matches lastRender.
 * dispatchDraw and drawChild overlay a charging animation on the battery view for a fixed number
 * of frames and fade indicators that overlap it. The notification tube gets every frame, and
 * refresh is registered with Signals only while the view is attached.
 */
package app.soul.status;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontStyle;
import android.graphics.fonts.SystemFonts;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Strip extends FrameLayout {

    /**
     * Shared by all instances and filled lazily by clockFace, so whichever context is passed on
     * the first call builds the face that every later call gets.
     */
    private static Typeface samsungClock, iphoneClock;

    final Signals signals;
    final boolean preview;
    final NotificationTube notificationTube;
    /**
     * Its signature() goes into the render key and its tint() per group feeds component, so smart
     * colour changes only show after a rebuild.
     */
    final SmartColors smart = new SmartColors(this);
    boolean locked;
    /**
     * applyBackdrop sets solidLock when the lock backdrop is a gradient or uses SOLID, and
     * component then enforces contrast. overlayOnly on an unlocked strip turns on masking.
     * suppressBackdrop sends a locked strip down the CLEAR path.
     */
    boolean solidLock, overlayOnly, suppressBackdrop;
    LockBlend blend;
    int barColor;
    /**
     * Compared with Arrays.equals in updateMask, so a new array with the same contents counts as
     * unchanged.
     */
    int[] maskColors = new int[] {0xFF211E34, 0xFF211E34};
    /**
     * Signature of the last layout built by drawValues. Setting it to null forces the next call to
     * rebuild every child.
     */
    String lastRender;
    /**
     * Created once, so the same instance can be added to and removed from Signals.listeners and
     * also posted or cancelled.
     */
    final Runnable refresh = this::drawValues;
    private boolean allowPlugAnimation, customOne, animatePower;
    private String customAlign;
    /**
     * Stays -1 when no cutout rectangle falls inside the strip. drawValues rewrites it on every
     * pass that gets past the visibility and width checks.
     */
    private int motionTint, cutoutStart = -1;
    /**
     * Starts 10 s in the past, so elapsed time measured from it is already beyond any animation
     * window until replay moves it to now.
     */
    private long replayStart = -10_000;
    private ChargeMotion motion;
    private IslandCharge island;
    /**
     * Recomputed in each dispatchDraw and read by drawChild during the same frame.
     */
    private final RectF bounds = new RectF();
    private View batteryView;
    private float expansion;

    Strip(Context context, Signals signals, boolean preview) {
        super(context);
        this.signals = signals;
        this.preview = preview;
        setClipChildren(true);
        notificationTube = new NotificationTube(this);
    }

    boolean masking() {
        // The gradient mask applies only while unlocked. A locked strip takes the normal backdrop
        // path even in overlay-only mode.
        return overlayOnly && !locked;
    }

    void updateMask(int[] colors) {
        // Ignored unless masking. Identical colours keep the current drawable but still run
        // drawValues.
        if (!masking()) return;
        if (Arrays.equals(maskColors, colors)) {
            drawValues();
            return;
        }
        maskColors = colors;
        // A new drawable is needed here because applyBackdrop's masking branch leaves any existing
        // GradientDrawable alone, so this is the only place a new mask reaches the background.
        setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors));
        drawValues();
    }

    boolean coverNativeRow() {
        // The third argument is true only for a locked strip whose lock mode is anything other
        // than CLEAR.
        return LockBar.covers(locked, preview, locked && LockBlend.mode(getContext()) != LockBlend.CLEAR);
    }

    void applyBackdrop(Style style) {
        // Below API 30, when LegacyBar asks for a solid bar, the colour comes from the
        // android10.background style value. Nothing is replaced if the same solid colour is
        // already set and there is no blend, which avoids clearing lastRender.
        if (Build.VERSION.SDK_INT < 30
                && LegacyBar.useSolid(locked, masking(), SmartColors.enabled(getContext()))) {
            int color = LegacyBar.background(Style.color(style.get("android10.background", "#211E34"),
                    0xFF211E34));
            solidLock = false;
            if (blend == null && barColor == color && getBackground() instanceof ColorDrawable) return;
            blend = null;
            barColor = color;
            setBackground(new ColorDrawable(color));
            // component derives tints from barColor and blend, so any background change must force
            // a full rebuild.
            lastRender = null;
            return;
        }
        if (masking()) {
            // The blend is dropped and an existing gradient is left in place; lastRender is not
            // reset here.
            blend = null;
            solidLock = false;
            if (getBackground() instanceof GradientDrawable) return;
            setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, maskColors));
            return;
        }
        // The lock mode is read only for a real, locked, unsuppressed strip. Every other case uses
        // CLEAR, which reads no colours and falls through to the plain colour path.
        int mode = locked && !preview && !suppressBackdrop
                ? LockBlend.mode(getContext()) : LockBlend.CLEAR;
        int background = Style.color(style.get("background", "#00202020"), Color.TRANSPARENT);
        // CLEAR and SOLID read no gradient. Any other mode asks LockBlend.read, which may still
        // give null and then also falls through.
        int[] colors = mode == LockBlend.CLEAR || mode == LockBlend.SOLID ? null
                : LockBlend.read(getContext(), mode);
        solidLock = colors != null || mode == LockBlend.SOLID;
        if (colors != null) {
            // An existing blend with matching colours is reused. barColor takes the blend's Center
            // tone.
            if (blend == null || !blend.matches(colors)) {
                blend = new LockBlend(colors);
                barColor = blend.tone("Center");
                setBackground(blend);
                lastRender = null;
            }
            return;
        }
        // A real locked strip in CLEAR is transparent. Otherwise LockBar.color decides from
        // solidLock and the style background, which falls back to transparent when it can't be
        // parsed. A preview always lands here with CLEAR but takes the LockBar.color branch.
        int color = locked && !preview && mode == LockBlend.CLEAR ? Color.TRANSPARENT : LockBar.color(solidLock, background);
        if (blend == null && color == barColor && getBackground() instanceof ColorDrawable) return;
        blend = null;
        barColor = color;
        setBackground(new ColorDrawable(color));
        lastRender = null;
    }

    int dp(float value) {
        // Rounds to whole pixels. At density 2.75, dp(7) = round(19.25) = 19.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    float notificationTubeLimit(float width) {
        // When the recorded cutout start lies beyond the given width, the limit is 2 dp before the
        // cutout; otherwise it is 8 dp inside the right edge. Example at density 2: cutoutStart
        // 500 and width 300 give 496. With cutoutStart -1, any non-negative width takes the
        // right-edge case.
        return (cutoutStart > width ? cutoutStart - dp(2) : getWidth() - dp(8));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The tube and smart colours attach before refresh is registered, and the first build is
        // posted so it runs after attach has finished.
        notificationTube.attach();
        smart.attach();
        Signals.listeners.add(refresh);
        post(refresh);
    }

    @Override
    protected void onDetachedFromWindow() {
        notificationTube.detach();
        smart.detach();
        // Stops pushed updates and drops any refresh already queued on Signals.main before the
        // view leaves the window.
        Signals.listeners.remove(refresh);
        Signals.main.removeCallbacks(refresh);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Width and height are part of the signature, so the posted refresh rebuilds the layout at
        // the new size.
        post(refresh);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE && notificationTube != null) refreshAfterVisibility();
    }

    void refreshAfterVisibility() {
        // Clearing lastRender forces a rebuild even if no input changed. requestApplyInsets
        // refreshes the cutout insets that drawValues reads.
        lastRender = null;
        requestApplyInsets();
        post(refresh);
        invalidate();
    }

    void drawValues() {
        // Hidden or detached strips do nothing at all, not even the backdrop update.
        if (!isAttachedToWindow() || !isShown() || getWindowVisibility() != VISIBLE) return;
        Style style = new Style(getContext());
        applyBackdrop(style);
        int width = getWidth();
        // Before the first layout the width is 0. The backdrop is already set, and onSizeChanged
        // posts the build later.
        if (width == 0) return;
        boolean iphone = style.get("theme", "").equals("iPhone");
        // These fields are cached for dispatchDraw, which runs without a Style.
        allowPlugAnimation = "on".equals(style.get("Charging.show", "on"));
        motionTint = Style.color(style.batteryColor(signals.battery), Color.WHITE);
        customOne = style.custom() && "One UI".equals(style.motion());
        customAlign = style.group("Battery");
        animatePower = !style.custom() && style.get("Charging.show", "on").equals("on");
        boolean rounded = style.custom()
                || iphone || style.get("theme", "").equals("Samsung rounded");
        // Edge padding is 16 dp for rounded themes and 7 dp otherwise. min and max mark the free
        // span, which shrinks inward as views are placed.
        int min = dp(rounded ? 16 : 7);
        int max = width - min;
        WindowInsets insets = getRootWindowInsets();
        int cutStart = -1;
        int cutEnd = -1;
        if (!preview && insets != null && insets.getDisplayCutout() != null) {
            DisplayCutout cutout = insets.getDisplayCutout();
            // Landscape applies the larger side inset to both sides. Portrait applies each side's
            // own inset.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int s = Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
                min += s;
                max -= s;
            } else {
                min += cutout.getSafeInsetLeft();
                max -= cutout.getSafeInsetRight();
            }
            int[] screenLocation = new int[2];
            getLocationOnScreen(screenLocation);
            // Takes the first cutout rectangle that overlaps the strip vertically and lies
            // strictly inside its horizontal span, widened by 2 dp on each side in strip
            // coordinates. Example at density 2 with the strip at screen x 0 and a rectangle from
            // 500 to 600: cutStart 496, cutEnd 604. Rectangles touching an edge are skipped here;
            // the safe insets above cover them.
            for (Rect c : cutout.getBoundingRects()) {
                if (c.top >= screenLocation[1] + getHeight()
                        || c.bottom <= screenLocation[1]
                        || c.left <= screenLocation[0] || c.right >= screenLocation[0] + width)
                    continue;
                cutStart = c.left - screenLocation[0] - dp(2);
                cutEnd = c.right - screenLocation[0] + dp(2);
                break;
            }
        }
        // Kept for notificationTubeLimit.
        cutoutStart = cutStart;

        Map<String, String> draw = new HashMap<>();
        // The signature must include every input that changes what gets built or where. Anything
        // left out would not trigger a rebuild.
        StringBuilder render = new StringBuilder(style.data.toString())
                .append(solidLock).append(locked).append(smart.signature()).append(SmartColors.enabled(getContext()));
        render.append('|').append(width).append('|')
                .append(getHeight()).append('|').append(min).append('|').append(max).append('|')
                .append(cutStart).append('|').append(cutEnd).append('|')
                .append(signals.batteryStatus).append('|').append(signals.powered()).append('|')
                .append(signals.chargeStart).append('|').append(signals.fullStart).append('|')
                .append(replayStart);
        // When music or live items exist and notifications are switched off, the Notifications key
        // is still forced on, so the media content has a slot.
        boolean musicPulse = MusicPulse.visible != null || LiveActivities.hasItems();
        boolean mediaControlOwnsNotification = musicPulse
                && "off".equals(style.get("Notifications.show", "on"));
        for (String key : Signals.KEYS) {
            boolean forced = mediaControlOwnsNotification && key.equals("Notifications");
            if (!forced && "off".equals(style.get(key + ".show",
                    Arrays.asList("Mobile", "Bluetooth").contains(key) ? "off" : "on"))) continue;
            String text = signals.value(key);
            draw.put(key, text);
            render.append('|').append(key).append('=').append(text);
            // Each radio strength is appended, so a strength change rebuilds the layout even when
            // the Mobile text is unchanged.
            if (key.equals("Mobile") && text != null)
                for (Signals.Radio radio : signals.radios()) render.append('/').append(radio.strength);
            if (key.equals("Notifications"))
                render.append('/').append(Notices.revision).append("/")
                        .append(MusicPulse.revision).append("/")
                        .append(LiveActivities.revision);
        }
        // Nothing that affects the layout changed since the last build.
        String signature = render.toString();
        if (signature.equals(lastRender)) return;
        lastRender = signature;
        // Every child is removed and created again; no view is reused between builds.
        removeAllViews();

        List<String> order = new ArrayList<>(Arrays.asList(Signals.KEYS));
        // Sorted by each key's order setting. The default is -1 for EXTRA keys, which puts them
        // first, and the KEYS index for the rest. List.sort is stable, so ties keep KEYS order.
        order.sort(Comparator.comparingInt(key -> style.number(key + ".order",
                Arrays.asList(Indicators.EXTRA).contains(key)
                        ? -1 : Arrays.asList(Signals.KEYS).indexOf(key))));
        // Left is placed first, then Right, then Center, so the centre group is checked against
        // the span both sides have already narrowed.
        String[] gravities = {"Left", "Right", "Center"};
        for (int g = 0; g < gravities.length; g++) {
            String gravity = gravities[g];
            List<String> keys = new ArrayList<>(order);
            // Right keys are placed from max inward, so the order is reversed to put the
            // earliest-ordered key at the far right.
            if (gravity.equals("Right")) Collections.reverse(keys);
            LinearLayout center = new LinearLayout(getContext());
            for (String key : keys) {
                if (!style.group(key).equals(gravity)) continue;
                boolean forced = mediaControlOwnsNotification && key.equals("Notifications");
                String offDefault = Arrays.asList("Mobile", "Bluetooth").contains(key)
                        ? "off" : "on";
                // The show check is repeated because draw holds only values, not the forced flag.
                if (!forced && "off".equals(style.get(key + ".show", offDefault))) continue;
                String text = draw.get(key);
                if (text == null || text.isEmpty()) continue;
                // On rounded themes the Charging entry is dropped while the battery is shown,
                // because the battery glyph receives the charging flag itself.
                if (rounded && key.equals("Charging")
                        && style.get("Battery.show", "on").equals("on")) continue;
                if (rounded && key.equals("Wi-Fi")
                        && (text.equals("Wi-Fi off") || text.equals("Wi-Fi idle"))) continue;
                View view = component(key, text, style);
                view.setTag(key);
                // The zero width spec is UNSPECIFIED, so each view measures at its natural width.
                // Height is limited to the strip height.
                view.measure(0, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
                int gap = style.number(key + ".gap", 3);
                // Time keeps a gap of at most 4 dp when it shares the Left group with visible
                // notifications.
                if (key.equals("Time") && gravity.equals("Left")
                        && gravity.equals(style.group("Notifications"))
                        && !style.get("Notifications.show", "on").equals("off")) gap = Math.min(gap, 4);
                int childWidth = view.getMeasuredWidth();
                int margin = dp(gap);

                if (key.equals("Notifications") && musicPulse && !gravity.equals("Center")) {
                    // The side notification group must fit the free span, and also the space
                    // before the cutout on the left or after it on the right.
                    int maxNotice = max - min;
                    if (cutStart >= 0 && gravity.equals("Left") && min < cutStart)
                        maxNotice = Math.min(maxNotice, cutStart - min);
                    if (cutEnd >= 0 && gravity.equals("Right") && max > cutEnd)
                        maxNotice = Math.min(maxNotice, max - cutEnd);
                    LinearLayout side = (LinearLayout) view;
                    // Each pass re-measures the group and stops at one child. A last DOWNLOAD pill
                    // wider than 27 dp collapses to 27 dp. If the last child is any other pill
                    // kind, pills shrink from right to left toward their minimum. Any other last
                    // child is removed.
                    while (childWidth > maxNotice && side.getChildCount() > 1) {
                        View last = side.getChildAt(side.getChildCount() - 1);
                        if (last instanceof LiveActivities.Pill pill
                                && pill.item.kind == LiveActivities.DOWNLOAD
                                && last.getLayoutParams().width > dp(27)) {
                            last.getLayoutParams().width = dp(27);
                            last.requestLayout();
                        } else if (last instanceof LiveActivities.Pill pill
                                && pill.item.kind != LiveActivities.DOWNLOAD) {
                            boolean reduced = false;
                            for (int pillIndex = side.getChildCount() - 1; pillIndex >= 0
                                    && childWidth > maxNotice; pillIndex--) {
                                View child = side.getChildAt(pillIndex);
                                if (!(child instanceof LiveActivities.Pill live)
                                        || live.item.kind == LiveActivities.DOWNLOAD) continue;
                                // Minimum width is 42 dp for a CALL and 32 dp otherwise, plus 12
                                // dp once the item has run an hour. Example at density 2: overflow
                                // 50 px and a pill at 120 px with a 84 px minimum gives a
                                // reduction of min(50, 36) = 36.
                                int minimumDp = live.item.kind == LiveActivities.CALL ? 42 : 32;
                                if (live.item.seconds(System.currentTimeMillis()) >= 3600) minimumDp += 12;
                                int minimum = dp(minimumDp);
                                int reduction = Math.min(childWidth - maxNotice,
                                        child.getLayoutParams().width - minimum);
                                if (reduction > 0) {
                                    child.getLayoutParams().width -= reduction;
                                    child.requestLayout();
                                    childWidth -= reduction;
                                    reduced = true;
                                }
                            }
                            // Removes the last child when no pill could shrink any further, so the
                            // loop still makes progress.
                            if (!reduced) side.removeViewAt(side.getChildCount() - 1);
                        } else {
                            side.removeViewAt(side.getChildCount() - 1);
                        }
                        side.measure(0, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
                        childWidth = side.getMeasuredWidth();
                    }
                }

                // Views with zero width are not added at all.
                if (childWidth <= 0) continue;
                if (gravity.equals("Center")) {
                    // Centre views go into one horizontal row, each followed by its gap, and the
                    // row is placed after the loop.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.rightMargin = margin;
                    center.addView(view, params);
                    continue;
                }

                // Left views start at min and right views end at max. A view that crosses the
                // cutout moves just past the cutout on its own side. Example: min 40, width 100,
                // cutout 96 to 204 moves left from 40 to 204. A view that then falls outside
                // min..max is dropped, and later keys are still tried.
                int left = gravity.equals("Left") ? min : max - childWidth;
                if (cutStart >= 0 && left < cutEnd && left + childWidth > cutStart)
                    left = gravity.equals("Left") ? cutEnd : cutStart - childWidth;
                if (left < min || left + childWidth > max) continue;
                // Shifts the view down by half the spare height, never below zero and at most 3
                // dp.
                view.setTranslationY(Math.min(dp(3),
                        Math.max(0, (getHeight() - view.getMeasuredHeight()) / 2)));
                place(view, left, childWidth);
                // The span shrinks by the view's width plus its gap, so the next view on that side
                // sits inside it.
                if (gravity.equals("Left")) min = left + childWidth + margin;
                else max = left - margin;
            }
            if (gravity.equals("Center")) {
                center.measure(0, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
                int centerWidth = center.getMeasuredWidth();
                // The centre group is centred on the full width. It is placed only if it fits the
                // remaining span and clears the cutout; otherwise it is left out.
                int left = (width - centerWidth) / 2;
                if (left >= min && left + centerWidth <= max
                        && (cutStart < 0 || left >= cutEnd || left + centerWidth <= cutStart))
                    place(center, left, centerWidth);
            }
        }
    }

    void replay() {
        // Only previews can replay. replayStart is in the signature and in component's start time,
        // so the build restarts the charge effects.
        if (!preview) return;
        replayStart = SystemClock.uptimeMillis();
        drawValues();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The tube prepares before anything in this frame is drawn.
        notificationTube.prepareFrame();
        long start = signals.chargeStart;
        if (customOne) {
            // For the custom motion, the start is pushed out of range when not powered or when the
            // charging effect is off. Previews use the later of that start and the replay time.
            if (!signals.powered() || !allowPlugAnimation) start = -10_000;
            if (preview) start = Math.max(start, replayStart);
        }
        long elapsed = SystemClock.uptimeMillis() - start;
        // The window is one frame per WIDTH entry at 30 fps; for example, 45 entries give 1500 ms.
        // It also turns off when system animations are disabled.
        boolean active = elapsed >= 0 && elapsed < ChargeMotion.WIDTH.length * 1000L / 30L
                && ValueAnimator.areAnimatorsEnabled();
        // Reset every frame so drawChild never hides or fades views based on an earlier frame.
        batteryView = null;
        expansion = 0;
        if (active) {
            View found = findViewWithTag("Battery");
            if (found instanceof LinearLayout battery) {
                View glyph = battery.getChildAt(0);
                GalaxyGlyph galaxy = glyph instanceof GalaxyGlyph item ? item : null;
                // Non-custom themes whose GalaxyGlyph flag routes to IslandCharge get the island
                // overlay for the first 2.4 s, drawn over the normal children. ChargeMotion is
                // skipped for these glyphs.
                if (!customOne && galaxy != null && galaxy.iphone && animatePower && elapsed < 2_400) {
                    super.dispatchDraw(canvas);
                    if (island == null) island = new IslandCharge(getContext());
                    island.draw(canvas, getWidth(), getHeight(), signals.battery, elapsed);
                    notificationTube.draw(canvas);
                    postInvalidateOnAnimation();
                    return;
                }
                // Otherwise the battery view is recorded so drawChild skips it, and ChargeMotion
                // draws it enlarged inside bounds.
                if (glyph != null && (customOne
                        || (galaxy != null && !galaxy.iphone && animatePower))) {
                    batteryView = found;
                    expansion = ChargeMotion.expansion(elapsed);
                    Rect source = new Rect();
                    found.getDrawingRect(source);
                    offsetDescendantRectToMyCoords(found, source);
                    float width = found.getWidth();
                    // Height grows by 40% or 30% of expansion and is capped at the strip height.
                    // For the width, a pet cell keeps its aspect ratio, a GalaxyGlyph without the flag
                    // grows 168% per unit of expansion, and anything else adds twice the glyph
                    // height. Example: width 40 at expansion
                    // 0.5 on a GalaxyGlyph gives 73.6.
                    float height = (found.getHeight()
                            * (1 + (galaxy == null || galaxy.iphone ? .4f : .3f) * expansion));
                    boolean pet = glyph instanceof CustomCell cell && cell.pet;
                    height = Math.min(getHeight(), height);
                    float boxWidth = pet ? width * height / Math.max(1f, found.getHeight())
                            : galaxy != null && !galaxy.iphone
                            ? width * (1 + 1.68f * expansion)
                            : width + glyph.getHeight() * 2f * expansion;
                    boxWidth = Math.min(getWidth(), boxWidth);
                    // The fixed edge follows the Battery group: left edge, centre or right edge.
                    // The result is clamped so the box stays inside the strip.
                    float left = Math.max(0, Math.min("Left".equals(customAlign) ? source.left
                            : "Center".equals(customAlign)
                                    ? source.exactCenterX() - boxWidth / 2 : source.right - boxWidth,
                            getWidth() - boxWidth));
                    // Centred vertically on the battery and clamped inside the strip.
                    float top = Math.max(0, Math.min(getHeight() - height,
                            source.exactCenterY() - height / 2));
                    bounds.set(left, top, left + boxWidth, top + height);
                    if (motion == null) motion = new ChargeMotion(getContext());
                }
            }
        }
        // Children draw first, the motion draws over them, and the tube draws last, on top of
        // both.
        super.dispatchDraw(canvas);
        if (batteryView != null) {
            motion.draw(canvas, bounds, (LinearLayout) batteryView,
                    signals.battery, expansion, elapsed, customOne ? motionTint : Color.WHITE);
            postInvalidateOnAnimation();
        }
        notificationTube.draw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long now) {
        // Returning true without drawing hides the battery view while the motion draws its
        // enlarged copy.
        if (child == batteryView) return true;
        int save = canvas.save();
        // The clip is applied after save, so restoreToCount undoes it together with any fade
        // layer.
        notificationTube.clipCompactIcons(canvas, child);
        // Fade indicators that overlap the expanding charge animation.
        if (batteryView != null
                && child.getLeft() < bounds.right && child.getRight() > bounds.left) {
            // Example: expansion 0.2 gives fade 0.6 and layer alpha 102. From expansion 1/3 on,
            // overlapping views are fully hidden.
            float fade = Math.min(1, expansion * 3);
            canvas.saveLayerAlpha(child.getLeft(), 0, child.getRight(), getHeight(),
                    Math.round(255 * (1 - fade)));
        }
        boolean result = super.drawChild(canvas, child, now);
        canvas.restoreToCount(save);
        return result;
    }

    static Typeface clockFace(Context context, boolean iphone) {
        // The flagged face is loaded once from a bundled asset.
        if (iphone) {
            if (iphoneClock == null) iphoneClock = Typeface.createFromAsset(
                    context.getAssets(), "clock-inter.ttf");
            return iphoneClock;
        }
        if (samsungClock != null) return samsungClock;
        // A weight-500 sans-serif face is cached before the search, so it is kept when no system
        // font matches.
        samsungClock = Typeface.create(Typeface.SANS_SERIF, 500,
                false);
        for (Font font : SystemFonts.getAvailableFonts()) {
            File file = font.getFile();
            // Only upright system fonts qualify whose file name, lowercased with hyphens and
            // underscores removed, contains the searched fragment. The first one that builds wins,
            // re-weighted to 500. Fonts whose build throws are skipped.
            if (file == null || !file.getName().toLowerCase(Locale.ROOT)
                    .replace("-", "").replace("_", "").contains("oneuisans")
                    || font.getStyle().getSlant() != FontStyle.FONT_SLANT_UPRIGHT) continue;
            try {
                Typeface label = new Typeface.Builder(file).setTtcIndex(font.getTtcIndex()).build();
                if (label != null) {
                    samsungClock = Typeface.create(label, 500, false);
                    break;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return samsungClock;
    }

    void place(View view, int left, int width) {
        // The left margin acts as the x position inside this FrameLayout. The width is fixed and
        // the view is centred vertically.
        LayoutParams params = new LayoutParams(width,
                LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        params.leftMargin = left;
        addView(view, params);
    }

    View component(String key, String value, Style style) {
        int textSize = style.number(key + ".size", 12);
        int tint = Style.color(style.get(key + ".color", "#FFFFFF"), Color.WHITE);
        // With a blend, the accent is the tone for the key's group; otherwise it is the solid bar
        // colour.
        int accent = blend == null ? barColor : blend.tone(style.group(key));
        int smartTint = smart.tint(style.group(key), accent);
        // On a solid lock with no smart tint, the contrast ratio of accent to fill is (brighter +
        // 0.05) / (darker + 0.05). Below 3 the tint becomes black or white based on the accent's
        // luminance. Example: accent 0.5 and white fill 1.0 give 1.05 / 0.55 ≈ 1.9, so black is
        // used.
        if (solidLock && smartTint == Color.TRANSPARENT) {
            int fill = style.custom() ? Style.color(key.equals("Battery")
                    ? style.batteryColor(signals.battery)
                    : style.get("custom.tint", "#FFFFFF"), Color.WHITE) : tint;
            float first = Color.luminance(accent);
            float second = Color.luminance(fill);
            float ratio = (Math.max(first, second) + .05f) / (Math.min(first, second) + .05f);
            if (ratio < 3) {
                smartTint = first > .179f ? Color.BLACK : Color.WHITE;
            }
        }
        // Custom styles keep the plain tint here; their colour comes from the matrix layer applied
        // at the end.
        if (smartTint != Color.TRANSPARENT && !style.custom()) tint = smartTint;
        boolean custom = style.custom() && key.equals("Battery");
        // Previews use the later of the charge start and the replay time, so replay restarts the
        // effect.
        long start = style.get("Charging.show", "on").equals("on")
                ? signals.chargeStart : -10_000;
        if (preview) start = Math.max(start, replayStart);
        LinearLayout picture = custom ? new ChargingEffect(getContext(), style.motion(), start)
                : new LinearLayout(getContext());
        picture.setGravity(Gravity.CENTER);
        boolean iphone = style.get("theme", "").equals("iPhone");
        boolean rounded = style.custom()
                || iphone || style.get("theme", "").equals("Samsung rounded");
        boolean ios = iphone || (style.custom()
                && "iOS".equals(style.get("custom." + key, "One UI")));
        // A negative resource means the key has no bitmap icon.
        int resource = Indicators.icon(key, value);
        if (style.custom() && key.equals("Battery")) {
            // The custom art gets a white frame and a plain white beside-number; the matrix layer
            // recolours both.
            boolean charging = signals.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                    && style.get("Charging.show", "on").equals("on");
            View battery = CustomCell.percentageArt(getContext(), style.get("custom.battery", "Capsule"),
                    signals.battery, charging, Color.WHITE, textSize,
                    style.get("Battery.font", "sans-serif"), style.percentage());
            if (battery instanceof CustomCell cell) {
                cell.powered = signals.powered();
                cell.customMotion = true;
                // The motion setting None pushes fullStart out of range, so no full-charge effect
                // plays.
                cell.fullStart = "None".equals(style.motion()) ? -10_000 : signals.fullStart;
            }
            picture.addView(battery);
            if ("Beside battery".equals(style.percentage())) {
                TextView number = new TextView(getContext());
                number.setSingleLine();
                number.setIncludeFontPadding(false);
                number.setTextColor(Color.WHITE);
                number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize * .83f);
                number.setPadding(dp(2), 0, 0, 0);
                number.setText(signals.battery + "%");
                picture.addView(number);
            }
        } else if (resource >= 0) {
            ImageView icon = new ImageView(getContext());
            icon.setImageBitmap(Indicators.bitmap(getContext(), resource, iphone));
            icon.setColorFilter(tint);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setContentDescription(key + " " + value);
            // Square icon with a side of textSize dp, tinted through a colour filter.
            picture.addView(icon, dp(textSize), dp(textSize));
        } else if (rounded
                && (key.equals("Wi-Fi") || key.equals("Battery") || key.equals("Mobile"))) {
            int level;
            String text;
            if (key.equals("Mobile")) {
                // Mobile adds one glyph per radio, 3 dp apart. level stays -1, so no combined
                // glyph follows.
                level = -1;
                text = "";
                for (Signals.Radio radio : signals.radios()) {
                    GalaxyGlyph mobile = new GalaxyGlyph(getContext(), key, "",
                            radio.strength, tint, textSize,
                            style.get(key + ".font", "sans-serif"),
                            false, ios);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (picture.getChildCount() > 0) params.leftMargin = dp(3);
                    picture.addView(mobile, params);
                }
            } else {
                // Battery and Wi-Fi each get a single glyph. The percentage is drawn inside the
                // battery only when the percentage setting is Inside.
                level = key.equals("Battery") ? signals.battery : signals.wifiLevel();
                text = key.equals("Battery")
                        && "Inside".equals(style.percentage()) ? String.valueOf(level) : "";
            }
            if (level >= 0) {
                boolean charging = signals.batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING
                        && style.get("Charging.show", "on").equals("on");
                GalaxyGlyph glyph = new GalaxyGlyph(getContext(), key, text,
                        level, tint, textSize, style.get(key + ".font", "sans-serif"),
                        charging, key.equals("Wi-Fi") ? ios : iphone);
                glyph.setContentDescription(key + " " + value);
                picture.addView(glyph);
                if (key.equals("Battery") && "Beside battery".equals(style.percentage())) {
                    TextView number = new TextView(getContext());
                    number.setSingleLine();
                    number.setIncludeFontPadding(false);
                    number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize * .86f);
                    number.setTextColor(tint);
                    number.setTypeface(Typeface.create(
                            style.get(key + ".font", "sans-serif-medium"), Typeface.NORMAL));
                    number.setPadding(dp(3), 0, 0, 0);
                    number.setText(level + "%");
                    picture.addView(number);
                }
            }
        } else if (key.equals("Notifications")) {
            MusicPulse.Track song = MusicPulse.visible;
            if (song != null) {
                // An empty, tagged slot is reserved for the music bars.
                View bars = new View(getContext());
                bars.setTag("music-pulse-slot");
                // Layout direction is forced left-to-right so slot and pill order stays fixed
                // under right-to-left locales.
                picture.setLayoutDirection(LAYOUT_DIRECTION_LTR);
                picture.addView(bars, dp(28), dp(17));
            }
            if (LiveActivities.hasItems()) {
                picture.setLayoutDirection(LAYOUT_DIRECTION_LTR);
                int ink = smartTint != Color.TRANSPARENT ? smartTint : style.custom()
                        ? Style.color(style.get("custom.tint", "#FFFFFF"), Color.WHITE) : tint;
                for (LiveActivities.Item item : LiveActivities.ordered()) {
                    LiveActivities.Pill pill = new LiveActivities.Pill(
                            getContext(), item, Color.luminance(ink) < .5f);
                    picture.addView(pill, dp(pill.widthDp()), dp(17));
                    // The music slot counts toward the cap, so the group holds at most six
                    // children from slot and pills.
                    if (picture.getChildCount() >= 6) break;
                }
            }
            // Notice icons appear only while unlocked and not switched off. Packages shown as a
            // live activity or as the current track are skipped. A notice whose icon fails to load
            // is left out.
            if (!locked && !"off".equals(style.get("Notifications.show", "on")))
                for (Notices.Entry notice : Notices.icons) {
                if (LiveActivities.owns(notice.pkg)
                        || song != null && song.pkg.equals(notice.pkg)) continue;
                try {
                    ImageView icon = new ImageView(getContext());
                    icon.setImageDrawable(notice.icon.loadDrawable(getContext()));
                    icon.setColorFilter(tint);
                    icon.setTag(notice.pkg);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            dp(textSize), dp(textSize));
                    if (rounded && picture.getChildCount() > 0) params.leftMargin = dp(3);
                    picture.addView(icon, params);
                } catch (RuntimeException ignored) {
                }
            }
        } else {
            TextView text = new TextView(getContext());
            text.setSingleLine();
            text.setIncludeFontPadding(false);
            text.setText(value);
            text.setTextSize(textSize);
            text.setTextColor(tint);
            if (key.equals("Time") && rounded
                    && style.get("Time.font", "Match UI").equals("Match UI")) {
                text.setTypeface(clockFace(getContext(), iphone));
                // Tabular figures give every digit the same width, so the clock's measured width
                // does not change with the time.
                text.setFontFeatureSettings("tnum");
            } else {
                text.setTypeface(Typeface.create(style.get(key + ".font",
                        rounded ? "sans-serif-medium" : "sans-serif"), Typeface.NORMAL));
            }
            picture.addView(text);
        }
        Shapes.apply(style.get(key + ".shape", "Plain"), picture, tint, this::dp);
        // With live pills present, only ImageView children are recoloured and no matrix layer is
        // set, so the pills keep their own colours.
        if (style.custom() && key.equals("Notifications") && LiveActivities.hasItems()) {
            int fill = smartTint != Color.TRANSPARENT ? smartTint
                    : Style.color(style.get("custom.tint", "#FFFFFF"), Color.WHITE);
            for (int i = 0; i < picture.getChildCount(); i++)
                if (picture.getChildAt(i) instanceof ImageView image) image.setColorFilter(fill);
        } else if (style.custom()) {
            int fill = Style.color(custom ? style.batteryColor(signals.battery)
                    : style.get("custom.tint", "#FFFFFF"), Color.WHITE);
            if (smartTint != Color.TRANSPARENT) fill = smartTint;
            // Rec.709 luma weights scaled by the tint channel.
            float[] matrix = new float[20];
            for (int channel = 0; channel < 3; channel++) {
                // Each output channel is the pixel's luma times that channel of fill. Example:
                // fill 0xFFFF8000 turns a white pixel into 255, 128, 0.
                float channelValue = ((fill >> (16 - channel * 8)) & 0xFF) / 255f;
                matrix[channel * 5] = .2126f * channelValue;
                matrix[channel * 5 + 1] = .7152f * channelValue;
                matrix[channel * 5 + 2] = .0722f * channelValue;
            }
            // A black smart tint inverts the luma instead (255 minus luma), so white artwork turns
            // black.
            if (smartTint == Color.BLACK) {
                for (int channel = 0; channel < 3; channel++) {
                    matrix[channel * 5] = -.2126f;
                    matrix[channel * 5 + 1] = -.7152f;
                    matrix[channel * 5 + 2] = -.0722f;
                    matrix[channel * 5 + 4] = 255;
                }
            }
            // Output alpha is the source alpha scaled by the fill's alpha. The filter is applied
            // through a hardware layer, so it covers every descendant.
            matrix[18] = Color.alpha(fill) / 255f;
            Paint paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            picture.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        }
        return picture;
    }

}
