/*
 * Shows over the keyguard the notifications NLService pushes through INotificationController.
 * onStart makes the activity BaseNotificationService.controller, empties the list and asks the
 * service for every notification again. onStop unregisters it only if no other instance has
 * replaced it. Entries are keyed by mKey, so additions and removals both go by key.
 */
package com.welrovan.smart.android.screenlock;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.applock.AccessibilityUtils;
import com.welrovan.smart.android.diy.ThemeHelper;
import com.welrovan.smart.android.screenlock.locker.INotificationController;
import com.welrovan.smart.android.screenlock.locker.INotificationController.Companion.NTBean;

import java.util.List;
import java.util.Objects;

/**
 * The lock screen, shown when the screen turns on: while it shows it is NLService's controller and
 * lists the notifications it hands over, newest first. Tapping one opens it, its clear button
 * removes it; "Unlock" closes the lock screen and "Lock" turns the screen off.
 */
public class LockScreenActivity extends Activity implements INotificationController {

    /** Performed by LockAccessibilityService, which only the app itself can reach. */
    public static final String ACTION_LOCK_SCREEN = "com.welrovan.smart.android.lock.ACTION_LOCK_SCREEN";

    private ArrayAdapter<NTBean> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 and later use setShowWhenLocked. Older versions need the window flag for the same
        // effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        setContentView(R.layout.activity_lock_screen);
        Bitmap wallpaper = ThemeHelper.get().getTheme().getWallpaperForLockScreen();
        if (wallpaper != null) findViewById(R.id.lock_root).setBackground(new BitmapDrawable(getResources(), wallpaper));
        // The item layout id is 0 because getView inflates every row itself.
        mAdapter = new ArrayAdapter<NTBean>(this, 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.item_lock_notification, parent, false);
                }
                NTBean bean = getItem(position);
                ((TextView) view.findViewById(R.id.nt_app)).setText(bean.appName);
                ((TextView) view.findViewById(R.id.nt_title)).setText(bean.title);
                ((TextView) view.findViewById(R.id.nt_content)).setText(bean.content);
                // The row is not removed here. Only onRemoved, or a re-add under the same key,
                // takes it out. With no service running, the tap does nothing.
                View clear = view.findViewById(R.id.nt_clear);
                clear.setVisibility(bean.cancelable ? View.VISIBLE : View.GONE);
                clear.setOnClickListener(v -> {
                    NLService service = NLService.getInstance();
                    if (service != null) service.onClear(bean.mId, bean.mKey, bean.packageName);
                });
                return view;
            }
        };
        ListView list = findViewById(R.id.lock_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(mAdapter.getItem(position)));
        findViewById(R.id.lock_unlock).setOnClickListener(v -> finish());
        // The broadcast is limited to this app's package.
        findViewById(R.id.lock_screen_off).setOnClickListener(v ->
                sendBroadcast(new Intent(ACTION_LOCK_SCREEN).setPackage(getPackageName())));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // turning the screen off needs the accessibility service
        findViewById(R.id.lock_screen_off).setVisibility(AccessibilityUtils.isServiceRunning() ? View.VISIBLE : View.GONE);
        // The controller is set before onUpdateAll so the requested list can reach this activity.
        // Clearing first drops entries left from the last time it showed.
        BaseNotificationService.controller = this;
        mAdapter.clear();
        NLService service = NLService.getInstance();
        if (service != null) service.onUpdateAll();
    }

    @Override
    protected void onStop() {
        // Checked first, so a newer lock screen that already became controller is not unset when
        // this one stops.
        if (BaseNotificationService.controller == this) BaseNotificationService.controller = null;
        super.onStop();
    }

    /**
     * A cancelled PendingIntent is ignored, and the lock screen closes either way.
     */
    private void open(NTBean bean) {
        try {
            if (bean.pIntent != null) bean.pIntent.send();
        } catch (PendingIntent.CanceledException ignored) {
        }
        finish();
    }

    @Override
    public void onItemsAdded(List<NTBean> items) {
        // Each item goes to index 0 after any entry with its key is removed. A batch [a, b]
        // therefore ends as b, a above the older rows, and a re-posted notification moves to the
        // top without a duplicate.
        for (NTBean bean : items) {
            remove(bean.mKey);
            mAdapter.insert(bean, 0);
        }
    }

    @Override
    public void onRemoved(int id, String key, String packageName) {
        remove(key);
    }

    /**
     * Walks backwards so that removing item i does not shift the items still to check.
     * Objects.equals lets a null key match entries whose key is null.
     */
    private void remove(String key) {
        for (int i = mAdapter.getCount() - 1; i >= 0; i--) {
            if (Objects.equals(mAdapter.getItem(i).mKey, key)) mAdapter.remove(mAdapter.getItem(i));
        }
    }

    @Override
    public void update() {
        mAdapter.notifyDataSetChanged();
    }
}
