/*
 * Lets a user who cannot unlock regain access by one of three routes: a security answer stored in
 * preferences, a numeric code sent by email through a server endpoint, or the pattern lock screen.
 * onCreate reads the saved email, answer, code and last send time from default shared preferences.
 * It then picks the panel to show and either resumes the resend countdown or expires an old code.
 * Sending a code runs requestCode on a one-off background thread, which posts the server reply to
 * the main looper; showResult there either re-enables the button or starts a ten-minute lockout.
 * Each successful route ends in openMainApp, which relaunches the configured main component in a
 * cleared task.
 */
package vault.timerlock;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.button.MaterialButton;
import com.precacheAds.AdManager;

import network.NetworkUtils;
import app.ui.ImageUtils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import bellatro.lockapps.lockpattern.LockPatternActivity;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CodeRecoverAct extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    SharedPreferences prefs;
    TextView toggleLink,patternLink,messageView;
    MaterialButton sendCodeButton;
    EditText codeInput,answerInput;
    String answer,email;
    /**
     * Last code the server accepted for sending, or -1 when none is held or it has expired;
     * onClick compares user input against it.
     */
    int code;
    long lastCodeTime;
    View answerPanel,codePanel,unlockPanel;

    /**
     * Request code 890 is matched in onActivityResult; the stealth flag is copied from preferences
     * so the pattern screen shows in the same mode.
     */
    private void launchPatternLock(){
        Intent i = new Intent(LockPatternActivity.ACTION_VERIFY_PATTERN, null, getApplicationContext(), LockPatternActivity.class);
        i.putExtra("isStealthMode",prefs.getBoolean("stealthMode",false));
        i.putExtra("isFromLock", true);
        startActivityForResult(i, 890);
    }

    /**
     * Runs on the main thread. Failure is detected only by the substring "Error", which
     * requestCode prefixes to every failure message, so a server reply containing that word is
     * also handled as a failure. Success locks the send button for 600,000 ms.
     */
    private void showResult(String msg){
        if (msg.contains("Error")) {
            Toast.makeText(this,msg, Toast.LENGTH_LONG).show();
            enableSendButton();
        } else {
            messageView.setText(msg);
            Toast.makeText(this,""+msg, Toast.LENGTH_LONG).show();
            startCountdown(10 * 60 * 1000);
        }
    }

    /**
     * Runs on a worker thread and blocks on execute. The code is stored in the field and in
     * preferences only for status 200 to 399, so a failed send leaves any earlier code valid. The
     * message is always handed to the main thread through ha, because views may only be touched
     * there.
     */
    private void requestCode(int code,Handler ha) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .readTimeout(5, TimeUnit.MINUTES).build();
        FormBody body = new FormBody.Builder()
                .add("address",email)
                .add("code",""+code)
                .add("lCode", Locale.getDefault().getLanguage())
                .build();
        Request request = new Request.Builder().url(ImageUtils.getEndpointUrl()).post(body).header("Connection","close").build();
        String msg;
        try (Response res = client.newCall(request).execute()) {
            if (res != null && res.code() >= 200 && res.code() <= 399) {
                msg = res.body().string();
                this.code = code;
                // Persisting the code and send time lets a recreated activity still accept the
                // code and resume the countdown.
                prefs.edit().putInt("code", code).putLong("lastCodeTime", System.currentTimeMillis()).apply();
            } else {
                msg = "Error: " + res;
            }
        } catch (Exception e) {
            msg = "Error: " + e.getMessage();
        }
        // Copied into a final local so the lambda can capture it, since msg is assigned on several
        // paths.
        String result = msg;
        ha.post(() -> showResult(result));
    }

    @Override
    public void onClick(View v) {
        // The toggle swaps the answer and code panels, and its label then names the route that is
        // now hidden.
        if (v.getId() == R.id.toggleLink) {
            if (answerPanel.getVisibility() == View.VISIBLE) {
                answerPanel.setVisibility(View.GONE);
                codePanel.setVisibility(View.VISIBLE);
                toggleLink.setText(R.string.use_security_question);
            } else {
                answerPanel.setVisibility(View.VISIBLE);
                codePanel.setVisibility(View.GONE);
                toggleLink.setText(R.string.use_email_code);
            }
        } else if (v.getId() == R.id.submitButton) {
            if (answerPanel.getVisibility() == View.VISIBLE) {
                // Spaces are stripped in the same way as the stored answer in onCreate, so "Blue
                // Sky" matches a stored "bluesky" once case is ignored.
                String answerInp = answerInput.getText().toString().trim().replace(" ", "");
                if (answerInp.length() < 1) {
                    answerInput.setError(getString(R.string.answer_required));
                    answerInput.requestFocus();
                } else if (answerInp.equalsIgnoreCase(answer)) {
                    openMainApp();
                } else {
                    Toast.makeText(this, R.string.wrong_answer, Toast.LENGTH_LONG).show();
                }
            } else if (codePanel.getVisibility() == View.VISIBLE) {
                String codeInp = codeInput.getText().toString().trim();
                if (codeInp.length() < 1) {
                    codeInput.setError(getString(R.string.code_required));
                    codeInput.requestFocus();
                } else if (code >= 0 && codeInp.equals("" + code)) {
                    openMainApp();
                } else {
                    Toast.makeText(this, R.string.wrong_code, Toast.LENGTH_LONG).show();
                }
            }else {
                launchPatternLock();
            }
        } else if (v.getId() == R.id.sendCodeButton) {
            if (NetworkUtils.isOnline(this)) {
                // nextInt(999999) yields 0 to 999998.
                int generatedCode = new SecureRandom().nextInt(999999);
                // Disabling the button before the send prevents duplicate requests until
                // showResult or the countdown re-enables it.
                sendCodeButton.setEnabled(false);
                sendCodeButton.setText(R.string.sending_code);
                sendCodeButton.setClickable(false);
                ExecutorService sender = Executors.newSingleThreadExecutor();
                sender.execute(() -> requestCode(generatedCode, new Handler(Looper.getMainLooper())));
                // The worker ends once the request is done.
                sender.shutdown();
            } else {
                Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_recover);

        toggleLink = findViewById(R.id.toggleLink);
        toggleLink.setPaintFlags(toggleLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        patternLink = findViewById(R.id.patternLink);
        patternLink.setPaintFlags(patternLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sendCodeButton = findViewById(R.id.sendCodeButton);
        getWindow().setStatusBarColor(Color.BLACK);

        toggleLink.setOnClickListener(this);
        patternLink.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        findViewById(R.id.submitButton).setOnClickListener(this);
        answerPanel = findViewById(R.id.answerPanel);
        codePanel = findViewById(R.id.codePanel);
        unlockPanel = findViewById(R.id.unlockPanel);


        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        email = prefs.getString ("regEmail","");
        // Normalised the same way as typed answers, so comparisons ignore spaces.
        answer = prefs.getString ("answer","").trim().replace(" ","");
        code = prefs.getInt("code",-1);

        boolean isPatternSet = prefs.getBoolean("isPatternSet",false);

        ((TextView)findViewById(R.id.emailText)).setText(email);
        ((TextView)findViewById(R.id.questionText)).setText(prefs.getString ("question",""));
        codeInput = findViewById(R.id.codeInput);
        answerInput = findViewById(R.id.answerInput);
        messageView = findViewById(R.id.messageText);

        // a new code can be requested after ten minutes; a sent code expires after two days
        lastCodeTime = prefs.getLong("lastCodeTime", 0);
        long currentTime = System.currentTimeMillis();
        long passed = currentTime - lastCodeTime;
        // Example: a code sent four minutes ago gives passed = 240,000, so the countdown resumes
        // with 360,000 ms. Two days is 172,800,000 ms, which still fits in an int.
        if (passed < (10 * 60 * 1000)) {
            long left = (10 * 60 * 1000 - passed);
            startCountdown(left);
        }else if (passed > (24 * 60 * 60 * 1000 * 2)){
            code = -1;
            prefs.edit().putInt("code", -1).apply();
        }

        boolean hasAnswer = answer.length() > 0;
        // An email counts only when it is longer than one character.
        boolean hasEmail = email.length() > 1;

        // The answer panel takes priority, then the email code. If neither is set, the unlock
        // panel shows only when a pattern exists; otherwise the layout's own visibility stays.
        if (hasAnswer) {
            answerPanel.setVisibility(View.VISIBLE);
            codePanel.setVisibility(View.GONE);
            unlockPanel.setVisibility(View.GONE);
        } else if (!hasEmail) {
            if (isPatternSet) {
                answerPanel.setVisibility(View.GONE);
                codePanel.setVisibility(View.GONE);
                unlockPanel.setVisibility(View.VISIBLE);
            }
        }else {
            answerPanel.setVisibility(View.GONE);
            codePanel.setVisibility(View.VISIBLE);
            unlockPanel.setVisibility(View.GONE);
        }

        // The toggle appears only when the other route also exists, so a lone route cannot be
        // switched away from.
        if (answerPanel.getVisibility() == View.VISIBLE) {
            if (!hasEmail){
                toggleLink.setVisibility(View.GONE);
            }else {
                toggleLink.setVisibility(View.VISIBLE);
                toggleLink.setText(R.string.use_email_code);
            }
        }else if (codePanel.getVisibility() == View.VISIBLE) {
            if (!hasAnswer){
                toggleLink.setVisibility(View.GONE);
            }else {
                toggleLink.setVisibility(View.VISIBLE);
                toggleLink.setText(R.string.use_security_question);
            }
        }

        // With only a pattern available, the pattern screen opens at once and both links are
        // hidden.
        if (unlockPanel.getVisibility() == View.VISIBLE) {
            patternLink.setVisibility(View.GONE);
            toggleLink.setVisibility(View.GONE);
            launchPatternLock();
        }else {
            if (isPatternSet){
                patternLink.setVisibility(View.VISIBLE);
            }else {
                patternLink.setVisibility(View.GONE);
            }
        }

        // Replaces the listener set earlier, so pattern link clicks go straight to
        // onPatternLinkClicked.
        patternLink.setOnClickListener(this::onPatternLinkClicked);
        findViewById(R.id.closeButton).setOnClickListener(this::onCloseClicked);

    }

    private void onPatternLinkClicked(View view) {
        launchPatternLock();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    /**
     * The component name comes from preferences with a fallback. NEW_TASK with CLEAR_TASK drops
     * the current task stack, and the extras mark that the app was entered through recovery.
     */
    private void openMainApp() {
        String name = prefs.getString("cmpName","vault.timerlock.ClockActivityMain");
        Intent i = new Intent();
        ComponentName component = new ComponentName(getPackageName(),name);
        i.setComponent(component);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("FromSecurityWay",true);
        i.putExtra("CHANGE",true);
        startActivity(i);
        finish();
        AdManager.showInterstitialWithInterval(CodeRecoverAct.this, null);
    }

    private void enableSendButton() {
        sendCodeButton.setEnabled(true);
        sendCodeButton.setClickable(true);
        sendCodeButton.setText(R.string.send_code);
    }

    private void startCountdown(long millis) {
        sendCodeButton.setEnabled(false);
        sendCodeButton.setClickable(false);
        // Each tick shows whole seconds by integer division; 360,000 ms first displays 360.
        new CountDownTimer(millis, 1000) {
            public void onTick(long millisUntilFinished) {
                sendCodeButton.setText(getString(R.string.resend_in) + " " + millisUntilFinished / 1000);
            }
            public void onFinish() {enableSendButton();}
        }.start();
    }

    @Override
    public void finish() {

        // Every finish reports RESULT_OK to the caller, including the close button path.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 890) {
            // Only a successful pattern check opens the app; a cancelled check leaves the user on
            // this screen.
            if (resultCode == RESULT_OK) {
                openMainApp();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_OK);
        AdManager.showInterstitialWithInterval(CodeRecoverAct.this, null);
    }

}
