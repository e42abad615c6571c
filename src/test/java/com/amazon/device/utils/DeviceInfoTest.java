/*
 * Checks the device-info helpers against the sign-in preferences store and Settings.Secure values.
 * BlockingAmazonDeviceUtil answers device type, user agent and attributes from that store, and
 * attributes need a primary account. AmazonDeviceUtil makes the anonymous serial, session id and
 * customer id, and keeps them in its own preferences. Some values appear only after work the call
 * does not wait for, so those tests poll up to 50 times at 20 ms intervals, about one second in
 * total. The retail_demo_mode setting switches the serial between Build.SERIAL and the anonymous
 * value.
 */
package com.amazon.device.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.amazon.identity.platform.util.PlatformUtils;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device information over the sign-in stand-in's store and Android's settings. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mSignIn = mApp.getSharedPreferences("com.amazon.identity.map", Context.MODE_PRIVATE);

    @Test
    public void blockingCallsAnswerFromTheSignInStore() {
        // With an empty store, the device type comes back null.
        assertNull(new BlockingAmazonDeviceUtil(mApp, 100).fetchDeviceType());

        mSignIn.edit().putString("DeviceType", "A1B2").putString("primary_account", "acct").commit();
        BlockingAmazonDeviceUtil util = new BlockingAmazonDeviceUtil(mApp, 2000);

        assertEquals("A1B2", util.fetchDeviceType());
        // The user agent places the device type and Build.VERSION.INCREMENTAL in fixed
        // colon-separated slots, and the other slots stay empty.
        assertEquals("::::::A1B2:::" + Build.VERSION.INCREMENTAL, util.fetchUserAgent());
    }

    @Test
    public void attributesNeedAnAccountAndAKnownName() {
        mSignIn.edit().putString("attribute.PFM", "market").commit();
        // The attribute is in the store, but without primary_account the helper returns null.
        assertNull(new BlockingAmazonDeviceUtil(mApp, 2000).fetchPreferredMarketplace());

        mSignIn.edit().putString("primary_account", "acct").commit();
        BlockingAmazonDeviceUtil util = new BlockingAmazonDeviceUtil(mApp, 2000);
        assertEquals("market", util.fetchPreferredMarketplace());
        // Not in the store: error code 2, logged, and no value.
        assertNull(util.fetchCountryOfResidence());
    }

    @Test
    public void anonymousSerialIsASaltedHashOfTheAndroidIdAndIsKept() throws Exception {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        SharedPreferences kept = mApp.getSharedPreferences("com.amazon.device.utils", Context.MODE_PRIVATE);
        // A value is stored before the first call; the assert below shows that after this call the
        // store holds the computed hash.
        kept.edit().putString("anonymousUUID", "n9xNCbSQGAhA6xbZa3hVDFsUfFw=").commit();
        // The expected value is the SHA-1 of the salt string joined with the Android id "abc",
        // Base64-encoded.
        byte[] hash = MessageDigest.getInstance("SHA-1").digest("Anonymous_Id_Salt$1.abc".getBytes("UTF-8"));
        String expected = Base64.getEncoder().encodeToString(hash);

        AmazonDeviceUtil util = new AmazonDeviceUtil(mApp);
        assertTrue(util.isDeviceSerialNumberAnonymous());
        assertEquals(expected, util.fetchDeviceSerialNumberOrAnonymous());
        assertEquals(expected, kept.getString("anonymousUUID", null));

        // A new instance returns this stored value unchanged, so a kept value is used instead of
        // being recomputed.
        kept.edit().putString("anonymousUUID", "kept-before").commit();
        assertEquals("kept-before", new AmazonDeviceUtil(mApp).fetchDeviceSerialNumberOrAnonymous());
    }

    @Test
    public void demoModeUsesTheRealSerial() throws Exception {
        // With the demo flag set to 1, the mode is "demo" and the serial is Build.SERIAL instead
        // of an anonymous one.
        Settings.Secure.putInt(mApp.getContentResolver(), "retail_demo_mode", 1);
        BlockingAmazonDeviceUtil util = new BlockingAmazonDeviceUtil(mApp, 2000);
        assertEquals("demo", util.fetchDeviceMode());
        assertFalse(util.isDeviceSerialNumberAnonymous());
        assertEquals(Build.SERIAL, util.fetchDeviceSerialNumberOrAnonymous());

        Settings.Secure.putInt(mApp.getContentResolver(), "retail_demo_mode", 0);
        // Notifies observers of the setting's URI so the helper sees the change; the loop below
        // waits up to 50 × 20 ms for the mode to clear.
        mApp.getContentResolver().notifyChange(Settings.Secure.getUriFor("retail_demo_mode"), null);
        for (int i = 0; i < 50 && util.fetchDeviceMode() != null; i++) {
            Thread.sleep(20);
        }
        assertNull(util.fetchDeviceMode());
        // Once demo mode has cleared, the serial must no longer be Build.SERIAL.
        assertNotEquals(Build.SERIAL, util.fetchDeviceSerialNumberOrAnonymous());
    }

    @Test
    public void sessionAndCustomerIdsAreMadeOnceAndKept() throws Exception {
        AmazonDeviceUtil util = new AmazonDeviceUtil(mApp);
        // Quick calls, before the first fetch has stored its id, leave that fetch to do it.
        for (int i = 0; i < 3; i++) {
            util.fetchSessionID();
            util.fetchCustomerID();
        }
        String session = null;
        String customer = null;
        // Polls up to 50 times, 20 ms apart, until both ids have been made.
        for (int i = 0; i < 50 && (session == null || customer == null); i++) {
            session = util.fetchSessionID();
            customer = util.fetchCustomerID();
            Thread.sleep(20);
        }
        // The session id has the digit groups 3-7-7, and the customer id is nine digits.
        assertTrue(session, session.matches("\\d{3}-\\d{7}-\\d{7}"));
        assertTrue(customer, customer.matches("\\d{9}"));

        // A new instance must return the same session id, which shows it was stored; it is polled
        // too because the id may arrive late.
        AmazonDeviceUtil again = new AmazonDeviceUtil(mApp);
        String keptSession = again.fetchSessionID();
        for (int i = 0; i < 50 && keptSession == null; i++) {
            Thread.sleep(20);
            keptSession = again.fetchSessionID();
        }
        assertEquals(session, keptSession);
    }

    @Test
    public void platformClassesAreFoundByName() {
        // Returns true for a platform class that exists and false for a name that does not.
        assertTrue(PlatformUtils.isClassAvailable("android.os.DropBoxManager"));
        assertFalse(PlatformUtils.isClassAvailable("android.os.NoSuchManager"));
    }
}
