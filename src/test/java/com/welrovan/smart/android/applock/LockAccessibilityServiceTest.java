/*
 * Checks that the lock screen's off button makes the accessibility service perform the global
 * lock-screen action, and that once the service is destroyed, the lock broadcast no longer reaches
 * it.
 */
package com.welrovan.smart.android.applock;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.view.View;

import com.welrovan.smart.android.R;
import com.welrovan.smart.android.screenlock.LockScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockAccessibilityServiceTest {

    @Test
    public void lockButtonOfTheLockScreenLocksThroughTheService() {
        ServiceController<LockAccessibilityService> controller = Robolectric.buildService(LockAccessibilityService.class).create();
        LockAccessibilityService service = controller.get();
        // a second connect must not register the receiver twice
        service.onServiceConnected();
        service.onServiceConnected();

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        View button = lock.findViewById(R.id.lock_screen_off);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(getMainLooper()).idle();
        // Exactly one action after two connects shows the click was handled once.
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).getGlobalActionsPerformed());

        controller.destroy();
        // Destroying the service must also clear its running state.
        assertEquals(false, AccessibilityUtils.isServiceRunning());
        // Sent to the app's own package, the way the lock screen's broadcast reaches the service's
        // receiver.
        lock.sendBroadcast(new android.content.Intent(LockScreenActivity.ACTION_LOCK_SCREEN).setPackage(lock.getPackageName()));
        shadowOf(getMainLooper()).idle();
        // Still one action: the destroyed service no longer handles the broadcast.
        assertEquals(1, shadowOf(service).getGlobalActionsPerformed().size());
    }
}
