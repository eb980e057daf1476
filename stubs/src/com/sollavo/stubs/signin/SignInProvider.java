// Stand-in for the Facebook, Twitter, Google and e-mail sign-in SDKs the app signs users in with.
// None of them is served here: "signing in" asks the user for a name in a dialog and answers the
// profile ({"first_name","last_name","provider"}) the way the SDKs hand back a user profile.
package com.sollavo.stubs.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

public enum SignInProvider {
    FACEBOOK, TWITTER, GOOGLE, EMAIL;

    public interface Callback {
        void onSignedIn(SignInProvider provider, JSONObject profile);
    }

    /** Shows the provider's sign-in dialog; the callback gets the profile when the user confirms. */
    public void signIn(Activity activity, String title, String hint, String button, Callback callback) {
        EditText name = new EditText(activity);
        name.setHint(hint);
        new AlertDialog.Builder(activity).setTitle(title + " " + name())
                .setView(name)
                .setPositiveButton(button, (d, w) -> {
                    String[] parts = name.getText().toString().trim().split("\\s+", 2);
                    try {
                        callback.onSignedIn(this, new JSONObject().put("first_name", parts[0])
                                .put("last_name", parts.length > 1 ? parts[1] : "").put("provider", name()));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                })
                .show();
    }
}
