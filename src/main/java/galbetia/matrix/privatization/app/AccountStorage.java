/*
 * Persists the signed-in user's ID and an access and a refresh token, each with its expiry, in
 * preferences under the fixed keys below. saveUserResult either writes a server result or, when
 * given null, wipes the ID and both tokens. TokenType pairs each token key with its expiry key, so
 * a token and its expiry are saved and cleared together. Expiry text in the DATE_FORMAT pattern is
 * read as UTC and stored as epoch milliseconds, which isExpire compares with the current time.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.privatization.model.User;
import galbetia.matrix.util.PreferencesUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class AccountStorage {

    public static final String KEY_USER_ID = "galbetia_private_userId";
    public static final String KEY_TOKEN = "galbetia_private_token";
    public static final String KEY_TOKEN_EXPIRE = "galbetia_private_token_expire";
    public static final String KEY_REFRESH_TOKEN = "galbetia_private_refresh_token";
    public static final String KEY_REFRESH_TOKEN_EXPIRE = "galbetia_private_fefresh_token_expire";
    /**
     * Shared parser for expiry strings; the static block below sets it to UTC when the class
     * loads, before any parse can run.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    public static void saveUserResult(AccountStorage.UserResult result) throws ParseException {
        if (result != null) {
            // A non-positive userId leaves any previously stored ID in place instead of
            // overwriting it.
            if (result.userId > 0) {
                PreferencesUtils.putLong(Matrix.appContext, KEY_USER_ID, result.userId);
            }
            // Each expiry is parsed just before its own save, so a ParseException on the refresh
            // expiry propagates after the access token has already been written.
            TokenType.Access.save(result.token, DATE_FORMAT.parse(result.tokenExpire).getTime());
            TokenType.Refresh.save(result.refreshToken, DATE_FORMAT.parse(result.refreshTokenExpire).getTime());
        } else {
            PreferencesUtils.remove(Matrix.appContext, KEY_USER_ID);
            TokenType.Access.clear();
            TokenType.Refresh.clear();
        }
    }

    public static long restoreUserId() {
        return PreferencesUtils.getLong(Matrix.appContext, KEY_USER_ID);
    }

    static {
        DATE_FORMAT.setTimeZone(UTC);
    }

    static enum TokenType {

        Access(KEY_TOKEN, KEY_TOKEN_EXPIRE),
        Refresh(KEY_REFRESH_TOKEN, KEY_REFRESH_TOKEN_EXPIRE);

        static final long API_VERSION = 1;
        private final String tokenKey;
        private final String expireKey;

        private TokenType(String tokenKey, String expireKey) {
            this.tokenKey = tokenKey;
            this.expireKey = expireKey;
        }

        private void save(String token, long expireTime) {
            PreferencesUtils.putString(Matrix.appContext, tokenKey, token);
            PreferencesUtils.putLong(Matrix.appContext, expireKey, expireTime);
        }

        public String restore() {
            return PreferencesUtils.getString(Matrix.appContext, tokenKey);
        }

        public boolean isExpire() {
            final Calendar now = Calendar.getInstance();
            now.setTimeZone(UTC);
            // Counts a token as expired 5 seconds early: with a stored expiry of 10,000 ms and a
            // clock of 6,000 ms, 6,000 + 5,000 = 11,000 exceeds 10,000, so isExpire returns true.
            return PreferencesUtils.getLong(Matrix.appContext, expireKey) < (now.getTimeInMillis() + 5000);
        }

        public void clear() {
            PreferencesUtils.remove(Matrix.appContext, tokenKey);
            PreferencesUtils.remove(Matrix.appContext, expireKey);
        }
    }

    public static class UserResult extends User {

        String refreshTokenExpire;
        String token;
        String tokenExpire;
        String refreshToken;
    }
}
