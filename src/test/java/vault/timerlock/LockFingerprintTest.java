/*
 * Checks fingerprint unlock of the clock screen under Robolectric, with an in-memory key provider
 * registered as "AndroidKeyStore" so that the key the clock creates at start can be made on the
 * JVM. Before each test the provider is added to the JVM's security providers. After each test it
 * is removed by name and its static key map is cleared, so no key carries into the next test.
 * Generator takes the alias from the KeyGenParameterSpec it is initialised with and stores each
 * AES key it makes under that alias in the static map, which Store reads and writes as its whole
 * content. The test sets up detected hardware, one enrolled finger, a secure keyguard and the
 * permission, saves a passcode with fingerprint unlock on, and then fires a failed scan and a
 * successful one through the fingerprint shadow.
 */
package vault.timerlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static vault.timerlock.LockTestSupport.idle;
import static vault.timerlock.LockTestSupport.prefs;
import static vault.timerlock.LockTestSupport.startClock;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** Issue 3, job 6: fingerprint unlock on Robolectric's fingerprint and keyguard shadows. */
@RunWith(RobolectricTestRunner.class)
public class LockFingerprintTest {

    /** Test-only stand-in for the device's "AndroidKeyStore": JVM AES keys kept in memory. */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Static so that a key put here by one Generator instance is seen by every Store instance
         * the provider hands out; removeKeyStore empties it between tests.
         */
        static final Map<String, Key> KEYS = new HashMap<>();

        public DeviceKeyStore() {
            // The provider name must be "AndroidKeyStore" so that code asking for a provider by
            // that name reaches these classes, and removeKeyStore removes it by the same name.
            super("AndroidKeyStore", "1.0", "test stand-in");
            // The JCA creates the engine classes named in these entries by reflection, which is
            // why Store and Generator are public static classes with no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;

        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(int size, SecureRandom random) { }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            // Only this init sets alias, and the cast throws ClassCastException for any spec that
            // is not a KeyGenParameterSpec.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                // Naming SunJCE makes the AES key come from the JVM's own provider rather than
                // from any other registered "AES" entry, this provider's included.
                SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
                DeviceKeyStore.KEYS.put(alias, key);
                return key;
            } catch (Exception e) {
                // engineGenerateKey cannot declare checked exceptions, so lookup failures are
                // rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * This is the same map object as DeviceKeyStore.KEYS, so a key made by Generator is
         * visible here at once, and setKeyEntry or deleteEntry change the shared map.
         */
        private final Map<String, Key> keys = DeviceKeyStore.KEYS;

        /**
         * Ignores the password and returns null for an alias that is not stored.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        /**
         * Certificates are not modelled: chain, certificate and date lookups answer null, and the
         * byte-array and certificate setters do nothing.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { keys.put(a, k); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Store and load do nothing, so a KeyStore.load call before use succeeds and nothing
         * outlives the JVM.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    @Before
    public void installKeyStore() {
        Security.addProvider(new DeviceKeyStore());
    }

    @After
    public void removeKeyStore() {
        Security.removeProvider("AndroidKeyStore");
        DeviceKeyStore.KEYS.clear();
    }

    @Test
    public void enrolledFingerUnlocksAndRejectedFingerVibrates() {
        Context app = RuntimeEnvironment.getApplication();
        // Shadow.extract returns the shadow behind the real FingerprintManager service, through
        // which the test sets the hardware and enrolment state and later fires scan results.
        ShadowFingerprintManager fingers = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingers.setIsHardwareDetected(true);
        fingers.setDefaultFingerprints(1);
        // A secure keyguard and the USE_FINGERPRINT permission are set so that the fingerprint
        // path runs under the device state a user would have.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        // Welcome done, security on, passcode "0745" saved and fingerprint unlock on; the clock
        // reads this state when it starts.
        prefs().edit().putBoolean("welcome", true).putBoolean("security", true)
                .putString("passcode", "0745").putBoolean("isFinger", true).apply();

        // After startClock has run about a second of looper time, the clock is expected to have
        // created its key under "example_key" in the shared map.
        ClockAct clock = startClock(new Intent(Intent.ACTION_MAIN));
        assertNotNull(DeviceKeyStore.KEYS.get("example_key"));
        // A rejected finger must give a 100 ms vibration and must not start any activity.
        fingers.authenticationFails();
        assertEquals(100, shadowOf(clock.vibrator).getMilliseconds());
        assertNull(shadowOf(clock).getNextStartedActivity());

        // A successful scan leads to MainAct only after a delay, so the looper is advanced 4.5 s
        // in 5 ms steps before the started activity is read.
        fingers.authenticationSucceeds();
        idle(4500); // the setup_done dialog waits for an interstitial that never comes
        assertEquals(MainAct.class.getName(),
                shadowOf(clock).getNextStartedActivity().getComponent().getClassName());
    }
}
