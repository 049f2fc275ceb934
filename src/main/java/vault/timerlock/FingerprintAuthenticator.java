/*
 * Runs a fingerprint scan through FingerprintManager and passes the outcome on to a Callback. A
 * recognised finger gives onSuccess unless stopAuthentication has set the cancelled flag, and a
 * rejected finger gives onError. Error and help messages reach no callback.
 */
package vault.timerlock;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Forwards fingerprint outcomes to a Callback. The callback is only set by
 * startAuthentication, so that method must run before any system callback arrives.
 */
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

	public Callback callback;

	FingerprintManager fingerprintManager;
	CancellationSignal cancellationSignal;

	private boolean cancelled;
	FingerprintManager.CryptoObject cryptoObject;

	public interface Callback {
		void onSuccess();

		void onError();
	}

	public FingerprintAuthenticator(Context context) {

	}

	public void startAuthentication(FingerprintManager fingerprintManager,FingerprintManager.CryptoObject cryptoObject,Callback callback) {
		this.fingerprintManager = fingerprintManager;
		this.cryptoObject = cryptoObject;
		this.callback = callback;

		// A cancelled CancellationSignal cannot be reused, so each start makes a new one and
		// clears the flag so that success is delivered again.
		cancellationSignal = new CancellationSignal();
		cancelled = false;
		fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
	}

	public void stopAuthentication() {
		// The signal is null after a stop, so a repeat stop does nothing.
		if (cancellationSignal != null) {
			cancelled = true;
			cancellationSignal.cancel();
			cancellationSignal = null;
		}
	}

	@Override
	public void onAuthenticationError(int errMsgId, CharSequence errString) {

	}

	@Override
	public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {

	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		// A success arriving after stopAuthentication() is ignored
		if (!cancelled) {
			callback.onSuccess();
		}
	}

	@Override
	public void onAuthenticationFailed() {
		// The platform keeps scanning after a rejected finger, so this can fire several times in
		// one session.
		callback.onError();
	}
}
