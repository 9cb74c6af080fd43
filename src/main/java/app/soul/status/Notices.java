/*
 * Tracks the notifications other apps post and turns them into two outputs for the status bar.
 * Each accepted notification becomes an entry in an insertion-ordered map of key to package and
 * resource icon. A debounced publish turns that map into at most three icons from different
 * packages, newest first, in the static icons list, and bumps revision when the set changes.
 * Separately, a posted notification whose content is new is checked against a 1500 ms duplicate
 * window and queued per package, and a 400 ms batch hands the queue to NotificationTube. A weak
 * reference to the connected instance lets the static helpers reach the live listener.
 */
package app.soul.status;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class Notices extends NotificationListenerService {
    /**
     * DUPLICATE_MS is how long the same package and content stay suppressed. BATCH_MS is how long
     * the first queued pulse waits so that others can join it.
     */
    private static final long DUPLICATE_MS = 1500, BATCH_MS = 400;
    /**
     * Set on connect and cleared on disconnect; the state request reports it as the listener flag.
     */
    static volatile boolean connected;
    /**
     * Incremented only when publish replaces icons, so readers can compare it with a value they
     * saw earlier.
     */
    static int revision;
    /**
     * Holds at most three entries, each from a different package, and is replaced as a whole
     * rather than modified.
     */
    static List<Entry> icons = List.of();
    /**
     * Points at the connected instance. Disconnect clears it only if it still refers to that same
     * instance.
     */
    private static volatile WeakReference<Notices> listener = new WeakReference<>(null);
    /**
     * Last content string per notification key. A repost whose content matches is not pulsed
     * again.
     */
    private final Map<String, String> displayedContent = new HashMap<>();
    /**
     * Maps package plus content to the uptime of the last attempt to queue it. Entries older than
     * DUPLICATE_MS are pruned on each eligible post.
     */
    private final Map<String, Long> recentContent = new HashMap<>();
    /**
     * Holds one notification per package, and a later post replaces it. Replacing keeps the
     * package's original queue position, so a batch is sent in first-queued order.
     */
    private final Map<String, StatusBarNotification> pendingPulses = new LinkedHashMap<>();
    private final Runnable sendPulses = this::sendPulses;
    private String preferredPackage;

    /**
     * Returns an empty array, never null, when no listener is connected, when the query throws, or
     * when it returns null.
     */
    static StatusBarNotification[] activeNotifications() {
        var source = listener.get();
        if (source != null) {
            try {
                var result = source.getActiveNotifications();
                if (result != null) return result;
            } catch (RuntimeException ignored) {}
        }
        return new StatusBarNotification[0];
    }

    /**
     * Counts as a call by category, by an EXTRA_CALL_TYPE extra, or by a template name ending in
     * CallStyle. When extras are null, only the category is checked.
     */
    static boolean call(Notification n) {
        return n != null && (Notification.CATEGORY_CALL.equals(n.category)
                || n.extras != null && (n.extras.containsKey(Notification.EXTRA_CALL_TYPE)
                || n.extras.getString(Notification.EXTRA_TEMPLATE, "").endsWith("CallStyle")));
    }

    /**
     * Checks run in order. Calls are excluded first, then explicit media signals return true, then
     * progress, countdown and call notifications are excluded. Last comes a heuristic: for
     * example, actions titled Previous, Pause and Next with no media extras yield true. Null
     * extras raise a NullPointerException, which is caught, and the result is false.
     */
    static boolean media(Notification n) {
        if (n == null || call(n)) return false;
        try {
            if (Notification.CATEGORY_TRANSPORT.equals(n.category)
                    || n.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)
                    || n.extras.getString(Notification.EXTRA_TEMPLATE, "").contains("MediaStyle"))
                return true;
            if (n.extras.containsKey(Notification.EXTRA_PROGRESS_MAX)
                    || n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN)
                    || Notification.CATEGORY_PROGRESS.equals(n.category)
                    || Notification.CATEGORY_CALL.equals(n.category))
                return false;
            if (n.actions == null || n.actions.length < 2) return false;
            for (var action : n.actions)
                if (action != null && "pause".equalsIgnoreCase(String.valueOf(action.title).trim()))
                    return true;
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Republishes at once, without the debounce, and only when the preferred package actually
     * changes. Passing null removes the preference. With no connected listener it does nothing.
     */
    static void prefer(String packageName) {
        var source = listener.get();
        if (source != null && !Objects.equals(source.preferredPackage, packageName)) {
            source.preferredPackage = packageName;
            source.publish();
        }
    }

    /**
     * Kept as a single instance so that hasCallbacks and removeCallbacks match the runnable that
     * was posted.
     */
    private final Runnable flush = this::publish;

    /**
     * Ignores this app's own notifications. Each stored entry holds a resource icon, which publish
     * relies on when it reads the resource package and id.
     */
    private void put(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null || getPackageName().equals(sbn.getPackageName())) return;
        var smallIcon = sbn.getNotification().getSmallIcon();
        if (smallIcon != null && smallIcon.getType() == Icon.TYPE_RESOURCE) {
            // A resource icon with an empty resource package is rebuilt against the posting
            // package so that it resolves there.
            if (smallIcon.getResPackage().isEmpty())
                smallIcon = Icon.createWithResource(sbn.getPackageName(), smallIcon.getResId());
        } else {
            // Non-resource or missing small icons fall back to the app's launcher icon. If the app
            // has no icon or cannot be found, any old entry for the key is dropped.
            try {
                var icon = getPackageManager().getApplicationInfo(sbn.getPackageName(), 0).icon;
                if (icon == 0) {
                    active.remove(sbn.getKey());
                    return;
                }
                smallIcon = Icon.createWithResource(sbn.getPackageName(), icon);
            } catch (PackageManager.NameNotFoundException ignored) {
                active.remove(sbn.getKey());
                return;
            }
        }
        // Removing before putting moves a reposted key to the end of the map, keeping the map
        // ordered from oldest to most recently posted.
        active.remove(sbn.getKey());
        active.put(sbn.getKey(), new Entry(sbn.getPackageName(), smallIcon));
    }

    /**
     * Coalesces bursts: while a flush is already pending, further calls add nothing, so many posts
     * within 150 ms cause one publish.
     */
    private void queuePublish() {
        if (!Signals.main.hasCallbacks(flush)) Signals.main.postDelayed(flush, 150);
    }

    @Override
    public void onDestroy() {
        Signals.main.removeCallbacks(flush);
        clearPulses();
        // Clears live activities only when this instance is still the registered listener, so a
        // newer connection's state is left alone.
        if (listener.get() == this) LiveActivities.clear();
        super.onDestroy();
    }

    /**
     * Picks the icons to show. Example with active order A1, B1, A2, C1, D1 (oldest first) and B
     * preferred: reversing gives D1, C1, A2, B1, A1. The stable sort moves B1 to the front, and
     * the first three distinct packages are B1, D1 and C1.
     */
    private void publish() {
        var packages = new HashSet<String>();
        var current = new ArrayList<Entry>();
        var snapshot = new ArrayList<>(active.values());
        Collections.reverse(snapshot);
        if (preferredPackage != null)
            snapshot.sort(Comparator.comparing(it -> !preferredPackage.equals(it.pkg)));
        var signature = new StringBuilder();
        for (var it : snapshot)
            if (packages.add(it.pkg)) {
                current.add(it);
                signature.append(it.pkg).append('/').append(it.icon.getResPackage()).append('/')
                        .append(it.icon.getResId()).append('|');
                if (current.size() == 3) break;
            }
        // Icons, revision and the change signal are touched only when the package, resource
        // package and resource id sequence differs from the last one published.
        if (!this.signature.contentEquals(signature)) {
            this.signature = signature.toString();
            icons = current;
            revision++;
            Signals.changed();
        }
    }

    /**
     * Starts empty, so an empty active map publishes nothing new until some entry has been shown.
     */
    private String signature = "";

    /**
     * Key to entry, ordered from oldest to most recently posted. Only put adds to it.
     */
    private final Map<String, Entry> active = new LinkedHashMap<>();

    @Override
    public void onListenerConnected() {
        // Resets all state before registering, so nothing from an earlier connection leaks into
        // the new one.
        LiveActivities.clear();
        listener = new WeakReference<>(this);
        preferredPackage = null;
        connected = true;
        MusicPulse.refresh();
        active.clear();
        clearPulses();
        try {
            // Seeds the map from notifications already showing. Remember records their content
            // without queueing pulses, so those notifications do not pulse when reposted
            // unchanged.
            var initial = getActiveNotifications();
            if (initial != null) {
                for (var sbn : initial) {
                    LiveActivities.update(this, sbn);
                    put(sbn);
                    remember(sbn);
                }
            }
        } catch (RuntimeException ignored) {
            // A failed query leaves no partial icon set behind.
            active.clear();
        }
        // Publishes at once rather than through the debounce so that the icons appear as soon as
        // the listener connects.
        publish();
        Signals.changed();
        RuntimeState.publish();
    }

    @Override
    public void onListenerDisconnected() {
        if (listener.get() == this) listener.clear();
        LiveActivities.clear();
        connected = false;
        MusicPulse.refresh();
        active.clear();
        clearPulses();
        // With active emptied, this replaces icons with an empty list if any were shown.
        publish();
        Signals.changed();
        RuntimeState.publish();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Put runs first because eligible requires the key to be in active.
        put(sbn);
        queuePublish();
        if (sbn != null && call(sbn.getNotification())) MusicPulse.refresh();
        if (LiveActivities.update(this, sbn)) {
            // A notification handled as a live activity cancels any queued pulse for its package
            // and is not pulsed itself.
            pendingPulses.remove(sbn.getPackageName());
            return;
        }
        // Media notifications go to MusicPulse instead of pulsing, but only while MusicPulse is
        // enabled.
        if (sbn != null && sbn.getNotification() != null && media(sbn.getNotification())
                && MusicPulse.enabled(this)) {
            MusicPulse.refresh();
            return;
        }
        if (!eligible(sbn)) return;
        var content = contentOf(sbn.getNotification());
        // The content is recorded before the NotificationTube check, so content seen while pulses
        // are off does not pulse later unless it changes.
        var previous = displayedContent.put(sbn.getKey(), content);
        if (content.equals(previous) || !NotificationTube.enabled(this)) return;
        var now = SystemClock.uptimeMillis();
        recentContent.values().removeIf(it -> now - it >= DUPLICATE_MS);
        var contentKey = sbn.getPackageName() + "\u001F" + content;
        // Put refreshes the timestamp even for a duplicate. For example, the same content posted
        // at 0, 1000 and 2000 ms queues only once, because each repeat extends the window.
        if (recentContent.put(contentKey, now) != null) return;
        pendingPulses.put(sbn.getPackageName(), sbn);
        // The timer is started only by the first queued pulse. Later ones join that batch rather
        // than delaying it.
        if (!Signals.main.hasCallbacks(sendPulses)) Signals.main.postDelayed(sendPulses, BATCH_MS);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) return;
        LiveActivities.remove(sbn.getKey());
        if (call(sbn.getNotification()) || media(sbn.getNotification())) MusicPulse.refresh();
        displayedContent.remove(sbn.getKey());
        // Only removes the queued pulse if it belongs to this key, because another notification
        // from the package may be the one waiting.
        var pending = pendingPulses.get(sbn.getPackageName());
        if (pending != null && pending.getKey().equals(sbn.getKey()))
            pendingPulses.remove(sbn.getPackageName());
        // Republishes only when an entry was actually removed.
        if (active.remove(sbn.getKey()) != null) queuePublish();
    }

    private void sendPulses() {
        // Copies and clears the queue first, so that pulses queued while NotificationTube runs
        // wait for the next batch.
        var notifications = new ArrayList<>(pendingPulses.values());
        pendingPulses.clear();
        if (!NotificationTube.enabled(this)) return;
        for (var sbn : notifications) {
            // Skips notifications removed since they were queued. A failure on one notification is
            // logged and does not stop the others.
            if (!active.containsKey(sbn.getKey())) continue;
            try {
                NotificationTube.onPosted(this, sbn);
            } catch (RuntimeException failure) {
                Log.w("StatusStudio", "Unable to animate notification", failure);
            }
        }
    }

    /** Only shown, non-ongoing notifications that are not group summaries. */
    private boolean eligible(StatusBarNotification sbn) {
        // Requiring the key in active also excludes this app's own notifications and those put
        // could not give an icon.
        return sbn != null && sbn.getNotification() != null
                && active.containsKey(sbn.getKey())
                && !sbn.isOngoing()
                && (sbn.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) == 0;
    }

    private void remember(StatusBarNotification sbn) {
        if (eligible(sbn)) displayedContent.put(sbn.getKey(), contentOf(sbn.getNotification()));
    }

    /** Drops queued pulses immediately. */
    static void cancelPendingPulses() {
        // Leaves displayedContent and recentContent intact, so dropped content does not pulse
        // again unless it changes.
        var service = listener.get();
        if (service == null) return;
        Signals.main.removeCallbacks(service.sendPulses);
        service.pendingPulses.clear();
    }

    /**
     * Unlike cancelPendingPulses, this also forgets content and duplicate history, so everything
     * counts as new afterwards.
     */
    private void clearPulses() {
        Signals.main.removeCallbacks(sendPulses);
        pendingPulses.clear();
        displayedContent.clear();
        recentContent.clear();
    }

    /**
     * Builds an identity string with fields joined by the unit separator character, so adjacent
     * fields cannot run together into a false match.
     */
    private static String contentOf(Notification n) {
        var extras = n.extras;
        if (extras == null) return Objects.toString(n.tickerText, "");
        // MessagingStyle reuses one title and many texts. Its newest message is the semantic
        // identity; the generated EXTRA_TEXT is only the latest summary line.
        var messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        // Uses the last message only when it is a Bundle. Otherwise it falls back to title, text
        // and big text.
        if (messages != null && messages.length > 0
                && messages[messages.length - 1] instanceof Bundle message)
            return "message\u001F" + extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\u001F" + message.getLong("time")
                    + "\u001F" + message.getCharSequence("text")
                    + "\u001F" + Objects.toString(message.get("uri"), "");
        // Missing title, text or big text become empty strings here.
        return Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), "")
                + "\u001F" + Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), "")
                + "\u001F" + Objects.toString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT), "");
    }

    /**
     * One shown icon: the posting package and a resource icon resolved for it.
     */
    static final class Entry {
        final String pkg;
        final Icon icon;

        Entry(String pkg, Icon icon) {
            this.pkg = pkg;
            this.icon = icon;
        }
    }
}
