// Stand-in for the Facebook SDK 3.x legacy Facebook class (a sign-in service): authorize asks the
// user in a small dialog for the name and e-mail to sign in as; the access token it gives carries
// that profile, so a saved token can be used again until it expires.
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class Facebook {
    public static final int FORCE_DIALOG_AUTH = -1;
    private static final long TOKEN_LIFE = 60L * 24 * 60 * 60 * 1000;

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
        this.appId = appId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String token) {
        accessToken = token;
    }

    public long getAccessExpires() {
        return accessExpires;
    }

    public void setAccessExpires(long time) {
        accessExpires = time;
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public Session getSession() {
        return new Session(accessToken);
    }

    /**
     * Ignores permissions and activityCode and asks for a name and e-mail in a local dialog,
     * whereas the SDK opens Facebook's own login (single sign-on or a web dialog) and gets the
     * token from Facebook's servers.
     */
    public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(activity);
        name.setHint("Name");
        name.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_CLASS_TEXT);
        final EditText email = new EditText(activity);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        form.addView(name);
        form.addView(email);

        new AlertDialog.Builder(activity)
                .setTitle("Facebook")
                .setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String userName = name.getText().toString().trim();
                        String userEmail = email.getText().toString().trim();
                        if (userName.isEmpty() || userEmail.isEmpty()) {
                            listener.onError(new DialogError("Name and e-mail are needed"));
                            return;
                        }
                        JSONObject profile = new JSONObject();
                        try {
                            // The id is a name-based UUID of the lower-cased e-mail, so the same
                            // e-mail always gives the same id, unlike the numeric user ids
                            // Facebook hands out.
                            profile.put("id", UUID.nameUUIDFromBytes(userEmail.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString());
                            profile.put("name", userName);
                            profile.put("email", userEmail);
                        } catch (JSONException e) {
                            listener.onFacebookError(new FacebookError(e.getMessage()));
                            return;
                        }
                        accessToken = Base64.encodeToString(profile.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                        accessExpires = System.currentTimeMillis() + TOKEN_LIFE;
                        Bundle values = new Bundle();
                        values.putString("access_token", accessToken);
                        values.putString("expires_in", String.valueOf(TOKEN_LIFE / 1000));
                        listener.onComplete(values);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        listener.onCancel();
                    }
                })
                .show();
    }
}
