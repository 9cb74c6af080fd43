/*
 * Picks the media session that is currently playing and publishes it as a Track: its package, a
 * launch intent, a 96×96 cover and a tint taken from that cover. scan() runs on a private
 * HandlerThread. It is triggered by session and controller callbacks, by refresh() and by its own
 * delayed reposts. Each scan merges the active sessions with session tokens found in media
 * notifications from Notices, then ranks the playing ones through PlaybackRank using the
 * foreground app, caller packages, audio mode and lock state. The winner is posted to
 * Signals.main, where publish() updates the shared static fields and calls Signals.changed().
 */
package app.soul.status;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class MusicPulse {

    /**
     * Snapshot handed from the scan thread to the main thread. publicArt is true only when the
     * source media notification has public visibility.
     */
    static final class Track {
        final boolean publicArt;
        final String pkg;
        final PendingIntent launch;
        final Bitmap cover;
        final int tint;
        Track(String pkg, PendingIntent launch, Bitmap cover, int tint, boolean publicArt) {
            this.publicArt = publicArt; this.pkg = pkg; this.cover = cover; this.tint = tint; this.launch = launch;
        }
    }

    // The published track, a counter bumped on every change, and the time a new package was last revealed.
    static Track visible; static int revision; static long revealed;

    /**
     * When the preference has never been written, the feature counts as on.
     */
    static boolean enabled(Context c) { return c.getSharedPreferences("notification_pulse", Context.MODE_PRIVATE).getBoolean("music", true); }
    /**
     * Usage access counts as granted only for MODE_ALLOWED. Any other mode, default included, is
     * refused. topApp() needs this access to read usage events.
     */
    static boolean access(Context c) {
        return c.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), c.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
    /**
     * Makes the next scan re-read the notification lists. It does nothing when no instance is
     * registered.
     */
    static void refresh() { MusicPulse m = instance; if (m != null) { m.reload = true; m.schedule(); } }
    // A track from a different package than the visible one counts as a fresh reveal.
    static void publish(Track track) {
        // The check is by identity. scan() delivers the same Track object until it rebuilds one,
        // so these repeated deliveries leave revision and revealed unchanged.
        if (visible == track) return;
        if (track != null && (visible == null || !visible.pkg.equals(track.pkg)))
            revealed = SystemClock.uptimeMillis();
        // Publishing null also counts as a change and bumps revision.
        visible = track; revision++; Signals.changed();
    }
    static MusicPulse instance;

    private final Context context;
    private final HandlerThread thread = new HandlerThread("MusicPulse");
    private final ComponentName listener;
    private final MediaSessionManager sessions;
    private final Handler handler;
    private boolean registered;
    private long since; private String foreground;

    /**
     * The Track last built, the session token it came from and the notification used for it.
     * Together with metadataKey and dirty they decide whether the cover is rebuilt.
     */
    private Track track; private MediaSession.Token current; private Notification previous;
    /** Last time (elapsedRealtime) the winning session got the top score; passed to the ranking as recency. */
    private long lastPlaying;
    // Title and artist behind the last built cover; a change rebuilds the track.
    private String metadataKey = ""; private boolean dirty = true;
    /**
     * Volatile because stop() sets it while the handler thread and the main-thread delivery lambda
     * read it.
     */
    private volatile boolean stopped;

    private final MediaSessionManager.OnActiveSessionsChangedListener changed = list -> schedule();
    private final MediaController.Callback callback = new MediaController.Callback() {
        @Override public void onPlaybackStateChanged(PlaybackState s) { schedule(); }
        // Marking dirty forces a cover rebuild even when title and artist are unchanged.
        @Override public void onMetadataChanged(MediaMetadata m) { dirty = true; schedule(); }
        @Override public void onSessionDestroyed() { schedule(); }
    };
    /**
     * Controllers that have the callback registered, keyed by session token. Entries whose token
     * leaves the active set are unregistered and removed on the next scan.
     */
    private final Map<MediaSession.Token, MediaController> watched = new LinkedHashMap<>();

    // Default rescan delay; a scan that ranked a playing candidate polls faster.
    private static final long SCAN_MS = 3000;
    /**
     * reload is volatile because refresh() sets it from outside the scan thread. media keeps the
     * first media notification per package. chosen is null when background detection is not
     * limited.
     */
    private volatile boolean reload = true; private final Map<String, Notification> media = new LinkedHashMap<>(); private Set<String> chosen;
    // Packages posting call notifications, gathered together with the media notifications on reload.
    private final Set<String> callers = new HashSet<>();
    private final Runnable scan = this::scan;
    /**
     * The thread must be started before getLooper() can supply a looper for the handler. Setting
     * instance lets refresh() reach this object, and the first scan is queued at once.
     */
    MusicPulse(Context context) {
        this.context = context.getApplicationContext();
        listener = new ComponentName(this.context, Notices.class);
        sessions = this.context.getSystemService(MediaSessionManager.class);
        thread.start(); handler = new Handler(thread.getLooper());
        instance = this;
        schedule();
    }

    /**
     * Dropping any queued or delayed scan first collapses a burst of triggers into one immediate
     * scan.
     */
    void schedule() { if (stopped) return; handler.removeCallbacks(scan); handler.post(scan); }

    /**
     * publish(null) runs on the calling thread. Teardown of sessions and callbacks is posted to
     * the handler so it runs on the scan thread after pending work is dropped. quitSafely then
     * ends the thread.
     */
    void stop() {
        stopped = true; if (instance == this) { instance = null; publish(null); }
        handler.removeCallbacksAndMessages(null);
        handler.post(() -> { clear(); thread.quitSafely(); });
    }

    /**
     * Resets all per-session state and sets reload, so that after a clear the next scan rebuilds
     * everything from the notifications. Unregister failures are ignored.
     */
    private void clear() {
        if (registered) { try { sessions.removeOnActiveSessionsChangedListener(changed); } catch (RuntimeException ignored) {} registered = false; }
        for (MediaController c : watched.values()) try { c.unregisterCallback(callback); } catch (RuntimeException ignored) {}
        media.clear(); previous = null; reload = true; watched.clear(); track = null; current = null; since = 0; foreground = null; }

    /**
     * The check runs when the post executes on the main thread. A result from an instance that was
     * stopped or replaced in the meantime is dropped.
     */
    private void deliver(Track track) { Signals.main.post(() -> { if (!stopped && instance == this) publish(track); }); }

    /** Package of the last resumed activity, read incrementally from the usage events of the past hour. */
    private String topApp() {
        // The window restarts one hour back on the first call, after the clock went backwards, or
        // after a gap of over an hour. For example, now = 10,000,000 with since = 0 gives since =
        // 6,400,000.
        long now = System.currentTimeMillis(); if (since == 0 || since > now || now - since > 3600000) { foreground = null; since = now - 3600000; }
        UsageEvents events = context.getSystemService(UsageStatsManager.class).queryEvents(since, now); if (events == null) { since = 0; foreground = null; return null; }
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // A pause clears foreground only when it belongs to the package last resumed, so
            // pausing some other app keeps the current one.
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) foreground = event.getPackageName();
            else if (event.getEventType() == UsageEvents.Event.ACTIVITY_PAUSED && Objects.equals(foreground, event.getPackageName())) foreground = null;
        }
        // The next query starts 100 ms before this one ended. foreground carries over, so only new
        // events need reading.
        since = now - 100; return foreground;
    }

    /** Whether the session plays as voice communication or as a ringtone. */
    private boolean voiceSession(MediaController controller) {
        MediaController.PlaybackInfo info = controller.getPlaybackInfo();
        // Missing playback info or attributes count as not voice.
        if (info == null || info.getAudioAttributes() == null) return false;
        int usage = info.getAudioAttributes().getUsage();
        return usage == AudioAttributes.USAGE_VOICE_COMMUNICATION
                || usage == AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
                || usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
    }

    private void scan() {
        // nextMs is the repost delay. Paths that set it to 0 stop polling until a callback or
        // refresh() schedules a scan.
        if (stopped) return; int nextMs = (int) SCAN_MS;
        try {
            if (!enabled(context)) { clear(); deliver(null); nextMs = 0; return; }
            // While the screen is off, state is kept and nothing is delivered or polled.
            if (!context.getSystemService(PowerManager.class).isInteractive()) { nextMs = 0; return; }
            // Foreground tracking restarts after the lock screen; usage access is only required while unlocked.
            KeyguardManager keyguard = context.getSystemService(KeyguardManager.class); boolean locked = keyguard.isKeyguardLocked();
            if (locked) { foreground = null; since = 0; }
            // Without usage access while unlocked, or without the listener connection, state is
            // cleared. nextMs stays at its default, so polling continues until access returns.
            if ((!locked && !access(context)) || !Notices.connected) { clear(); deliver(null); return; }
            // Call notifications are checked first, so a notification that matches both checks
            // counts only as a call. putIfAbsent keeps the first media notification of each
            // package.
            if (reload) { reload = false; chosen = selection(context); callers.clear(); media.clear();
                for (StatusBarNotification notice : Notices.activeNotifications()) { var note = notice.getNotification();
                    if (Notices.call(note)) callers.add(notice.getPackageName());
                    else if (Notices.media(note)) media.putIfAbsent(notice.getPackageName(), note); } }
            // A failed registration is retried on the next scan.
            if (!registered) { try { sessions.addOnActiveSessionsChangedListener(changed, listener, handler); registered = true; } catch (RuntimeException ignored) {} }
            Map<MediaSession.Token, MediaController> active = new LinkedHashMap<>();
            try { for (MediaController controller : sessions.getActiveSessions(listener)) active.put(controller.getSessionToken(), controller); }
            catch (RuntimeException ignored) { }
            // Sessions known only from a notification token get their own controller. Tokens
            // already listed as active are skipped.
            for (Notification note : media.values()) { try { MediaSession.Token token = (MediaSession.Token) note.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION); if (token != null && !active.containsKey(token)) active.put(token, new MediaController(context, token)); } catch (RuntimeException ignored) {} }
            watched.entrySet().removeIf(entry -> { if (active.containsKey(entry.getKey())) return false; try { entry.getValue().unregisterCallback(callback); } catch (RuntimeException ignored) {} return true; });
            long realNow = SystemClock.elapsedRealtime();
            int audioMode = context.getSystemService(AudioManager.class).getMode();
            // During a call, ringing or communication mode, a playing package without a media
            // notification is treated as call audio.
            boolean audioCall = audioMode == AudioManager.MODE_IN_CALL || audioMode == AudioManager.MODE_IN_COMMUNICATION || audioMode == AudioManager.MODE_RINGTONE;
            // best starts at 0, so a candidate with a score of 0 or less never wins.
            int best = 0; String owner = null; MediaController bestController = null; String top = null; boolean topRead = false;
            for (MediaController controller : active.values()) {
                try {
                    MediaSession.Token sessionToken = controller.getSessionToken();
                    String packageName = controller.getPackageName();
                    // The callback is registered once per token. If registration fails, it is
                    // retried on the next scan.
                    if (!watched.containsKey(sessionToken)) { try { controller.registerCallback(callback, handler); watched.put(sessionToken, controller); } catch (RuntimeException ignored) {} }
                    var playback_state = controller.getPlaybackState(); int state = playback_state == null ? 0 : playback_state.getState();
                    boolean selected = sessionToken.equals(current);
                    // These transitional states keep the selected session a candidate while it
                    // buffers or skips between items.
                    boolean transitional = state == PlaybackState.STATE_BUFFERING || state == PlaybackState.STATE_CONNECTING || state == PlaybackState.STATE_SKIPPING_TO_PREVIOUS || state == PlaybackState.STATE_SKIPPING_TO_NEXT || state == PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM;
                    // Only playing sessions, or the selected one while it switches items, are candidates.
                    if (state != PlaybackState.STATE_PLAYING && !(selected && transitional)) continue;
                    // Any candidate, even one that does not win, switches polling to 500 ms.
                    nextMs = 500;
                    // The foreground app is read at most once per scan.
                    if (!locked && !topRead) {
                        top = topApp(); topRead = true;
                    }
                    // The call-audio flag is set when the package posts calls, when its session
                    // uses voice or ringtone audio, or when it plays during a call with no media
                    // notification. Recency is the time since the last top score.
                    int score = PlaybackRank.score(PlaybackRank.background(packageName, top,
                            chosen, callers.contains(packageName) || voiceSession(controller)
                                    || audioCall && !media.containsKey(packageName), locked),
                            state == PlaybackState.STATE_PLAYING, transitional, selected,
                            realNow - lastPlaying);
                    // Strict comparison keeps the earlier of equal scores. Sessions from
                    // getActiveSessions come before those added from notification tokens.
                    if (score > best) { best = score; owner = packageName; bestController = controller; }
                } catch (RuntimeException ignored) { }
            }
            // With no winner, all selection state is reset so the next winner builds a fresh
            // track.
            if (owner == null) { current = null; track = null; previous = null; deliver(null); return; }
            if (best == 100) lastPlaying = realNow;
            MediaMetadata data = null; PendingIntent launch = null;
            // If getSessionActivity throws after getMetadata succeeded, data is kept and launch is
            // null.
            if (bestController != null) { try { data = bestController.getMetadata(); launch = bestController.getSessionActivity(); } catch (RuntimeException ignored) { launch = null; } }
            // Without a session activity the media notification's content intent is the launch target.
            Notification notification = media.get(owner);
            if (launch == null && notification != null) launch = notification.contentIntent;
            MediaSession.Token token = bestController == null ? null : bestController.getSessionToken();
            // Missing metadata gives an empty key. A null title or artist is concatenated as the
            // text "null".
            String key = data == null ? "" : data.getString(MediaMetadata.METADATA_KEY_TITLE) + "|" + data.getString(MediaMetadata.METADATA_KEY_ARTIST);
            // The notification is compared by identity. A reposted notification object for the
            // same package rebuilds the cover.
            if (track == null || dirty || !owner.equals(track.pkg) || !Objects.equals(token, current) || previous != notification || !key.equals(metadataKey)) {
                track = readCover(owner, launch, data, notification); previous = notification; metadataKey = key; current = token; dirty = false; }
            // The Track is delivered on every scan. publish() ignores it when it is the same
            // object.
            deliver(track);
        } catch (RuntimeException e) {
            Log.w("MusicPulse", "Playback scan failed", e);
            clear(); deliver(null);
        } finally { if (!stopped && nextMs > 0 && !handler.hasCallbacks(scan)) handler.postDelayed(scan, nextMs); }
    }

    private Track readCover(String pkg, PendingIntent launch, MediaMetadata data, Notification notification) {
        Bitmap source = null; try { source = data == null ? null : data.getDescription().getIconBitmap(); } catch (RuntimeException ignored) { source = null; }
        // The cover is the session art, else the notification's large icon or the app icon, else a note glyph.
        Bitmap composed = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888); var canvas = new Canvas(composed); boolean drawn = false;
        if (source != null && !source.isRecycled()) {
            // A software Canvas cannot draw a HARDWARE bitmap, so such bitmaps are copied to
            // ARGB_8888 first.
            try { if (source.getConfig() == Bitmap.Config.HARDWARE) source = source.copy(Bitmap.Config.ARGB_8888, false);
                int edge = Math.min(source.getWidth(), source.getHeight());
                // The cover is a centre crop. A 200×120 source gives edge 120, left 40 and top 0,
                // and the region (40,0)–(160,120) is scaled to 96×96.
                int left = (source.getWidth() - edge) / 2, top = (source.getHeight() - edge) / 2;
                canvas.drawBitmap(source, new Rect(left, top, left + edge, top + edge), new Rect(0, 0, 96, 96), new Paint(Paint.FILTER_BITMAP_FLAG));
                drawn = true;
            } catch (RuntimeException ignored) { drawn = false; }
        }
        // An empty package skips the icon fallback. getApplicationIcon throws a checked
        // NameNotFoundException for unknown packages, hence catching Exception.
        if (!drawn && !pkg.isEmpty()) try {
            Drawable icon = notification != null && notification.getLargeIcon() != null ? notification.getLargeIcon().loadDrawable(context) : null;
            if (icon == null) icon = context.getPackageManager().getApplicationIcon(pkg);
            if (icon != null) {
                icon.setBounds(0, 0, 96, 96);
                icon.draw(canvas); drawn = true; }
        } catch (Exception ignored) { }
        if (!drawn) { canvas.drawColor(0xFF7156BA); Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG); glyph.setColor(0xFFFFFFFF); glyph.setTextSize(70f); canvas.drawText("♪", 22, 74, glyph); }
        // Sample the cover on a grid, bucket opaque pixels by hue (greys in their own, lighter-weighted bucket)
        // and tint with the dominant bucket's average, its brightness clamped.
        int[] count = new int[25], red = new int[25], green = new int[25], blue = new int[25]; float[] hsv = new float[3]; int winner = 0;
        // The steps 6, 9, …, 90 give 29 samples per axis, 841 points in all, away from the edges.
        for (int y = 6; y < 91; y += 3) for (int x = 6; x < 91; x += 3) {
            // Pixels with alpha below 125 are skipped.
            int color = composed.getPixel(x, y); if (Color.alpha(color) < 125) continue;
            Color.colorToHSV(color, hsv);
            // Hue / 15 maps to buckets 0–23; a hue of 200 lands in bucket 13. Min guards the top
            // end. Saturation below 0.14 goes to the grey bucket 24.
            int bucket = hsv[1] < 0.14f ? 24 : Math.min(23, (int) (hsv[0] / 15f));
            int score = hsv[1] < 0.14f ? 1 : 4;
            count[bucket] += score; red[bucket] += Color.red(color) * score; green[bucket] += Color.green(color) * score; blue[bucket] += Color.blue(color) * score;
            // The leader is updated as the counts grow. A bucket that only ties the leader does
            // not take over.
            if (count[bucket] > count[winner]) winner = bucket;
        }
        // With no opaque samples the winner stays 0 with count 0. Dividing by 1 then yields black,
        // which the clamp below turns into a dark grey.
        int total = Math.max(1, count[winner]);
        Color.RGBToHSV(red[winner] / total, green[winner] / total, blue[winner] / total, hsv);
        // Brightness is scaled by 0.86 and clamped to [0.30, 0.76]. A value of 1.0 becomes 0.76,
        // and 0.5 becomes 0.43.
        hsv[2] = Math.max(0.30f, Math.min(0.76f, hsv[2] * 0.86f));
        return new Track(pkg, launch, composed, Color.HSVToColor(hsv), notification != null && notification.visibility == Notification.VISIBILITY_PUBLIC);
    }

    /** Packages declaring a music app activity. */
    static Set<String> declaredPlayers(Context context) {
        var found = new HashSet<String>();
        var music = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
        // Several matching activities from one package collapse into one entry. Results without
        // activityInfo are skipped.
        for (ResolveInfo activity : context.getPackageManager().queryIntentActivities(music, 0)) if (activity.activityInfo != null) found.add(activity.activityInfo.packageName);
        return found;
    }
    /** Players that background detection is limited to, or null when it is not limited. */
    static Set<String> selection(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("notification_pulse", Context.MODE_PRIVATE);
        // Returns null when the limit is off or when no player set was saved.
        return preferences.getBoolean("limit_background_apps", false) ? preferences.getStringSet("music_players", null) : null;
    }
}
