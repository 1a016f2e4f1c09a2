package to.uploaded.client.android.model;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.commons.lang.StringUtils;

/**
 * Single shared store for login data and session ids, kept in SharedPreferences. commit() writes
 * synchronously, so callers on the main thread block until the write is done.
 */
@Singleton
public class Settings {
    private static final String PREF_KEY_USER_ID = "user_id";
    private static final String PREF_KEY_PASSWORD = "password";
    private static final String PREF_KEY_AUTH_TOKEN = "auth_token";
    private static final String PREF_KEY_PHP_SESSION_ID = "phpSessionId";
    private static final String PREF_KEY_LOGIN_SESSION_ID = "loginSessionId";

    @Inject
    private SharedPreferences preferences;

    /**
     * Save credentials to shared preferences.
     *
     * @param userId   user id
     * @param password update password
     */
    public void setCredentials(final String userId, final String password) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_USER_ID, userId);
        // An empty or null password leaves any saved one untouched, so only the user id changes.
        if (StringUtils.isNotEmpty(password)) editor.putString(PREF_KEY_PASSWORD, password);
        // Nothing is applied until this call; the user id and password are written together.
        editor.commit();
    }

    /**
     * Save auth token to shared preferences.
     *
     * @param authToken the received authentication token to save
     */
    public void setAuthToken(final String authToken) {
        final SharedPreferences.Editor editor = preferences.edit();
        // Storing null removes the entry, so hasAuthToken() then returns false.
        editor.putString(PREF_KEY_AUTH_TOKEN, authToken);
        editor.commit();
    }

    public void setPHPSessionId(final String phpSessionId) {
        final SharedPreferences.Editor editor = preferences.edit();
        // The same null rule applies here as for the auth token.
        editor.putString(PREF_KEY_PHP_SESSION_ID, phpSessionId);
        editor.commit();
    }

    public void setLoginSessionId(final String loginSessionId) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_KEY_LOGIN_SESSION_ID, loginSessionId);
        editor.commit();
    }

    /**
     * Check whether credentials (user id and password) are available.
     * @return true when credentials are set, false otherwise
     */
    public boolean hasCredentials() {
        // Both values must be present; an empty string counts as present.
        return userId() != null && password() != null;
    }

    /**
     * Check whether auth token is available.
     * @return true when auth token is set, false otherwise
     */
    public boolean hasAuthToken() {
        // Only absence counts; an empty token still returns true.
        return authToken() != null;
    }

    /**
     * Delete credentials from shared preferences.
     */
    public void clearCredentials() {
        // Both removals go in one commit; the session ids are kept.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_KEY_USER_ID);
        editor.remove(PREF_KEY_PASSWORD);
        editor.commit();
    }

    /**
     * Delete auth token from shared preferences.
     */
    public void clearAuthToken() {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_KEY_AUTH_TOKEN);
        editor.commit();
    }

    /**
     * Get saved user id from shared preferences.
     *
     * @return the saved user id
     */
    public String userId() {
        // Null when no user id was ever saved or it was cleared.
        return preferences.getString(PREF_KEY_USER_ID, null);
    }

    /**
     * Get saved password from shared preferences.
     *
     * @return the saved password
     */
    public String password() {
        return preferences.getString(PREF_KEY_PASSWORD, null);
    }

    /**
     * Get saved auth token from shared preferences.
     *
     * @return the saved auth token
     */
    public String authToken() {
        return preferences.getString(PREF_KEY_AUTH_TOKEN, null);
    }

    public String phpSessionId() {
        return preferences.getString(PREF_KEY_PHP_SESSION_ID, null);
    }

    public String loginSessionId() {
        return preferences.getString(PREF_KEY_LOGIN_SESSION_ID, null);
    }
}
