/*
 * Drives the launcher's startup reminders: a "set as default home" notification, and one of
 * several dialogs (default home, notification access, theme), chosen from counters and timestamps
 * kept in SharedPreferences. onLoadComplete is the main path and returns whether it showed a
 * dialog. Notification channels come from getNotificationChannelId, which deletes older channel
 * ids and recreates channels the user muted. animateThemeView and resetState share the static
 * animating flag, so resetState only restores the theme icon after an animation was started. The
 * static flags live as long as the process.
 */
package com.welrovan.smart.android.wizard;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.BubbleTextView;
import com.welrovan.smart.android.IconCache;
import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.ShortcutInfo;
import com.welrovan.smart.android.Utilities;
import com.welrovan.smart.android.Workspace;
import com.welrovan.smart.android.blur.ShineDrawable;
import com.welrovan.smart.android.config.HomeUtils;
import com.welrovan.smart.android.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.dytheme.utils.ProUtils;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.settings.AppSettings;
import com.welrovan.smart.android.settings.LockSetting;
import com.welrovan.smart.android.utils.PermissionUtils;

import java.util.List;

public class WelcomeWizard {
    /**
     * Set once showNotification has handled a missing POST_NOTIFICATIONS permission; later calls
     * in the same process return true without asking again.
     */
    private static boolean _permissionAlert;

    /**
     * True from the moment animateThemeView installs the shine drawable until resetState restores
     * the shortcut's own icon.
     */
    private static boolean animating;

    /**
     * Returns the existing channel on API 26+. It returns null when there is no channel, below API
     * 26, or on any exception. A channel whose importance the user set to NONE is deleted and also
     * reported as null, so the caller creates it again.
     */
    private static NotificationChannel removeOld(NotificationManager manager,String id){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel it = manager.getNotificationChannel(id);
                if( it != null && it.getImportance() == NotificationManager.IMPORTANCE_NONE){
                    manager.deleteNotificationChannel(id);
                    return null;
                }
                return it;
            }
        }catch (Exception e){}
        return null;
    }
    /**
     * Deletes the channel if it exists; does nothing below API 26, and exceptions are swallowed.
     */
    private static void removeOnly(NotificationManager manager,String id){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try{
            NotificationChannel chnOld = manager.getNotificationChannel(id);
            if( chnOld != null ) {
                manager.deleteNotificationChannel(id);
            }
        }catch(Exception e){}
    }
    /**
     * Always returns id unchanged. On API 26+ it also makes sure a channel with that id exists at
     * default importance, with no sound and without bypassing Do Not Disturb.
     */
    public static String getNotificationChannelId(Context context, String id, String name) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return id;
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The literal is the receiver, so this holds when id is a suffix of it, e.g. id
            // "theme_notification_1". The older channel without the _1 suffix is then deleted.
            if( "theme_notification_1".endsWith(id) )
            {
                removeOnly(manager, "theme_notification");
            }else if( "set_default_channel_1".endsWith(id) )
            {
                removeOnly(manager, "set_default_channel");
            }
            // A channel is created when none exists or removeOld just deleted a muted one; a
            // working existing channel is left with its user settings.
            if( removeOld(manager, id) == null ) {
                NotificationChannel nc = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                nc.setSound(null, null);
                nc.setBypassDnd(false);
                manager.createNotificationChannel(nc);
            }
        }catch (Exception e){}
        return id;
    }
    private WelcomeWizard(){}

    /**
     * Returns false only on API 33+ when POST_NOTIFICATIONS is missing and no earlier call in this
     * process has handled it. Every other path returns true, including a swallowed exception.
     */
    public static boolean showNotification(Launcher launcher){
        try {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    !PermissionUtils.hasPermission(launcher,Manifest.permission.POST_NOTIFICATIONS) ){
                if( _permissionAlert)
                    return true;
                final PermissionUtils.PermissionState state = PermissionUtils.checkPermission(launcher, Manifest.permission.POST_NOTIFICATIONS);
                // With state DISABLE no request dialog is shown, but the flag below is still set,
                // so there is no retry in this process.
                if( state != PermissionUtils.PermissionState.DISABLE) {
                    launcher.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 11);
                }
                _permissionAlert = true;
                return false;
            }
            // The reminder is posted only while this launcher is not the default home.
            if(!HomeUtils.isDefaultSet(launcher)){
                NotificationCompat.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(launcher,getNotificationChannelId(launcher, "set_default_channel_1", "Set Default Reminder"));
                } else {
                    builder = new NotificationCompat.Builder(launcher);
                }
                builder.setContentText(launcher.getString(R.string.dialog_setdefault_message));
                builder.setContentTitle(launcher.getString(R.string.setting_title_home));
                builder.setSmallIcon(R.drawable.ic_launcher_home);
                Intent intent = new Intent(launcher, Launcher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("setDefault",1);
                // Request code 3 with FLAG_UPDATE_CURRENT reuses one PendingIntent across reposts
                // and refreshes its extras. From API 31 a mutability flag is required, hence
                // FLAG_IMMUTABLE.
                PendingIntent pi = PendingIntent.getActivity(launcher, 3, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pi);
                Notification notification = builder.build();
                NotificationManager notificationManager = (NotificationManager)launcher.getSystemService(Context.NOTIFICATION_SERVICE);
                // Id 234 is shared with onlyHomeNotification, so either method replaces the same
                // notification and cancel(234) removes it.
                notificationManager.notify(234 , notification);
            }
        }catch(Exception e){}
        return true;
    }
    /**
     * Posts the same reminder as showNotification but skips the permission step, and keeps the
     * settings badge in step. When default is set, it clears the badge and cancels notification
     * 234. Otherwise it shows the badge and posts the reminder.
     */
    public static void onlyHomeNotification(Launcher launcher){
        try {
            if(HomeUtils.isDefaultSet(launcher))
            {
                launcher.getModel().updateSettingBadge(false);
                NotificationManager notificationManager = (NotificationManager)launcher.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(234);
                return;
            }
            launcher.getModel().updateSettingBadge(true);
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(launcher,getNotificationChannelId(launcher, "set_default_channel_1", "Set Default Reminder"));
            } else {
                builder = new NotificationCompat.Builder(launcher);
            }
            builder.setContentText(launcher.getString(R.string.dialog_setdefault_message));
            builder.setContentTitle(launcher.getString(R.string.setting_title_home));
            builder.setSmallIcon(R.drawable.ic_launcher_home);
            Intent intent = new Intent(launcher, Launcher.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("setDefault",1);
            PendingIntent pi = PendingIntent.getActivity(launcher, 3, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pi);
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager)launcher.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(234 , notification);
        }catch(Exception e){}
    }
    /**
     * Returns true when a dialog was shown, false otherwise. All stored values are read before
     * this launch updates them.
     */
    public static boolean onLoadComplete(final Launcher launcher){
        final SharedPreferences sharedPredf = launcher.getSharedPreferences("_welcome", Context.MODE_PRIVATE);
        final SharedPreferences.Editor _editor = sharedPredf.edit() ;
        long lauch_count = sharedPredf.getLong("launch_count", 0);
        long lastTime =  sharedPredf.getLong("last_launch_time", 0);
        long lastThemeTime =  sharedPredf.getLong("last_theme_time", 0);

        // Time and count are written first, so lastTime and lauch_count still hold the previous
        // launch's values for the checks below.
        _editor.putLong("last_launch_time", System.currentTimeMillis());
        _editor.putLong("launch_count", lauch_count+1);

        // 24*60*60000 = 86,400,000 ms. The theme refresh runs at most once a day, and its
        // timestamp advances only when the network is up, so an offline launch tries again next
        // time.
        if( System.currentTimeMillis() - lastThemeTime > (24*60*60000) ){
            if( Utilities.isNetworkAvailable(launcher) ){
                _editor.putLong("last_theme_time", System.currentTimeMillis()) ;
                loadTheme(launcher);
            }
        }
        _editor.apply();

        // Needs an earlier launch, a non-default home and more than 900,000 ms (15 minutes) since
        // that launch. For example, a second launch 20 minutes after the first shows the dialog
        // and skips everything after it.
        if( lauch_count > 0 && !HomeUtils.isDefaultSet(launcher) && System.currentTimeMillis() - lastTime > (15*60*1000)) {
            DialogUtils.showDefaultDialog(launcher);
            return true;
        }
        long animLaunchCount = sharedPredf.getLong("anim_launch_count", 0);
        // The first two launches that reach here only bump anim_launch_count; the notification and
        // theme dialogs start with the third.
        if( animLaunchCount == 0 || animLaunchCount == 1){
            _editor.putLong("anim_launch_count", animLaunchCount+1).apply();
        }else {
            long lastNotifcationTime = sharedPredf.getLong("last_notification_time", 0);
            // 18 * 60 * 60000 = 64,800,000 ms. The notification dialog needs lock screen enabled
            // and INotificationController.isEnabled false, and it is then rate-limited by
            // last_notification_time.
            if (System.currentTimeMillis() - lastNotifcationTime > (18 * 60 * 60000)) {
                if (LockSetting.get().isLockScreenEnable()) {
                    if (!INotificationController.isEnabled(launcher)) {
                        DialogUtils.showNotificationDialog(launcher, 15);
                        _editor.putLong("last_notification_time", System.currentTimeMillis()).apply();
                        return true;
                    }
                }
            }
            long _currentThemeTime = AppSettings.get().getLastThemeChange();
            // A theme dialog needs both 12 hours since the user last changed theme and 24 hours
            // since last_theme_time as read before this launch, a key this method also updates
            // when loading themes.
            if (System.currentTimeMillis() - _currentThemeTime > (12 * 60 * 60000) && System.currentTimeMillis() - lastThemeTime > (24 * 60 * 60000)) {
                if (hasShownThemeDialog(launcher)) {
                    // Stamping last_theme_time here makes the next theme dialog wait at least
                    // another 24 hours.
                    _editor.putLong("last_theme_time", System.currentTimeMillis()).apply();
                    return true;
                }
            }
        }
        // Reached only when no dialog returned early. From the third launch on,
        // HomeUtils.cleanHome runs while the launcher is still not default.
        if( lauch_count > 1 && !HomeUtils.isDefaultSet(launcher) ){
            HomeUtils.cleanHome(launcher);
        }
        return false;
    }

    private static void loadTheme(final Launcher launcher){
    }
    /**
     * Acts only when the icon pack setting equals this app's own package. It takes the first
     * package from ProUtils.getPackages that is neither this package nor its ".beta" variant
     * (case-insensitive) and loads that package's theme entity.
     */
    private static boolean hasShownThemeDialog(final Launcher launcher){
        String iconPack = AppSettings.get().getIconPack();
        if( iconPack !=null && iconPack.equals(launcher.getPackageName())){
            List<String> packageNames = ProUtils.INSTANCE.getPackages();
            DyThemeEntity _themeEntity = null;
            for( String pkg: packageNames){
                if(!pkg.equals(launcher.getPackageName()) &&
                        !pkg.equalsIgnoreCase(launcher.getPackageName() + ".beta") ) {
                    _themeEntity = ProUtils.INSTANCE.getExternalCMMTheme(launcher.getApplicationContext(), pkg, ProUtils.INSTANCE.getTime(pkg));
                    break;
                }
            }
            // The dialog appears only for a theme whose package starts with "com.welrovan.smart";
            // true tells the caller a dialog was shown.
            if( _themeEntity!=null && _themeEntity.getPackageName().startsWith("com.welrovan.smart")){
                DialogUtils.showThemeDialog(launcher, _themeEntity.getName() , _themeEntity.getPackageName());
                return true;
            }
        }
        return false;
    }
    /**
     * Does nothing when the workspace is null or the theme view is not a BubbleTextView.
     */
    static void animateThemeView(Launcher launcher){
        if( launcher.getWorkspace() == null)
            return;
        View theme = launcher.getWorkspace().getThemeView();
        if( theme instanceof BubbleTextView){
            BubbleTextView bubbleTextView = (BubbleTextView) theme;
            // getCompoundDrawables orders left, top, right, bottom, so index 1 is the top icon,
            // and it is put back in the same slot below.
            Drawable icon = bubbleTextView.getCompoundDrawables()[1];
            Drawable _shine = ContextCompat.getDrawable(launcher, R.drawable.shine);
            ShineDrawable _drawable = new ShineDrawable(icon,_shine);
            bubbleTextView.setCompoundDrawablesWithIntrinsicBounds(null,_drawable , null, null);
            _drawable.setIndeterminate(true);
            animating = true;
        }
    }
    /**
     * animating is cleared only when the view is a BubbleTextView, so a call that finds no such
     * view leaves the flag set for a later retry.
     */
    public static void resetState(Workspace workspace, IconCache cache){
        if(!animating)
            return;

        View theme = workspace.getThemeView();
        if( theme != null && theme instanceof  BubbleTextView){
            BubbleTextView bubbleTextView = (BubbleTextView) theme;
            // The view's tag must be a ShortcutInfo, otherwise the cast throws. The icon is
            // rebuilt from it through the icon cache.
            bubbleTextView.applyFromShortcutInfo((ShortcutInfo)bubbleTextView.getTag(), cache);
            animating = false;
        }
    }
    /**
     * The first call only records the current time. Later calls refresh the timestamp once the
     * interval below has passed, and nothing else happens here.
     */
    public static void checkNewTheme(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("_theme_reminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long lastTime = sharedPreferences.getLong("lastNotifcationTime",0);
        long nowTime = System.currentTimeMillis();
        // Zero is getLong's default, meaning no time has been recorded yet.
        if( lastTime == 0){
            editor.putLong("lastNotifcationTime",nowTime).apply();
            return;
        }
        // 5 days = 60x60x1000x24x5 = 432000000
        if( nowTime - lastTime  > 432000000L){
            editor.putLong("lastNotifcationTime",nowTime).apply();
        }
    }
}
