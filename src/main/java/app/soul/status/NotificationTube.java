/*
 * Draws a notification pulse (a coloured rounded tube carrying the posting app's icon) and a music
 * pill into a status strip, and puts near-transparent overlay windows over them that open the
 * matching app when tapped. Posted notifications come in through the static onPosted, which
 * reaches the one attached tube through a weak reference; enqueue and add turn each into a 48×48
 * bitmap plus an opaque colour and queue it. Each frame, prepareFrame advances the queue, reads
 * the appearance settings, lays out the music pill and the tube, and stores the geometry in the
 * frame fields; draw only reads those fields and does nothing for the tube until frameReady is
 * set. Preview reuses the same renderer through setPulseFrame, with fixed geometry and no strip
 * layout.
 */
package app.soul.status;

import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;

final class NotificationTube extends Drawable {

    /**
     * Reveal time of the music pill: its width, alpha and art size ease from 0 to 1 over this span
     * after MusicPulse.revealed.
     */
    private static final long FORM_MS = 480;
    private static final long HOLD_MS = 5_000;
    /**
     * Shared by the notice collapse (frameMorph 0→1) and the music pill's close (its progress
     * 1→0).
     */
    private static final long COLLAPSE_MS = 620;
    /// Point after the music pill's reveal at which it starts to collapse.
    private static final long COLLAPSE_AT = FORM_MS + HOLD_MS;
    /**
     * Gap between one arrival finishing and the next queued one starting.
     */
    private static final long BETWEEN_PULSES_MS = 80;

    /**
     * Only an attached, non-preview tube is reachable here; the weak reference keeps this static
     * field from holding the tube in memory.
     */
    private static WeakReference<NotificationTube> current = new WeakReference<>(null);

    private final Strip strip;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * FIFO of arrivals waiting to be shown; it has no size limit.
     */
    private final ArrayDeque<Arrival> queue = new ArrayDeque<>();

    /**
     * Arrival being shown now, or null when idle; a null packageName marks a test sample.
     */
    private Arrival arrival;
    /**
     * All in SystemClock.uptimeMillis. collapseAt is when the collapse begins, nextPulseAt is the
     * earliest start for the next queued arrival, and frameCollapseElapsed copies the collapse
     * time of the last computed frame for draw.
     */
    private long startedAt, collapseAt, frameCollapseElapsed, nextPulseAt;
    /// How long a test sample's white silhouette lingers after the tube collapses.
    private static final long SAMPLE_GLYPH_MS = 1_400;
    /**
     * Appearance settings, refreshed from preferences each time a new arrival starts; style
     * selects the PulseMotion curves.
     */
    private int lengthDp = 64, glow, style;
    private boolean frameReady;
    /**
     * Written by setPulseFrame and prepareFrame, read by draw and clipCompactIcons; all in strip
     * pixels. liveEnd is the right edge of the live-activity pills, or 0 when there are none.
     */
    private float frameLeft, frameCenter, frameRadius, frameWidth, frameHeight,
            frameOpening, frameMorph, frameDensity, frameProgress, liveEnd;
    /// Icon-row view the pulse collapses into, when present.
    private ImageView frameGlyph;
    /**
     * musicSlot stays null for any frame in which prepareMusic lays out no pill, and draw,
     * clipCompactIcons and scheduleNextFrame all test it.
     */
    private View frameIcons, musicSlot;
    /**
     * One overlay tap target for the music pill and one for the notice; each is created and
     * removed on its own.
     */
    private final PulseTarget musicTap = new PulseTarget(true), noticeTap = new PulseTarget(false);
    /**
     * Reused buffers, so per-frame layout allocates nothing.
     */
    private final int[] screenLocation = new int[2];
    private final RectF iconBounds = new RectF();
    /**
     * SRC_IN with white keeps each pixel's alpha and replaces its colour, turning the icon into a
     * white silhouette.
     */
    private final ColorFilter sampleTint = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

    private final RectF musicRect = new RectF();
    private final Paint musicPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap lastCover;
    private BitmapShader coverShader;
    /// Music pill geometry for the current frame.
    private float musicLeft, musicWidth, musicCenter, musicHeight, musicProgress;

    NotificationTube(Strip strip) { this.strip = strip; }

    /**
     * Previews are never registered, so they never receive real notifications or live tests.
     */
    void attach() { if (!strip.preview) current = new WeakReference<>(this); }

    /**
     * Clears the registration only if it still points at this tube, so detaching an older tube
     * cannot unregister a newer one.
     */
    void detach() {
        if (current.get() == this) current.clear();
        stop();
    }

    /**
     * Drops queued and current arrivals, removes both overlay windows and asks for a redraw so the
     * tube disappears.
     */
    void stop() {
        queue.clear();
        arrival = null;
        nextPulseAt = 0;
        frameReady = false;
        dismissTapTarget();
        strip.invalidate();
    }

    /// Master switch for the notification pulse.
    static boolean enabled(Context context) {
        // Defaults to on when the value was never written.
        return context.getSharedPreferences("notification_pulse", Context.MODE_PRIVATE)
                .getBoolean("enabled", true);
    }

    /**
     * apply writes asynchronously, but SharedPreferences updates its in-memory value at once, so
     * enabled() sees the change straight away.
     */
    static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("notification_pulse", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
        if (enabled) return;
        // Turning it off also cancels pending pulses and stops the current one.
        Notices.cancelPendingPulses();
        NotificationTube tube = current.get();
        if (tube != null) tube.stop();
    }

    /**
     * Notices that arrive while this is false are dropped, not held for later: the strip must be
     * unlocked and shown, the screen interactive, and the keyguard not locked.
     */
    private boolean canShowNotice() {
        Context context = strip.getContext();
        return !strip.locked && strip.isShown()
                && context.getSystemService(PowerManager.class).isInteractive()
                && !context.getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * Static entry point for a listener service; it does nothing unless the pulse is enabled,
     * BarService is active, a tube is attached and that tube can show notices.
     */
    static void onPosted(NotificationListenerService service, StatusBarNotification notification) {
        NotificationTube tube = current.get();
        if (enabled(service) && BarService.active && tube != null && tube.canShowNotice())
            tube.enqueue(service, notification);
    }

    /// Shows a sample pulse. Earlier test samples are dropped first so real
    /// notifications in the queue are kept.
    void test() {
        // Samples are the queued arrivals with no package name. Clearing a sample that is on
        // screen lets the next prepareFrame move straight to the queue.
        queue.removeIf(candidate -> candidate.packageName == null);
        if (arrival != null && arrival.packageName == null) arrival = null;
        Drawable icon = strip.getContext().getDrawable(android.R.drawable.ic_dialog_email);
        // isAppIcon is false, so the fixed purple is kept and no colour sampling runs.
        if (icon != null) add(null, null, icon, 0xFF945AD7, false);
    }

    static void testLive() {
        NotificationTube tube = current.get();
        if (BarService.active && tube != null && tube.canShowNotice()) tube.test();
    }

    /**
     * Prefers the app's launcher icon and falls back to the notification's small icon if the
     * package is missing or the lookup throws. Nothing is queued when both give no drawable. Only
     * the launcher icon counts as an app icon, so only it is colour-sampled.
     */
    private void enqueue(NotificationListenerService service, StatusBarNotification entry) {
        Notification notification = entry.getNotification();
        Drawable drawable;
        boolean isAppIcon;
        try {
            drawable = service.getPackageManager().getApplicationIcon(entry.getPackageName());
            isAppIcon = true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            if (notification.getSmallIcon() != null) {
                drawable = notification.getSmallIcon().loadDrawable(service);
                isAppIcon = false;
            } else {
                drawable = null;
                isAppIcon = false;
            }
        }
        if (drawable != null) {
            add(entry.getPackageName(), notification.contentIntent, drawable, notification.color, isAppIcon);
        }
    }

    /**
     * Rasterises any drawable into a 48×48 ARGB bitmap, so draw always scales the same kind of
     * source.
     */
    private void add(String packageName, PendingIntent contentIntent, Drawable drawable, int color, boolean isAppIcon) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 48, 48);
        drawable.draw(new Canvas(bitmap));
        // A notification colour of 0 means no accent colour was set; a full-colour app icon is
        // then sampled, and a dull icon (score never above the threshold) leaves 0 for the
        // fallback below.
        if (color == 0 && isAppIcon) color = iconColor(bitmap);
        if (color == 0) color = 0xFF5B63AE;
        // OR-ing the alpha byte makes every tube opaque; for example 0x00E04030 becomes
        // 0xFFE04030.
        queue.addLast(new Arrival(packageName, contentIntent, bitmap, color | 0xFF000000));
        strip.postInvalidateOnAnimation();
    }

    /// Picks the most saturated, bright, opaque pixel, favouring the centre.
    private static int iconColor(Bitmap bitmap) {
        float bestScore = 0.12f;
        int best = 0;
        float[] hsv = new float[3];
        for (int y = 8; y < 40; y += 3) for (int x = 8; x < 40; x += 3) {
            int pixel = bitmap.getPixel(x, y);
            if (Color.alpha(pixel) < 224) continue;
            Color.colorToHSV(pixel, hsv);
            float centerWeight = 1f - (Math.abs(x - 24) + Math.abs(y - 24)) / 65f;
            float score = hsv[1] * hsv[2] * centerWeight;
            if (score > bestScore) { bestScore = score; best = pixel; }
        }
        return best;
    }

    /**
     * Works in a fixed order: find live-activity pills, retire a finished arrival, start the next
     * one after the gap, lay out music, then fit the tube between its left bound and the nearest
     * neighbour on the right. An early return leaves frameReady false, so draw paints only the
     * music pill.
     */
    void prepareFrame() {
        frameReady = false;
        musicSlot = null;
        // The pulse starts right of any live-activity pills in the icon row.
        liveEnd = 0;
        // liveEnd is converted to strip coordinates with leftOf, so it can be compared with
        // minLeft and the icon-row bounds.
        if (LiveActivities.hasItems()) {
            View row = strip.findViewWithTag("Notifications");
            if (row instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child instanceof LiveActivities.Pill)
                        liveEnd = Math.max(liveEnd, leftOf(child) + child.getWidth());
                }
            }
        }
        long now = SystemClock.uptimeMillis();
        // Test samples stay longer so their white silhouette can fade out.
        if (arrival != null && now >= collapseAt + COLLAPSE_MS +
                (arrival.packageName == null ? SAMPLE_GLYPH_MS : 0)) {
            noticeTap.dismiss();
            arrival = null;
            nextPulseAt = now + BETWEEN_PULSES_MS;
        }
        if (arrival == null) {
            // While waiting out the gap, a wake-up is set for when it ends, and the music pill is
            // still laid out so it keeps animating.
            if (!queue.isEmpty() && now < nextPulseAt) {
                strip.postInvalidateDelayed(nextPulseAt - now);
                prepareMusic(now);
                return;
            }
            // pollFirst returns null on an empty queue, which leaves the tube idle.
            arrival = queue.pollFirst();
            startedAt = now;
            // Appearance settings are read once per arrival.
            if (arrival != null) {
                SharedPreferences prefs = strip.getContext()
                        .getSharedPreferences("notification_pulse", Context.MODE_PRIVATE);
                lengthDp = prefs.getInt("length", 64);
                glow = prefs.getInt("glow", 0);
                style = prefs.getInt("animation", 0);
                // With the default 5 s setting, collapse begins 5000 ms after the style's own
                // opening duration ends.
                collapseAt = now + PulseMotion.duration(style) + prefs.getInt("duration", 5) * 1000L;
            }
            if (arrival != null && arrival.packageName != null) Notices.prefer(arrival.packageName);
        }
        // Music first: the tube starts after the music pill when one is shown.
        prepareMusic(now);
        if (arrival == null) return;
        View clock = strip.findViewWithTag("Time");
        View icons = strip.findViewWithTag("Notifications");
        float density = strip.getResources().getDisplayMetrics().density;
        // Left bound is 7 dp past the clock; without a laid-out clock it is the icon row's left
        // edge, and without that row it is 12 dp.
        float minLeft = clock != null && clock.getWidth() > 0
                ? leftOf(clock) + clock.getWidth() + 7 * density
                : icons != null ? leftOf(icons) : 12 * density;
        // A music pill overrides that bound, so the tube starts just past the slot; live pills can
        // push it further right.
        if (musicSlot != null) minLeft = musicLeft + musicSlot.getWidth();
        minLeft = Math.max(minLeft, liveEnd);
        // Each other child starting right of minLeft narrows the room to 3 dp before that child.
        float limit = strip.notificationTubeLimit(minLeft);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            if (child != clock && child != icons && child.getLeft() > minLeft)
                limit = Math.min(limit, child.getLeft() - 3 * density);
        }

        // At most 18 dp tall and always 2 dp shorter than the strip.
        float height = Math.min(18 * density, strip.getHeight() - 2 * density);
        float target = lengthDp * density;
        float available = limit - minLeft;
        float width = Math.min(target, available);
        // The tube needs to be at least as wide as it is tall. At density 2 (height 36 px) with 30
        // px of room, it waits 80 ms and tries again; the arrival stays current and its clock
        // keeps running.
        if (height <= 0 || width < height) {
            // Not enough room for the tube yet: check again shortly.
            noticeTap.dismiss();
            strip.postInvalidateDelayed(BETWEEN_PULSES_MS);
            return;
        }
        // collapseElapsed is negative until collapse begins.
        long elapsed = now - startedAt, collapseElapsed = now - collapseAt;
        float centerY = rowCenter(icons, height);
        // Largest diameter that fits around centerY inside the strip; a 48 px strip with centre 20
        // gives 40.
        float headDiameter = Math.min(centerY, strip.getHeight() - centerY) * 2;
        // All of the frame's geometry is computed here; draw only reads it.
        setPulseFrame(elapsed, collapseElapsed, density, minLeft, centerY, height, headDiameter, width, available);
        float bodyLeft = frameLeft, sourceSize = frameRadius * 2;

        // The collapse target is the icon-row child tagged with the package name, used only when
        // it is a laid-out ImageView; otherwise the icon shrinks in place.
        View slot = arrival.packageName != null && icons != null
                ? icons.findViewWithTag(arrival.packageName) : null;
        ImageView glyph = slot instanceof ImageView && slot.getWidth() > 0
                ? (ImageView) slot : null;
        // A tap target exists only for a real notification that is not collapsing, is at least as
        // wide as it is tall, and sits in an untranslated, non-preview strip.
        if (strip.preview || collapseElapsed >= 0 || frameWidth < height
                || strip.getTranslationY() != 0) noticeTap.dismiss();
        else if (arrival.packageName != null)
            noticeTap.place(bodyLeft, centerY, frameWidth, sourceSize, arrival);
        else noticeTap.dismiss();
        frameIcons = icons;
        frameGlyph = glyph;
        scheduleNextFrame(now, elapsed, collapseElapsed);
    }

    /**
     * Shared by the live strip and Preview, and the only place the frame fields are written
     * besides prepareFrame. frameMorph eases the collapse clamped to 0..1: 310 ms into it, x is
     * 0.5 and the morph 0.5; at 155 ms, x is 0.25 and the morph about 0.156.
     */
    private void setPulseFrame(long elapsed, long collapseElapsed,
            float density, float left, float centerY, float height, float headDiameter,
            float targetWidth, float availableWidth) {
        frameOpening = PulseMotion.opening(style, elapsed, collapseElapsed);
        frameMorph = ease(Math.min(1f, Math.max(0f, collapseElapsed / (float) COLLAPSE_MS)));
        float progress = PulseMotion.progress(style, frameOpening, frameMorph);
        frameWidth = PulseMotion.width(targetWidth, availableWidth, progress);
        // Style 2 grows from the middle of the target span instead of its left end.
        frameLeft = style == 2 ? left + (targetWidth - frameWidth) * 0.5f : left;
        frameRadius = PulseMotion.height(style, frameOpening, frameMorph, progress,
                height, headDiameter) * 0.5f;
        frameCollapseElapsed = collapseElapsed;
        frameDensity = density;
        frameCenter = centerY;
        frameHeight = height;
        // Clamped so the halo and fill alphas stay in the 0..1 range.
        frameProgress = Math.min(1f, progress);
        frameReady = true;
    }

    /**
     * Vertical centre of the row in strip coordinates, clamped so a band of the given height stays
     * inside the strip. With a 40 px strip, a 36 px band and a row centre of 10, the result is 18.
     */
    private float rowCenter(View row, float height) {
        float rowTop = row != null && row.getHeight() > 0
                ? topOf(row) + row.getHeight() * 0.5f : strip.getHeight() * 0.5f;
        float halfHeight = height * 0.5f;
        return Math.max(halfHeight, Math.min(strip.getHeight() - halfHeight, rowTop));
    }

    /// Lays out the music pill for this frame and places its tap target.
    private void prepareMusic(long now) {
        MusicPulse.Track track = MusicPulse.visible;
        if (track == null) {
            // Drops the cached cover and shader so the bitmap is released and the next track
            // rebuilds them.
            musicTap.dismiss(); lastCover = null; coverShader = null; musicPaint.setShader(null);
            return;
        }
        View slot = strip.findViewWithTag("music-pulse-slot");
        // musicSlot stays null here, so neither drawMusic nor the tube's layout treats a pill as
        // present.
        if (slot == null || slot.getWidth() == 0 || strip.getTranslationY() < 0) {
            musicTap.dismiss();
            return;
        }
        musicSlot = slot;
        musicLeft = leftOf(slot);
        float density = strip.getResources().getDisplayMetrics().density;
        long musicElapsed = now - MusicPulse.revealed;
        // reveal eases the pill in. closing starts at COLLAPSE_AT (5480 ms): at 5790 ms it is
        // ease(310/620) = 0.5, which gives a progress of 0.5 when no notice or live pill is shown.
        float reveal = ease(Math.min(1f, musicElapsed / (float) FORM_MS));
        float closing = ease(Math.max(0f, Math.min(1f,
                (musicElapsed - COLLAPSE_AT) / (float) COLLAPSE_MS)));
        // The pill only expands while no notice or live activity is shown.
        musicProgress = arrival == null && liveEnd == 0 ? (1f - closing) * reveal : 0f;
        // The pill rests just under the slot's width and expands toward 64 dp; it is capped by the
        // room to the next child but never narrower than the rest width.
        float restWidth = slot.getWidth() - 3 * density;
        float fullWidth = 64 * density;
        float musicLimit = strip.notificationTubeLimit(musicLeft);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View child = strip.getChildAt(i);
            // The icon row is left out of the limit because the expanded pill covers it, and
            // clipCompactIcons hides the covered part.
            if (child.getLeft() > musicLeft && !"Notifications".equals(child.getTag()))
                musicLimit = Math.min(musicLimit, child.getLeft() - 3 * density);
        }
        fullWidth = Math.max(restWidth, Math.min(fullWidth, musicLimit - musicLeft));
        musicWidth = restWidth + (fullWidth - restWidth) * musicProgress;
        // Height grows from 16 dp to 19 dp with progress, and is capped at 1 dp less than the
        // strip.
        float restHeight = density * 16, fullHeight = density * 19;
        musicHeight = Math.min(strip.getHeight() - density,
                restHeight + (fullHeight - restHeight) * musicProgress);
        musicCenter = rowCenter((View) slot.getParent(), musicHeight);
        // Same width formula that drawMusic uses, so the tap target covers the pill as drawn.
        float slabWidth = (0.25f + 0.75f * reveal) * musicWidth;
        if (strip.locked || track.pkg.isEmpty() || strip.preview
                || slabWidth < musicHeight || strip.getTranslationY() != 0) musicTap.dismiss();
        else musicTap.place(musicLeft, musicCenter, slabWidth, musicHeight, track);
        // Requests a frame every time while visible; scheduleNextFrame relies on this whenever a
        // pill is laid out.
        if (strip.isShown() && strip.getWindowVisibility() == View.VISIBLE) strip.postInvalidateOnAnimation();
    }

    /**
     * Recomputes reveal from the clock rather than storing it, with the same formula as
     * prepareMusic.
     */
    private void drawMusic(Canvas canvas) {
        MusicPulse.Track track = MusicPulse.visible;
        if (track == null || musicSlot == null || musicHeight <= 0) return;
        long now = SystemClock.uptimeMillis();
        long musicElapsed = now - MusicPulse.revealed;
        float height = musicHeight, centerY = musicCenter;
        float reveal = ease(Math.min(1f, musicElapsed / (float) FORM_MS));
        float bodyRadius = height * 0.5f;
        float width = musicWidth * (0.25f + 0.75f * reveal);
        musicPaint.setShader(null);
        musicPaint.setColor(track.tint);
        musicPaint.setAlpha(Math.round(255 * reveal));
        musicRect.set(musicLeft, centerY - bodyRadius,
                musicLeft + width, centerY + bodyRadius);
        canvas.drawRoundRect(musicRect, bodyRadius, bodyRadius, musicPaint);
        // Art and bars are skipped for the first 5 % of the reveal.
        if (reveal < 0.05f) return;

        // The art moves from the pill's centre toward its left end as the pill expands.
        float iconSize = 0.415f * height * reveal;
        // At progress 0 the art sits at half the pill width (its centre), and at 1 one body radius
        // from the left end.
        float iconLeft = musicLeft + bodyRadius + (musicWidth * 0.5f - bodyRadius)
                * (1f - musicProgress);
        // On the lockscreen, private artwork is replaced by a note glyph.
        if (!strip.locked || track.publicArt) {
            // The cover spins while shown.
            int save = canvas.save();
            canvas.translate(iconLeft, centerY);
            // One full turn during the reveal, then 0.045°/ms; 8000 ms × 0.045 is exactly 360°, so
            // the modulo wraps with no visible jump.
            canvas.rotate(reveal * 360 + (musicElapsed % 8000) * 0.045f);
            // The shader is rebuilt only when the cover bitmap changes.
            if (lastCover != track.cover) {
                lastCover = track.cover;
                coverShader = new BitmapShader(lastCover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }
            // A radius-48 circle centred at the origin after the translate, scaled by iconSize/48,
            // ends up with an on-screen radius equal to iconSize.
            float scale = iconSize / 48f;
            canvas.scale(scale, scale);
            canvas.translate(-48, -48);
            musicPaint.setShader(coverShader);
            canvas.drawCircle(48, 48, 48, musicPaint);
            canvas.restoreToCount(save);
            // Cleared so the next frame's pill fill is a flat colour, not the cover.
            musicPaint.setShader(null);
        } else {
            musicPaint.setColor(0xFFFFFFFF);
            musicPaint.setTextSize(height * 0.82f);
            musicPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("♪", iconLeft, centerY + height * 0.27f, musicPaint);
            // Restored so later text drawn with this paint is left-aligned again.
            musicPaint.setTextAlign(Paint.Align.LEFT);
        }

        // Visualizer bars fade in over the last part of the expansion.
        if (musicProgress > 0.4f && width > height * 2.1f) {
            musicPaint.setColor(0xFFFFFFFF);
            musicPaint.setAlpha(Math.round(220 * (musicProgress - 0.4f) / 0.6f));
            for (int i = 0; i < 5; i++) {
                float cx = musicLeft + width * 0.67f + (i - 2) * height * 0.17f;
                float barHeight = height * (0.18f + 0.105f * (float) Math.sin(musicElapsed * 0.009 + i * 1.65));
                float radius = 0.048f * height;
                canvas.drawRoundRect(cx - radius, centerY - barHeight, cx + radius,
                        centerY + barHeight, height * 0.05f, height * 0.05f, musicPaint);
            }
        }
    }

    /**
     * Clips the given canvas before the given child is drawn, so the parts covered by the expanded
     * pill or the pulse are not painted.
     */
    void clipCompactIcons(Canvas canvas, View child) {
        // The expanded music pill hides the icon row beneath it.
        if (musicSlot != null && musicWidth > musicSlot.getWidth()
                && "Notifications".equals(child.getTag()))
            canvas.clipOutRect(musicLeft, 0, musicLeft + musicWidth, strip.getHeight());
        // Nothing more to hide once the collapse has finished or no frame was computed.
        if (!frameReady || frameIcons == null || frameMorph >= 1) return;
        if (child != frameIcons && child != frameIcons.getParent()) return;
        // While the pulse shows, the icon row is hidden; it is revealed from
        // the left as the pulse collapses.
        float left = leftOf(frameIcons), top = topOf(frameIcons);
        float width = frameIcons.getWidth();
        if (musicSlot != null) {
            // The music slot at the row's start stays visible.
            left += musicSlot.getWidth(); width -= musicSlot.getWidth();
        }
        // Live-activity pills stay visible as well.
        if (liveEnd > left) { width = Math.max(0, width - (liveEnd - left)); left = liveEnd; }
        // Clips out the span from left + width × morph to the right end. At morph 0 the whole row
        // (after the exclusions) is hidden; at 0.5 only its right half is.
        canvas.clipOutRect(left + width * frameMorph, top, left + width,
                top + frameIcons.getHeight());
    }

    /**
     * The music pill is drawn first, so the tube paints over it.
     */
    @Override public void draw(Canvas canvas) {
        drawMusic(canvas);
        if (!frameReady || arrival == null) return;
        float bodyLeft = frameLeft, centerY = frameCenter, radius = frameRadius,
                morph = frameMorph;
        ImageView glyph = frameGlyph;

        paint.setColor(arrival.color);
        // Six rings, outermost first, each outset by i × density × glow / 100. At glow 100 and
        // full progress, the ring alphas run from 6 (i = 6) up to 37 (i = 1).
        if (glow > 0) for (int i = 6; i >= 1; i--) {
            float outset = i * frameDensity * glow / 100f;
            paint.setAlpha(Math.round((7 - i) * 0.062f * glow * frameProgress));
            canvas.drawRoundRect(bodyLeft - outset, centerY - radius - outset,
                    bodyLeft + frameWidth + outset, centerY + radius + outset,
                    radius + outset, radius + outset, paint);
        }
        // The body becomes fully opaque once progress reaches one third.
        paint.setAlpha(Math.round(Math.min(1f, frameProgress * 3f) * 255));
        canvas.drawRoundRect(bodyLeft, centerY - radius, bodyLeft + frameWidth,
                centerY + radius, radius, radius, paint);

        // The icon is 72 % of the tube height, scaled by the style's icon curve.
        float contentScale = PulseMotion.icon(style, frameOpening), size = frameHeight * 0.72f * contentScale,
                left = bodyLeft + (frameHeight - size) * 0.5f;
        float top = centerY - size * 0.5f;
        // Style 1 fades the icon in early; the others after the body has opened.
        float mark = style == 1
                ? ease(Math.max(0f, Math.min(1f, (frameOpening - 0.12f) / 0.20f)))
                : ease(Math.max(0f, (frameOpening - 0.30f) / 0.70f));
        if (glyph != null) {
            // The icon moves into its slot in the icon row while collapsing.
            left += (leftOf(glyph) - left) * morph;
            top += (topOf(glyph) - top) * morph;
            float width = size + (glyph.getWidth() - size) * morph;
            float height = size + (glyph.getHeight() - size) * morph;
            iconBounds.set(left, top, left + width, top + height);
            paint.setAlpha(Math.round(mark * 255 * (1f - morph)));
            canvas.drawBitmap(arrival.icon, null, iconBounds, paint);
        } else {
            // Test samples shrink toward a 13 dp glyph while collapsing.
            if (arrival.packageName == null) {
                float shape = 13f * frameDensity;
                left -= 4f * frameDensity * morph;
                size += (shape - size) * morph;
                top = centerY - size * 0.5f;
            }
            iconBounds.set(left, top, left + size, top + size);
            paint.setAlpha(Math.round(mark * 255 * (1f - morph)));
            canvas.drawBitmap(arrival.icon, null, iconBounds, paint);
            // A white silhouette of the sample lingers, fading over its last 200 ms.
            if (arrival.packageName == null && morph > 0) {
                // Counts down from 1400 ms once the collapse ends. The fade factor stays 1 until
                // the last 200 ms; 1300 ms past the collapse leaves 100 ms and a factor of 0.5.
                float tintRemaining = SAMPLE_GLYPH_MS - Math.max(0, frameCollapseElapsed - COLLAPSE_MS);
                paint.setAlpha(Math.round(morph * 255
                        * Math.min(1, tintRemaining / 200f)));
                paint.setColorFilter(sampleTint);
                canvas.drawBitmap(arrival.icon, null, iconBounds, paint);
                paint.setColorFilter(null);
            }
        }
    }

    /**
     * Chooses between a frame on every vsync and one delayed wake-up, depending on whether
     * anything is moving.
     */
    private void scheduleNextFrame(long now, long elapsed, long collapseElapsed) {
        // A visible music pill already keeps frames coming.
        if (musicSlot != null) return;
        // A test sample's silhouette sits still until its final 200 ms fade.
        long collapsedAt = collapseAt + COLLAPSE_MS + SAMPLE_GLYPH_MS - 200;
        // For a sample, from the end of the collapse until 200 ms before it ends: with collapseAt
        // 10 000 this wakes at 11 820.
        if (arrival.packageName == null && collapseElapsed >= COLLAPSE_MS
                && now < collapsedAt) {
            strip.postInvalidateDelayed(collapsedAt - now);
        } else if (elapsed >= PulseMotion.duration(style) && collapseElapsed < 0) {
            // Holding: nothing changes until the collapse starts.
            strip.postInvalidateDelayed(collapseAt - now);
        } else {
            strip.postInvalidateOnAnimation();
        }
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    /**
     * Removes both overlay windows without touching the queue.
     */
    void dismissTapTarget() { musicTap.dismiss(); noticeTap.dismiss(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /**
     * Stand-alone view looping a sample pulse in one style. Its renderer is never attached and
     * never runs prepareFrame, so it receives no notifications and places no tap targets.
     */
    static final class Preview extends View {
        final NotificationTube renderer;
        /**
         * One Runnable instance, so removeCallbacks can cancel a delayed redraw that is already
         * posted.
         */
        final Runnable next = this::invalidate;
        int length = 64, glow;
        long start;

        Preview(Strip strip, int style) {
            super(strip.getContext());
            renderer = new NotificationTube(strip);
            renderer.style = style;
            Drawable drawable = getContext().getDrawable(android.R.drawable.ic_dialog_email);
            if (drawable != null) {
                Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, 48, 48);
                drawable.draw(new Canvas(bitmap));
                renderer.arrival = new Arrival(null, null, bitmap, 0xFF945AD7);
            }
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override protected void onDetachedFromWindow() {
            removeCallbacks(next);
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            removeCallbacks(next);
            if (renderer.arrival == null || getWidth() == 0) return;
            boolean animate = ValueAnimator.areAnimatorsEnabled() && isShown()
                    && getWindowVisibility() == VISIBLE;
            long span = 2650;
            // Loops every 2650 ms with the collapse at 1500 ms; with animations off or the view
            // hidden, it shows a still frame at 800 ms.
            long elapsed = animate ? Math.max(0, SystemClock.uptimeMillis() - start) % span : 800;
            long collapsedElapsed = elapsed - 1500;
            // Density is reduced so that length × 1.22 + 16 dp fits the view; a 200 px view with
            // length 64 gives about 2.13.
            float density = Math.min(getResources().getDisplayMetrics().density,
                    getWidth() / (length * 1.22f + 16));
            float width = length * density;
            float left = (getWidth() - width) * 0.5f;
            // Style 1 keeps room on the right for 1.22 times the tube width plus an 8 dp margin.
            if (renderer.style == 1)
                left = Math.min(left, getWidth() - 8 * density - width * 1.22f);
            renderer.glow = glow;
            renderer.setPulseFrame(elapsed, collapsedElapsed, density, left,
                    getHeight() * 0.5f, 18 * density, 24 * density, width, getWidth() - left - 8 * density);
            renderer.draw(canvas);
            if (!animate) return;
            // Animates every frame while opening and collapsing, and otherwise sleeps until the
            // collapse starts or the loop restarts.
            if (elapsed < PulseMotion.duration(renderer.style) || collapsedElapsed >= 0 && collapsedElapsed < COLLAPSE_MS)
                postInvalidateOnAnimation();
            else postDelayed(next, collapsedElapsed < 0 ? -collapsedElapsed : span - elapsed);
        }
    }

    /**
     * Adds up getY (which includes translation) up to the strip, giving the top in strip
     * coordinates; it stops at the strip or at the first parent that is not a ViewGroup.
     */
    private float topOf(View view) {
        float offset = view.getY();
        while (view.getParent() instanceof ViewGroup && view.getParent() != strip) {
            view = (View) view.getParent();
            offset += view.getY();
        }
        return offset;
    }

    /**
     * Horizontal counterpart of topOf, used for every left edge compared against strip geometry.
     */
    private float leftOf(View view) {
        float offset = view.getX();
        while (view.getParent() instanceof ViewGroup && view.getParent() != strip) {
            view = (View) view.getParent();
            offset += view.getX();
        }
        return offset;
    }

    /// A near-transparent overlay window over the pulse that opens its app on tap.
    private final class PulseTarget {
        /**
         * Selects the click behaviour and the accessibility label.
         */
        final boolean music;
        WindowManager owner;
        View view;
        WindowManager.LayoutParams params;
        /**
         * Arrival or Track the window was made for, compared by identity to decide whether to
         * rebuild the window or accept a click.
         */
        Object bound;

        PulseTarget(boolean music) { this.music = music; }

        /**
         * Creates the window once, then only updates its layout when position or size change. It
         * is rebuilt when the source or the window manager (app or accessibility overlay) changes.
         */
        void place(float left, float centerY, float width, float height, Object source) {
            Context context = strip.getContext();
            if (!strip.isShown() || strip.getWindowVisibility() != View.VISIBLE
                    || context.getSystemService(KeyguardManager.class).isKeyguardLocked()) {
                dismiss();
                return;
            }
            LandscapeIcons overlay = LandscapeIcons.activeService();
            WindowManager manager = overlay == null ? context.getSystemService(WindowManager.class)
                    : overlay.getSystemService(WindowManager.class);
            if (owner != manager || bound != source) dismiss();
            strip.getLocationOnScreen(screenLocation);
            int x = screenLocation[0] + Math.round(left);
            // Converts the band's top from strip coordinates to screen coordinates.
            int y = screenLocation[1] + Math.round(centerY - 0.5f * height);
            // Rounded sizes are kept at least 1 px.
            int w = Math.max(1, Math.round(width));
            int h = Math.max(1, Math.round(height));
            try {
                if (view == null) {
                    WindowManager.LayoutParams layout = new WindowManager.LayoutParams(w, h,
                            overlay == null ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                                    : WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    layout.gravity = Gravity.TOP | Gravity.LEFT;
                    WindowCompat.top(layout);
                    layout.x = x;
                    layout.y = y;
                    View target = new View(overlay == null ? context : overlay);
                    // Alpha 1 rather than 0: invisible, but not fully transparent.
                    target.setBackgroundColor(0x01000000);
                    target.setContentDescription(music
                            ? "Open music player" : "Open notification app");
                    target.setOnClickListener(clicked -> {
                        // Clicks are ignored once the window has been replaced, the source has
                        // changed, or the keyguard is locked.
                        if (clicked != view || bound != source
                                || context.getSystemService(KeyguardManager.class).isKeyguardLocked()) return;
                        if (music) {
                            MusicPulse.Track track = MusicPulse.visible;
                            if (track != source) return;
                            // Music opens through the same launch path by wrapping the track in an
                            // Arrival.
                            launch(new Arrival(track.pkg, track.launch, track.cover, track.tint));
                        } else if (arrival == source && SystemClock.uptimeMillis() < collapseAt) {
                            // Start collapsing the tapped notice right away, then open its app.
                            Arrival opened = arrival;
                            // Moving collapseAt to now starts the collapse on the next frame and
                            // stops prepareFrame from placing this target again.
                            collapseAt = SystemClock.uptimeMillis();
                            strip.postInvalidateOnAnimation();
                            dismiss();
                            launch(opened);
                        }
                    });
                    manager.addView(target, layout);
                    view = target;
                    params = layout;
                    owner = manager;
                    bound = source;
                } else if (params.x != x || params.y != y || params.width != w || params.height != h) {
                    params.x = x;
                    params.y = y;
                    params.width = w;
                    params.height = h;
                    owner.updateViewLayout(view, params);
                }
            } catch (RuntimeException error) {
                // Any runtime error from the window manager leaves no target behind.
                dismiss();
                Log.w("StatusStudio", "Unable to place pulse target", error);
            }
        }

        /**
         * Safe to call repeatedly; an IllegalArgumentException from a view already removed is
         * ignored.
         */
        void dismiss() {
            if (view == null) return;
            view.setOnClickListener(null);
            try { owner.removeViewImmediate(view); }
            catch (IllegalArgumentException ignored) { }
            view = null;
            params = null;
            owner = null;
            bound = null;
        }
    }

    /**
     * Tries the package's launcher first: an IntentSender on API 33+, otherwise a launch Intent in
     * a new task. If that fails or yields nothing, it falls back to the notification's content
     * intent. On API 34+ the options ask to allow starting from the background.
     */
    private void launch(Arrival opened) {
        LandscapeIcons overlay = LandscapeIcons.activeService();
        Context starter = overlay == null ? strip.getContext() : overlay;
        ActivityOptions options = ActivityOptions.makeBasic();
        if (Build.VERSION.SDK_INT >= 34) options.setPendingIntentBackgroundActivityStartMode(
                Build.VERSION.SDK_INT >= 36 ? 3 /* MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS, API 36 */
                        : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        Bundle bundle = options.toBundle();
        PackageManager packages = starter.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                starter.startIntentSender(packages.getLaunchIntentSenderForPackage(opened.packageName),
                        null, 0, 0, 0, bundle);
                return;
            }
            Intent launchIntent = packages.getLaunchIntentForPackage(opened.packageName);
            if (launchIntent != null) {
                starter.startActivity(launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        } catch (IntentSender.SendIntentException | RuntimeException e) {
            Log.d("StatusStudio", "Launcher unavailable; trying notification action", e);
        }
        // Fall back to the notification's own action, if the app itself created it.
        PendingIntent notificationAction = opened.contentIntent;
        // The fallback is used only for an activity PendingIntent created by the same package;
        // isActivity and getCreatorPackage need API 31.
        if (notificationAction != null && Build.VERSION.SDK_INT >= 31
                && notificationAction.isActivity()
                && opened.packageName.equals(notificationAction.getCreatorPackage())) {
            try { notificationAction.send(starter, 0, null, null, null, null, bundle); }
            catch (PendingIntent.CanceledException | SecurityException e) {
                Log.w("StatusStudio", "Unable to open notification app", e);
            }
        }
    }

    /// Smoothstep easing.
    private static float ease(float x) { return x * x * (3 - 2 * x); }

    /**
     * Immutable record of one pulse: a null packageName marks a test sample, and the colour is
     * already opaque when add creates it.
     */
    private static final class Arrival {
        final String packageName;
        final PendingIntent contentIntent;
        final Bitmap icon; final int color;
        Arrival(String packageName, PendingIntent contentIntent,
                Bitmap icon, int color) {
            this.packageName = packageName;
            this.contentIntent = contentIntent;
            this.icon = icon; this.color = color;
        }
    }
}
