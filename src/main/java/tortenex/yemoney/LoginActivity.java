/*
 * Runs the login screen: onCreate binds the views, starts fingerprint setup when the stored
 * "isfinger" value is "1", and finishes at once if AppHelper reports a logged-in session. A
 * password login posts the typed credentials with the API key to android/login through ApiTask.
 * The fingerprint path needs its calls in order. setupFingerprint checks the hardware, the
 * permission, the enrolled fingerprints and a secure lock screen. initKeyStore then creates an AES
 * key, initCipher loads it into an AES/CBC/PKCS7 cipher, and FingerprintAuthenticator is started
 * with that cipher wrapped in a CryptoObject.
 */
package tortenex.yemoney;

import tortenex.yemoney.util.AppHelper;
import tortenex.yemoney.util.ApiTask;
import tortenex.yemoney.util.FingerprintAuthenticator;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class LoginActivity extends AppCompatActivity {

    private Button loginButton;
    public TextView registerLabel, termsLabel,aboutLabel;
    public ImageView fingerprintIcon;
    /**
     * Static so that showResult can be called without an instance. It holds a view from
     * onCreate until that screen is destroyed; showResult does nothing while it holds none.
     */
    public static TextView resultLabel;
    public EditText usernameInput,passwordInput;
    private KeyguardManager keyguardManager;
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    /**
     * keyStore, keyGenerator and cipher are set by initKeyStore and initCipher. initCipher reads
     * keyStore, so it relies on initKeyStore having assigned it first.
     */
    private KeyStore keyStore;
    private Cipher cipher;
    private KeyGenerator keyGenerator;



    /**
     * Wraps every checked exception from key setup so initKeyStore declares one exception type.
     * setupFingerprint catches it, logs it and goes on to initCipher.
     */
    private class CryptoException extends Exception {
        public CryptoException(Exception e) { super(e); }
    }

    public static void showResult(String message) {
        if (resultLabel != null) {
            resultLabel.setText(message);
        }
    }
    private void initKeyStore() throws CryptoException {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The Android key store is opened with a null stream because it keeps its keys outside
            // any file the app supplies.
            keyStore.load(null);
            // Creates key "testkey" for both encryption and decryption, with CBC and PKCS7
            // matching the transformation in initCipher. setUserAuthenticationRequired(true) ties
            // use of the key to the user authenticating.
            keyGenerator.init(new KeyGenParameterSpec.Builder("testkey",KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_CBC).setUserAuthenticationRequired(true) .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException exc) { exc.printStackTrace(); throw new CryptoException(exc); }
    }



    /**
     * Shows a modal dialog that back and outside touches cannot close, so the cancel button is the
     * only way out. Cancelling shows the username and password fields again, which login(null)
     * hides.
     */
    public void showFingerDialog(){

        final Dialog dialog = new Dialog(LoginActivity.this);
        dialog.setContentView(R.layout.finger_layout);

        Button btnCancel = dialog.findViewById(R.id.btncancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                passwordInput.setVisibility(View.VISIBLE);
                usernameInput.setVisibility(View.VISIBLE);
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void setupFingerprint() {



        String message = "";
        // Below API 23 nothing happens, and no toast is shown either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Initializing both Android Keyguard Manager and Fingerprint Manager
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            // Check whether the device has a Fingerprint sensor.
            if (fingerprintManager!=null && fingerprintManager.isHardwareDetected()) {

                // Without USE_FINGERPRINT the message is only stored here; the toast after the
                // checks displays it.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                    message = "من فضلك امنح التطبيق صلاحية استخدام البصمة";
                }
                else {
                    // Check whether at least one fingerprint is registered
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        // Checks whether lock screen security is enabled or not
                        if (!keyguardManager.isKeyguardSecure()) {
                            Toast.makeText(LoginActivity.this, "من فضلك، قم باتاحة قفل الشاشة الامن للجهاز من الاعدادات", Toast.LENGTH_SHORT).show();
                            // Returns early so the generic toast further down does not also show
                            // an empty message.
                            return;
                        }


                        // A key store failure is only logged. initCipher still runs, and if it
                        // throws, the catch below returns without any message.
                        try { initKeyStore(); } catch (CryptoException e) { e.printStackTrace(); }

                        try {
                            if (initCipher()) {
                                // onCreate only calls this method when "isfinger" is "1", so from
                                // that path the icon is always made visible.
                                if(AppHelper.getValue(this,"isfinger").equals("1")){
                                    fingerprintIcon.setVisibility(View.VISIBLE);
                                }

                                cryptoObject = new FingerprintManager.CryptoObject(cipher);
                                // Listening starts here, as soon as setup succeeds, not when the
                                // icon is tapped; the icon only opens the dialog.
                                new FingerprintAuthenticator(this).startAuth(fingerprintManager,cryptoObject);


                            }
                        } catch (Exception ex) { return; }

                        // Success returns here, so the toast at the end appears only for the
                        // hardware, permission and enrolment failures.
                        return;
                    } else {
                        message = "لا يوجد اعدادات للبصمة في الجهاز! الرجاء تسجيل البصمة في الجهاز وضبط الاعدادات";
                    }
                }
            } else {
                message = "الجهاز لا يدعم البصمة";
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null op hides both input fields and any other value shows them; the login button passes
     * "s". The username is checked before the password. A request is sent only when both are
     * non-empty, so with an empty username the user sees only the username prompt.
     */
    public void login(String op) {
        usernameInput.setVisibility((op==null?View.GONE:View.VISIBLE));
        passwordInput.setVisibility((op==null?View.GONE:View.VISIBLE));

        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (username.equals("")) { AppHelper.showMessage(this, "", "من فضلك قم بكتابة اسم الدخول"); }
         else if (password.equals("")) { AppHelper.showMessage(this, "", "من فضلك قم بكتابة كلمة المرور"); }
         else {
            HashMap<String,String> postdata = new HashMap<String, String>();
            postdata.put("clientlogin", username);
            postdata.put("clientpass", password);
            postdata.put("key", AppHelper.apiKey);
            // buildRequest returns a string array that is passed whole as the varargs of execute.
            String[] urlstr = AppHelper.buildRequest("android/login","POST");

            // ApiTask receives the login button and the "login" type tag; no listener is assigned
            // here, unlike the requests in Main2Activity.
            ApiTask apiTask = new ApiTask(LoginActivity.this,postdata,null,loginButton,"login");
            apiTask.execute(urlstr);

        }

    }


    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           login("s");
        }
    };

    private View.OnClickListener registerClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(LoginActivity.this,registerActivity.class);
            startActivity(intent);
        }
    };


    /**
     * Returns true or throws a RuntimeException; it never returns false, so the check in
     * setupFingerprint only matters through its exception.
     */
    public boolean initCipher() {
        try { cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7); } catch (NoSuchAlgorithmException | NoSuchPaddingException e) { throw new RuntimeException("Failed to get Cipher", e); }

        try {
            // The store is loaded again before the lookup because this method reads the field
            // independently of initKeyStore.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("testkey",null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException | NoSuchAlgorithmException | InvalidKeyException e) { throw new RuntimeException("Failed to init Cipher", e); }
    }


    /**
     * Takes a View so the layout can bind it as an onClick handler.
     */
    public void gotoresetpass(View v){
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this,ResetPassActivity.class);
        startActivity(intent);
    }
    public void gotosite(View v){
        // Opens AppHelper.siteUrl in whichever installed app handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppHelper.siteUrl));
        startActivity(browserIntent);
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed runs before Main2Activity is started with CLEAR_TOP and the extra
        // "isclose" = "okis", which Main2Activity reads as a signal to finish at once.
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this,Main2Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("isclose","okis");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.app_name);
        aboutLabel = findViewById(R.id.gotoabout);
        usernameInput = findViewById(R.id.clientlogin);
        passwordInput = findViewById(R.id.clientpass);

        fingerprintIcon = findViewById(R.id.imgprint);
        fingerprintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFingerDialog();
            }
        });
        // Fingerprint setup runs before loginButton and resultLabel are bound, so it must not
        // depend on them.
        if(AppHelper.getValue(this,"isfinger").equals("1")){
            setupFingerprint();
        }

        // Check authentication

        if(AppHelper.isLoggedIn(this)){
            // finish() does not end onCreate; the remaining views are still bound and their
            // listeners set.
            finish();
        }

        registerLabel = findViewById(R.id.lblgotoregister);
        registerLabel.setOnClickListener(registerClickListener);
        loginButton = findViewById(R.id.btnlogin);
        // Publishes this screen's label through the static field that showResult writes to.
        resultLabel = findViewById(R.id.lblresultlogin);
        loginButton.setOnClickListener(loginClickListener);
        termsLabel = findViewById(R.id.txttermslogin);
        termsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The terms label opens AbountActivity.
                intent.setClass(LoginActivity.this,AbountActivity.class);
                startActivity(intent);
            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the static label so that a closed screen is not kept.
        if (resultLabel == findViewById(R.id.lblresultlogin)) {
            // The identity check leaves the field alone when a newer login screen has already
            // stored its own label.
            resultLabel = null;
        }
    }

}
