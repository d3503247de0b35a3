/*
 * Gathers consent through Google's User Messaging Platform, stores a summary in preferences,
 * starts the ads SDK through the application when ads may be requested, and reports the result
 * through one callback. Below Lollipop it bypasses the platform and reports success at once.
 * Otherwise it requests a consent info update; on success the platform may load and show a form,
 * and on failure false is reported. Meanwhile, consent from an earlier session that already
 * permits ads reports success straight away. A per-call AtomicBoolean keeps the form, error and
 * earlier-consent paths from reporting more than once.
 */
package com.welrovan.smart.android.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.welrovan.smart.android.LauncherApplication;
import com.welrovan.smart.android.core.api.AppExecutors;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConsentHelper {
    public static void initConsentForm(Activity activity, ConsentInitializationCallback callback) {
        // Old devices get status NOT_REQUIRED and a stored TRUE_CONSENT, and the callback runs
        // directly on the calling thread rather than being posted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            consentGranted(activity, ConsentInformation.ConsentStatus.NOT_REQUIRED);
            saveConsent(null, activity);
            callback.onConsentSuccess(true);
            return;
        }
        // Guard of this call, so its callback fires once, whichever path finishes first.
        final AtomicBoolean callbackDone = new AtomicBoolean(false);
        try {
            ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().build();
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            // The first lambda runs when the update succeeds, the second when it fails.
            consentInformation.requestConsentInfoUpdate(
                    activity,
                    parameters,
                    () -> {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                                activity,
                                loadAndShowError -> {
                                    try {
                                        // The error is only logged; the result still depends on
                                        // canRequestAds below.
                                        if (loadAndShowError != null) {
                                            // Consent gathering failed.
                                            Log.e(
                                                    "TAG",
                                                    String.format(
                                                            "%s: %s",
                                                            loadAndShowError.getErrorCode(),
                                                            loadAndShowError.getMessage()));
                                        }
                                        // getAndSet returns the previous value, so if the
                                        // earlier-consent path already reported, this path stops
                                        // without saving or calling back.
                                        if (callbackDone.getAndSet(true)) {
                                            return;
                                        }
                                        // Preferences are written before the ads SDK starts and
                                        // before the result is posted.
                                        saveConsent(consentInformation, activity);
                                        if (consentInformation.canRequestAds()) {
                                            consentGranted(activity, consentInformation.getConsentStatus());
                                            AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(true));
                                        } else {
                                            AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(false));
                                        }
                                    } catch (Exception ex) {
                                        // Any exception while handling the form result reports
                                        // false.
                                        AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(false));
                                    }
                                });
                    },
                    requestConsentError -> {
                        // Consent gathering failed.
                        Log.w(
                                "TAG",
                                String.format(
                                        "%s: %s",
                                        requestConsentError.getErrorCode(), requestConsentError.getMessage()));
                        // The same guard as the form path, so a failure after an earlier-consent
                        // success stays silent.
                        if (callbackDone.getAndSet(true)) {
                            return;
                        }
                        AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(false));
                    });
            // Check if you can initialize the Google Mobile Ads SDK in parallel
            // while checking for new consent information. Consent obtained in
            // the previous session can be used to request ads.
            if (consentInformation.canRequestAds()) {
                // Saving happens before the guard check, so preferences are refreshed even when
                // another path has already reported.
                saveConsent(consentInformation, activity);
                if (callbackDone.getAndSet(true)) {
                    return;
                }
                consentGranted(activity, consentInformation.getConsentStatus());
                AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onConsentSuccess(true));
            }
        } catch (Exception ex) {
            // An exception while building or sending the request reports false directly on the
            // calling thread and sets the guard, so later listeners stay silent.
            callback.onConsentSuccess(false);
            callbackDone.set(true);
        }

    }

    /**
     * Starts the ads SDK only when the application is a LauncherApplication; any exception is
     * caught here and not passed on.
     */
    private static void consentGranted(Activity activity, int consentStatus) {
        try {
            Application application = activity.getApplication();
            if (application instanceof LauncherApplication) {
                ((LauncherApplication) application).initializeMobileAdsSdk(consentStatus);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes to the private "consent_info" preferences with apply(), which returns before the disk
     * write finishes.
     */
    private static void saveConsentInfo(Context context, boolean gdprApplies, String consetExists) {
        context
                .getSharedPreferences("consent_info", Activity.MODE_PRIVATE)
                .edit()
                .putBoolean("gdpr_applies", gdprApplies)
                .putString("consent_exists", consetExists)
                .apply();
    }

    /**
     * With no consent information it stores no GDPR and TRUE_CONSENT. If ads may be requested and
     * an IABTCF_TCString exists, it stores GDPR true and a null consent value. Ads allowed without
     * that string gives false and TRUE_CONSENT, and ads not allowed gives false and FALSE_CONSENT.
     */
    private static void saveConsent(ConsentInformation consentInformation, Context context) {
        if (consentInformation == null) {
            saveConsentInfo(context, false, "TRUE_CONSENT");
            return;
        }
        boolean consentExists = consentInformation.canRequestAds();
        String tcString =
                PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                        .getString("IABTCF_TCString", null);
        if (consentExists && tcString != null) {
            saveConsentInfo(context, true, null);
        } else if (consentExists) {
            saveConsentInfo(context, false, "TRUE_CONSENT");
        } else {
            saveConsentInfo(context, false, "FALSE_CONSENT");
        }
    }

    public interface ConsentInitializationCallback {
        /**
         * True means ads may be requested; false covers refusal, errors and exceptions.
         */
        void onConsentSuccess(boolean success);
    }
}
