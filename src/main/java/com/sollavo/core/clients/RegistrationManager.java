package com.sollavo.core.clients;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.stubs.signin.SignInProvider;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The listener's sign-in: who is signed in and through which provider. The user's profile is kept
 * in PreferenceSettings; the form lets the user pick a provider and sign in through it.
 */
public class RegistrationManager {
    public interface RegistrationListener {
        void onRegistered(boolean registered);
    }

    private static RegistrationManager instance;
    private WeakReference<Activity> activity = new WeakReference<>(null);

    /** The manager; an Activity passed here hosts the registration form. */
    public static synchronized RegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationManager();
        }
        if (context instanceof Activity) {
            instance.activity = new WeakReference<>((Activity) context);
        }
        return instance;
    }

    public boolean isRegistered() {
        return PreferenceSettings.getInstance().getUser() != null;
    }

    private boolean isRegisteredFrom(SignInProvider provider) {
        JSONObject user = PreferenceSettings.getInstance().getUser();
        return user != null && provider.name().equals(user.optString("provider"));
    }

    public boolean isRegisteredFromFacebook() {
        return isRegisteredFrom(SignInProvider.FACEBOOK);
    }

    public boolean isRegisteredFromTwitter() {
        return isRegisteredFrom(SignInProvider.TWITTER);
    }

    public boolean isRegisteredFromGoogle() {
        return isRegisteredFrom(SignInProvider.GOOGLE);
    }

    public boolean isRegisteredFromEmail() {
        return isRegisteredFrom(SignInProvider.EMAIL);
    }

    /** Signs the user out. */
    public void forgetRegistration() {
        PreferenceSettings.getInstance().setUser(null);
    }

    /** Lets the user pick a provider and sign in; the listener (may be null) hears the result. */
    public void showRegistrationForm(RegistrationListener listener) {
        Activity host = activity.get();
        if (host == null || host.isFinishing()) return;
        LocaleUtils locale = LocaleUtils.getInstance();
        SignInProvider[] providers = SignInProvider.values();
        String[] names = new String[providers.length];
        for (int i = 0; i < providers.length; i++) names[i] = providers[i].name();
        new AlertDialog.Builder(host).setTitle(locale.getString(R.string.sign_in_title))
                .setItems(names, (d, which) -> providers[which].signIn(host, locale.getString(R.string.sign_in_title),
                        locale.getString(R.string.sign_in_name_hint), locale.getString(R.string.sign_in_button),
                        (provider, profile) -> {
                            PreferenceSettings.getInstance().setUser(profile);
                            if (listener != null) listener.onRegistered(true);
                        }))
                .show();
    }
}
