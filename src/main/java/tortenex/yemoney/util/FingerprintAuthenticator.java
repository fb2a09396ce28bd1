/*
 * Starts one fingerprint scan for the login screen; a match fills the login and password fields
 * with the values saved at the last successful login and calls login as a button press would,
 * while failures and errors only show a toast.
 */
package tortenex.yemoney.util;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

import tortenex.yemoney.LoginActivity;

/**
 * Runs one fingerprint scan for the login screen; a successful scan logs in with the name and
 * password saved at the last login.
 */
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback {

    private final LoginActivity loginActivity;

    public FingerprintAuthenticator(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // The CancellationSignal is not kept, so the scan cannot be cancelled from here; a null
        // handler delivers callbacks on the main thread.
        manager.authenticate(cryptoObject, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        loginActivity.usernameInput.setText(AppHelper.getValue(loginActivity, "clientlogin"));
        loginActivity.passwordInput.setText(AppHelper.getValue(loginActivity, "clientpass"));
        loginActivity.login(null);
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(loginActivity, "لم يتم التعرف على البصمة", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        Toast.makeText(loginActivity, errString, Toast.LENGTH_SHORT).show();
    }
}
