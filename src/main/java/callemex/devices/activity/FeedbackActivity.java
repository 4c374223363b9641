/*
 * Collects a support message in a form and hands it to an installed mail app. init binds the form
 * views and caches the device name shown under the form. onClick checks the required fields in
 * order, builds the subject and body, and starts a mailto send intent. The form is cleared only
 * when an app accepted that intent. onCreate and onStart share onStartCount to pick the slide
 * animation.
 */
package callemex.devices.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import callemex.devices.R;
import callemex.devices.utils.Utils;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    private Button bSend;
    private EditText etUsername, etMail, etPhone, etTheme, etMessage;
    private TextView tvPhoneModel;
    /**
     * Set to 1 by a fresh onCreate, and to 2 by a restore from saved state or by the first
     * onStart. Once it is 2, every onStart plays the right-side slide.
     */
    private int onStartCount = 0;
    /**
     * Filled once in init and reused in the mail body, so Utils.getDeviceName runs once per
     * activity.
     */
    private String deviceName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        DrawerAction.init(this, 11);

        onStartCount = 1;
        if (savedInstanceState == null) {
            this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_left);
        } else {
            onStartCount = 2;
        }

        init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Example: a fresh launch leaves 1, so the first onStart only bumps it to 2 with no extra
        // animation. Returning later from another screen finds 2 and plays the right-side slide.
        if (onStartCount > 1) {
            this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
        } else if (onStartCount == 1) {
            onStartCount++;
        }
    }

    private void init() {
        bSend = (Button) findViewById(R.id.bSend);
        bSend.setOnClickListener(this);
        etUsername = (EditText) findViewById(R.id.etUsername);
        etMail = (EditText) findViewById(R.id.etMail);
        etPhone = (EditText) findViewById(R.id.etPhone);
        etTheme = (EditText) findViewById(R.id.etTheme);
        etMessage = (EditText) findViewById(R.id.etMessage);
        tvPhoneModel = (TextView) findViewById(R.id.tvPhoneModel);

        deviceName = Utils.getDeviceName();

        tvPhoneModel.setText(String.format(getResources().getString(R.string.feedback_phone_model), deviceName));
    }

    private void clear() {
        etUsername.setText("");
        etMail.setText("");
        etPhone.setText("");
        etTheme.setText("");
        etMessage.setText("");
    }

    @Override
    public void onClick(View v) {
        // Fields are checked in the order username, mail, theme, message. Only the first empty one
        // gets an error, and nothing is sent. Phone may stay empty.
        if (etUsername.getText().toString().length() == 0) {
            etUsername.setError(getResources().getString(R.string.feedback_empty));
        } else if (etMail.getText().toString().length() == 0) {
            etMail.setError(getResources().getString(R.string.feedback_empty));
        } else if (etTheme.getText().toString().length() == 0) {
            etTheme.setError(getResources().getString(R.string.feedback_empty));
        } else if (etMessage.getText().toString().length() == 0) {
            etMessage.setError(getResources().getString(R.string.feedback_empty));
        } else {
            // The body is the message, a blank line, then the name. For example, message "Hi" and
            // name "Ann" give "Hi\n\nAnn".
            String message = etMessage.getText().toString() + "\n\n" + etUsername.getText();
            // The phone line and the device model line are added only when a phone was typed. The
            // model is shown on screen either way.
            if (etPhone.getText().toString().length() > 0) {
                message += "\n" + getResources().getString(R.string.feedback_phone_signature) + etPhone.getText().toString();
                message += "\n" + String.format(getResources().getString(R.string.feedback_phone_model), deviceName);
            }
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, etTheme.getText().toString());
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // setData clears the type set above, so the intent is matched by its mailto scheme.
            intent.setData(Uri.parse("mailto:support@mail.example"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // A negative request code means no result is delivered back here. The fields are
                // cleared only if the launch did not throw, so on the toast path the user's text
                // stays.
                startActivityForResult(intent, -1);
                clear();
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, "Не установлен e-mail клиент.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
