/*
 * Tests CleanWizard's booster result panel and its rating prompt. The "_clean_pref" preferences
 * hold the clean counter, the prompt time and the yes and no answers with their times; tests read
 * them to check results and seed them to choose a case. The ad test builds the panel's fade-out
 * itself and calls loadAdMobNative with a unit already marked as loading, then resets the static
 * ad state in a finally block.
 */
package com.welrovan.smart.android.wizard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.welrovan.smart.android.Launcher;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.R;
import com.welrovan.smart.android.news.utils.AdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CleanWizardTest {

    /**
     * One hour in milliseconds, used to place stored times in the past.
     */
    private static final long HOUR = 3600000L;

    @Test
    public void boosterShowsTheCleanResultAndTheRatePromptRecordsTheAnswer() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        launcher.findViewById(R.id.shortcut_booster).performClick();
        View result = launcher.findViewById(R.id.booster_result);
        assertEquals(View.VISIBLE, result.getVisibility());
        // Nothing was cleaned, so the panel carries the boost_nothing text.
        assertEquals(launcher.getString(R.string.boost_nothing), ((TextView) launcher.findViewById(R.id.boost_result)).getText().toString());
        // Ten seconds covers the panel's delayed fade, after which it is hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, result.getVisibility());

        // a large clean: the result carries the rate prompt
        CleanWizard.showBoostResult(launcher, "300 MB freed", true, launcher.findViewById(R.id.shortcut_booster));
        launcher.findViewById(R.id.btn_boost_rate).performClick();
        // The yes answer is counted in the preferences.
        assertEquals(1, prefs().getLong("rate_count_yes", 0));
        // The opened activity's data contains this app's package name.
        assertTrue(shadowOf(launcher.getApplication()).getNextStartedActivity().getData().toString().contains(launcher.getPackageName()));
    }

    @Test
    public void boostResultFadesOutAndOffersCancelWhileItsAdUnitIsStillLoading() throws Exception {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        // consent given: AdMob may be asked; the unit's last request is still on its way
        ((LauncherApplication) launcher.getApplication()).initializeMobileAdsSdk(0);
        String unit = "ca-app-pub-0000000000000000/0000000001";
        // Marks a request for this unit as still in flight when loadAdMobNative looks at it.
        AdHelper.setAdMobNativeLoading(unit);
        // what showBoostResult hands the loader in its ad branch
        View result = launcher.findViewById(R.id.booster_result), cancel = launcher.findViewById(R.id.booster_result_cancel);
        result.setVisibility(View.VISIBLE);
        cancel.setVisibility(View.GONE);
        // Fades the panel from fully shown to invisible after a 5000 ms delay, then hides it when
        // the animation ends.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(result, "alpha", 1f, 0f);
        fadeOut.setStartDelay(5000);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                result.setVisibility(View.GONE);
            }
        });
        try {
            CleanWizard.loadAdMobNative(launcher, unit, launcher.findViewById(R.id.booster_result_extra), cancel, fadeOut, new AnimatorSet());
            // With the load still pending, the cancel button appears at once.
            assertEquals(View.VISIBLE, cancel.getVisibility());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
            // Ten seconds later the fade has run its delay and duration, and the panel is gone.
            assertEquals(View.GONE, result.getVisibility());
        } finally {
            // Clears the static started flag through reflection, since the field is private.
            java.lang.reflect.Field started = LauncherApplication.class.getDeclaredField("sMobileAdsStarted");
            started.setAccessible(true);
            started.set(null, false);
            // Marks the unit as failed, so it no longer counts as loading for later tests.
            AdHelper.setAdMobNativeError(unit);
        }
    }

    @Test
    public void rateWaitsGrowWithTheAnswers() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // a big clean with no earlier prompt or answer asks for a rating, and the run is stored
        assertTrue(CleanWizard.onCleanCompleted(context, 200, true));
        // Every run is counted, prompted or not.
        assertEquals(1, prefs().getLong("clean_count", 0));
        // too small, not a real clean: no prompt, the run is counted
        assertFalse(CleanWizard.onCleanCompleted(context, 150, true));
        // 150 is below the size that prompts, and a run with the flag false never prompts.
        assertFalse(CleanWizard.onCleanCompleted(context, 500, false));
        // Three runs so far, none of them skipped by the counter.
        assertEquals(3, prefs().getLong("clean_count", 0));
        // a prompt less than five hours ago
        prefs().edit().putLong("last_time", now - 4 * HOUR).apply();
        // Four hours since the last prompt is less than the five-hour wait, so there is no prompt.
        assertFalse(CleanWizard.onCleanCompleted(context, 200, true));
        // Clears the prompt time, so only the answer waits decide the next two calls.
        prefs().edit().putLong("last_time", 0).apply();

        // the fallback of one hour per answer of either kind is the shortest wait: three answers, three hours
        prefs().edit().putLong("rate_count_no", 2).putLong("rate_count_yes", 1)
                .putLong("rate_no_time", now - 2 * HOUR).putLong("rate_yes_time", now - 5 * HOUR).apply();
        // Three answers mean a three-hour wait. The latest answer, no, came two hours ago, so the
        // wait is not over.
        assertFalse(CleanWizard.onCleanCompleted(context, 200, true));
        prefs().edit().putLong("rate_no_time", now - 4 * HOUR).apply();
        // Now the no came four hours ago and the yes five hours ago, both past three hours, so the
        // prompt comes.
        assertTrue(CleanWizard.onCleanCompleted(context, 200, true));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("_clean_pref", Context.MODE_PRIVATE);
    }
}
