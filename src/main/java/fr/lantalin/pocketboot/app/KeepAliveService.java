/*
 * Runs a foreground service that holds a partial wake lock and a Wi-Fi lock while long work runs,
 * and shows an ongoing progress notification. Callers use start to launch it, update to push a
 * percentage and text, and stop to end it; onCreate takes both locks and onDestroy releases them.
 * The static lastText and lastPercent keep the last state shown. If the user dismisses the ongoing
 * notification, its delete intent restarts the service with the REPOST action, and onStartCommand
 * rebuilds the notification from those values. notifyDone posts separate completion alerts under
 * ids 8 and 9, each on its own channel with its own sound and vibration.
 */
package fr.lantalin.pocketboot.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import fr.lantalin.pocketboot.R;

/** Foreground service pour garder le process vivant (download + écriture USB
 *  même en arrière-plan). Wake lock partiel pour empêcher le CPU de s'endormir. */
public final class KeepAliveService extends Service {
    /**
     * Low-importance channel for the ongoing notification; on API 26+ onCreate creates it before
     * the first startForeground.
     */
    private static final String CHANNEL = "pocketboot_work";
    /**
     * Action put on the delete intent; onStartCommand checks it to tell a repost from a first
     * start.
     */
    private static final String REPOST  = "pocketboot.repost";
    /**
     * Shared by startForeground and update, so each update replaces the foreground notification
     * instead of adding a second one.
     */
    private static final int ID = 7;
    private PowerManager.WakeLock wake;
    private WifiManager.WifiLock wifi;
    /** Dernier état affiché, repris quand la notification est reposée après
     *  sa suppression. */
    private static volatile String lastText =
            "Opération en cours — ne débranchez pas la clé";
    /**
     * -1 means no known percentage, which build turns into an indeterminate bar.
     */
    private static volatile int lastPercent = -1;

    /** Notifications de fin — ID distincts de la notification de travail (7) :
        DONE_ISO = "ISO téléchargée", DONE_KEY = "Clé prête". Deux canaux aux
        sons et vibrations différents. */
    public static final int DONE_ISO = 8;
    public static final int DONE_KEY = 9;

    public static void start(Context c) {
        Intent i = new Intent(c, KeepAliveService.class);
        // On API 26+ a service started this way must call startForeground soon after;
        // onStartCommand does so on every start.
        if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
        else c.startService(i);
    }

    public static void stop(Context c) {
        // Stopping triggers onDestroy, which releases both locks, and the foreground notification
        // goes away with the service.
        c.stopService(new Intent(c, KeepAliveService.class));
    }

    /** Notification de fin (canal dédié, son et vibration propres, auto-cancel). */
    public static void notifyDone(Context c, int id, String title, String text) {
        // Any id other than DONE_ISO takes the key branch, including ids that are neither
        // constant.
        boolean iso = id == DONE_ISO;
        String ch = iso ? "pocketboot_iso_done" : "pocketboot_key_done";
        int rawId = iso ? R.raw.iso_done : R.raw.key_done;
        Uri sound = Uri.parse(
                "android.resource://" + c.getPackageName() + "/" + rawId);
        // Each pattern starts with a delay and then alternates on and off times in milliseconds;
        // the ISO one is 0 delay, 70 on, 60 off, 70 on, 60 off, 140 on.
        long[] vib = iso ? new long[]{0, 70, 60, 70, 60, 140}        // doux
                         : new long[]{0, 200, 80, 120, 80, 120, 80, 400}; // insistant
        NotificationManager nm = (NotificationManager)
                c.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            // On API 26+ the channel carries the sound and vibration; an existing channel keeps
            // the sound and vibration it was first created with.
            NotificationChannel nc = new NotificationChannel(ch,
                    iso ? "ISO téléchargée" : "Clé prête",
                    NotificationManager.IMPORTANCE_HIGH);
            nc.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            nc.enableVibration(true);
            nc.setVibrationPattern(vib);
            nm.createNotificationChannel(nc);
            b = new Notification.Builder(c, ch);
        } else {
            // Before API 26 there are no channels, so sound, vibration and priority go on the
            // notification itself.
            b = new Notification.Builder(c).setSound(sound).setVibrate(vib)
                    .setPriority(Notification.PRIORITY_HIGH);
        }
        b.setSmallIcon(iso ? android.R.drawable.stat_sys_download_done
                           : android.R.drawable.ic_lock_idle_charging)
         .setContentTitle(title).setContentText(text).setAutoCancel(true)
         .setContentIntent(PendingIntent.getActivity(c, 0,
                 new Intent(c, MainActivity.class),
                 PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Ids 8 and 9 differ from ID 7, so the completion alert is separate from the ongoing
        // notification and stays after stop.
        nm.notify(id, b.build());
    }

    public static void update(Context c, int pct, String text) {
        // Saved before posting, so a repost after dismissal shows this state rather than the
        // default text.
        lastPercent = pct; lastText = text;   // mémorise pour la repousse
        NotificationManager nm = (NotificationManager)
                c.getSystemService(NOTIFICATION_SERVICE);
        // Posting under ID replaces the foreground notification in place, and setOnlyAlertOnce in
        // build keeps repeated updates silent.
        nm.notify(ID, build(c, pct, text));
    }

    /**
     * Shared by update and onStartCommand so both produce the same notification.
     */
    private static Notification build(Context c, int pct, String text) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(c, CHANNEL);
        else b = new Notification.Builder(c);
        b.setSmallIcon(android.R.drawable.stat_sys_download)
         .setContentTitle("PocketBoot")
         .setContentText(text)
         .setOngoing(true)
         .setOnlyAlertOnce(true);   // pas de son/vibration à chaque update
        // Si la notification est supprimée, le service reçoit REPOST et la
        // repose avec le dernier état connu.
        b.setDeleteIntent(PendingIntent.getService(c, 1,
                new Intent(c, KeepAliveService.class).setAction(REPOST),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Tap notif -> ouvre MainActivity
        Intent open = new Intent(c, MainActivity.class);
        b.setContentIntent(PendingIntent.getActivity(c, 0, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // The maximum is 100, so pct is read as 0 to 100; for example 45 fills 45 of 100, and a
        // lastPercent of -1 gives the indeterminate bar.
        if (pct >= 0) b.setProgress(100, pct, false);
        else b.setProgress(0, 0, true);    // indéterminé
        return b.build();
    }

    /**
     * Runs once per service instance, so repeated start calls or reposts do not take the locks
     * again.
     */
    @Override public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = (NotificationManager)
                    getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "PocketBoot",
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Wake lock partiel — CPU reste actif même écran éteint
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pocketboot:work");
        // The timeout releases the wake lock after 28,800,000 ms, even if onDestroy is never
        // reached.
        wake.acquire(8 * 60 * 60 * 1000L); // 8h max
        // WifiLock — garde le Wi-Fi actif écran éteint pendant le download.
        // Mode faible latence sur Android 10+, haute performance avant.
        // Libéré dans onDestroy.
        WifiManager wm = (WifiManager)
                getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
        if (wm != null) {
            int mode = Build.VERSION.SDK_INT >= 29
                    ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            wifi = wm.createWifiLock(mode, "pocketboot:wifi");
            wifi.acquire();
        }
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // The system may restart the service with a null intent; that case is handled like a first
        // start.
        boolean repost = i != null && REPOST.equals(i.getAction());
        Notification n = build(this,
                repost ? lastPercent : -1,
                repost ? lastText : "Opération en cours — ne débranchez pas la clé");
        // The API 29+ overload also declares the data-sync foreground type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(ID, n);
        }
        // If the process is killed the system does not recreate the service, so the caller must
        // call start again.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onDestroy() {
        super.onDestroy();
        // isHeld prevents a second release, since the timed wake lock may already have expired.
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
    }
}
