/*
 * Robolectric tests of consent and ads. Each test sets the consent object's status and form
 * fields, writes IAB TCF values into the app's default preferences, and starts MainActivity
 * through AppTest.start. It then checks how many consent forms were shown, whether the
 * load-ad-error toast appeared, and whether the ad view is visible. Two tests stand apart: one
 * checks that ConfigFetcher reads remote values or falls back to defaults, and another checks the
 * daily cap on ad taps kept in the DataSave preferences.
 */
package jp.gr.java_conf.siranet.colorchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.iabtcf.encoder.TCStringEncoder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

public class AdsTest extends AppTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ConsentInformation consent = UserMessagingPlatform.getConsentInformation(app);

    /**
     * "<package>_preferences" is the file that Android's default SharedPreferences uses, and IAB
     * TCF values are kept there.
     */
    private SharedPreferences iabtcf() {
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Builds a TCF version 2 string that was created and last updated `ago` before now and
     * consents to exactly the given purposes. It is stored under IABTCF_TCString. commit is
     * synchronous, so the next start reads the new value.
     */
    private void consentGiven(Duration ago, int... purposes) {
        TCStringEncoder.Builder tc = TCStringEncoder.newBuilder().version(2)
                .created(Instant.now().minus(ago)).lastUpdated(Instant.now().minus(ago))
                .cmpId(1).cmpVersion(1).consentScreen(1).consentLanguage("EN").vendorListVersion(1)
                .tcfPolicyVersion(2);
        for (int purpose : purposes) {
            tc.addPurposesConsent(purpose);
        }
        iabtcf().edit().putString("IABTCF_TCString", tc.encode()).commit();
    }

    @Test
    public void theConsentFormReturnsWhenConsentWithoutItsPurposesIsOlderThanTheCap() {
        consent.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        consent.consentFormAvailable = true;
        consentGiven(Duration.ofHours(23), 1, 2);
        start(false);
        assertEquals(0, consent.formsShown);
        consentGiven(Duration.ofHours(25), 1, 2, 7, 9, 10);
        start(false);
        assertEquals(0, consent.formsShown);
        consentGiven(Duration.ofHours(25), 1, 2);
        start(false);
        assertEquals(1, consent.formsShown);

        // A REQUIRED status shows the form whatever the TCF string holds, and showing it leaves
        // the status OBTAINED.
        consent.consentStatus = ConsentInformation.ConsentStatus.REQUIRED;
        start(false);
        assertEquals(2, consent.formsShown);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, consent.getConsentStatus());
    }

    /**
     * Character i of IABTCF_PurposeConsents is the consent for purpose i+1. Toasts are reset first
     * so that a toast from an earlier start in the same test is not counted.
     */
    private boolean warnsAfterStart(int gdprApplies, String purposeConsents) {
        iabtcf().edit().putInt("IABTCF_gdprApplies", gdprApplies)
                .putString("IABTCF_PurposeConsents", purposeConsents).commit();
        ShadowToast.reset();
        start(false);
        return activity.getString(R.string.snack_bar_load_ad_error).equals(lastToast());
    }

    @Test
    public void adsWarnOnlyWhenTheGdprAppliesWithoutConsentToPurposeOne() {
        // Purpose 1 refused warns. Purpose 1 given does not warn. gdprApplies 0 does not warn,
        // even with an empty consent string.
        assertEquals(true, warnsAfterStart(1, "0111111111"));
        assertEquals(false, warnsAfterStart(1, "1000000000"));
        assertEquals(false, warnsAfterStart(0, ""));
    }

    @Test
    public void talkBackTurnsConsentAndAdsOff() {
        // Touch exploration is the mode that screen readers such as TalkBack turn on. With it on,
        // a REQUIRED, available form is still not shown, ads are disabled in storage, the ad view
        // is GONE, and no warning toast appears, even though the GDPR applies.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
                .setTouchExplorationEnabled(true);
        consent.consentStatus = ConsentInformation.ConsentStatus.REQUIRED;
        consent.consentFormAvailable = true;
        iabtcf().edit().putInt("IABTCF_gdprApplies", 1).commit();
        start(false);
        assertFalse(BaseActivity.storage.isAdsEnable);
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(0, consent.formsShown);
        assertNotEquals(activity.getString(R.string.snack_bar_load_ad_error), lastToast());
    }

    @Test
    public void remoteConfigurationGivesItsValuesOrTheDefault() throws Exception {
        // A host under the reserved example domain cannot be reached, so the fetch ends with no
        // values and getInt returns the default it is passed. join waits for the fetch to finish.
        ConfigFetcher unreachable = new ConfigFetcher(app, "https://config.example/config/ump.json");
        unreachable.fetch().join();
        assertEquals(1440, unreachable.getInt("cap", 1440));

        // Port 0 lets the system pick a free port, which is read back below to build the local
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config/ump.json", exchange -> {
            byte[] body = "{\"cap\": 30}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String setting = System.getProperty("colorchange.config.url");
        // The second fetcher is given the same unreachable URL, yet it reads cap 30 from the local
        // server. So the colorchange.config.url property takes the place of the constructor's URL.
        // The old property value is put back in finally.
        System.setProperty("colorchange.config.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/config/ump.json");
        try {
            ConfigFetcher fetcher = new ConfigFetcher(app, "https://config.example/config/ump.json");
            fetcher.fetch().join();
            assertEquals(30, fetcher.getInt("cap", 1440));
            // A key missing from the JSON gives the default.
            assertEquals(7, fetcher.getInt("missing", 7));
        } finally {
            System.setProperty("colorchange.config.url", setting);
            server.stop(0);
        }
    }

    /**
     * Sends a down and up pair at (10,10) through the AdTouchLayout and reports whether either
     * event reached the ad view's touch listener. The listener returns true, so it consumes what
     * it receives.
     */
    private boolean tapReachesTheAd() {
        AdTouchLayout layout = activity.findViewById(R.id.ad_touch_layout);
        View ad = activity.findViewById(R.id.adView);
        boolean[] reached = {false};
        ad.setOnTouchListener((v, event) -> reached[0] = true);
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        return reached[0];
    }

    @Test
    public void adTapsPastSixADayAreKeptFromTheAd() {
        SharedPreferences dataSave = app.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        dataSave.edit().putString("adTouchLastDate", today).putInt("adTouchNum", 5).commit();
        start(false);
        assertEquals(true, tapReachesTheAd());
        assertEquals(false, tapReachesTheAd());
        assertEquals(7, dataSave.getInt("adTouchNum", 0));

        // A stored date in the past restarts the count. A count of 9 from an old date becomes 1
        // after one tap, that tap reaches the ad, and the date becomes today.
        dataSave.edit().putString("adTouchLastDate", "20180101").putInt("adTouchNum", 9).commit();
        start(false);
        assertEquals(true, tapReachesTheAd());
        assertEquals(1, dataSave.getInt("adTouchNum", 0));
        assertEquals(today, dataSave.getString("adTouchLastDate", ""));
    }
}
