package galbetia.matrix.privatization.app;

import com.bosch.smartlife.AppRunner;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static com.bosch.smartlife.Ui.account;
import static com.bosch.smartlife.Ui.server;
import static com.bosch.smartlife.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class AccountManagerTest {
    /** A signed call with an expired access token gets a new one, signed with the refresh token, and goes through. */
    @Test
    public void expiredAccessTokenIsRefreshedAndTheCallGoesThrough() throws Exception {
        account("13900000001", "abc123");
        AtomicReference<Object> result = new AtomicReference<>();
        // A one-second access token has expired by the next call. The finally restores the cloud's
        // default lifetimes so later tests get long-lived tokens even if this login fails.
        server.account.tokenLifeMs = 1000;
        try {
            Matrix.accountManager().login("13900000001", "abc123", callback(result));
            waitFor(result::get);
        } finally {
            server.account.tokenLifeMs = 2 * 3600_000L;
        }
        assertTrue(AccountStorage.TokenType.Access.isExpire());
        String expired = AccountStorage.TokenType.Access.restore();
        // A null result means no answer yet, so it is cleared before each call. Otherwise waitFor
        // would return the previous call's value.
        result.set(null);
        Matrix.accountManager().getUserProfile(callback(result));
        // A Map comes only from a successful getUserProfile, so the call was sent with a valid
        // token.
        assertTrue(waitFor(result::get) instanceof Map);
        assertTrue(!AccountStorage.TokenType.Access.isExpire() && !expired.equals(AccountStorage.TokenType.Access.restore()));
    }

    /** The cloud's error body arrives as a MatrixError with its code and text. */
    @Test
    public void errorBodyBecomesMatrixError() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        Matrix.accountManager().login("13900000002", "wrong1", callback(result));
        MatrixError error = (MatrixError) waitFor(result::get);
        assertEquals(3503, error.getErrorCode());
        assertNotNull(error.getMessage());
    }

    /** When the expired access token can't be refreshed, the call ends once, with that error, and is not sent. */
    @Test
    public void failedRefreshEndsTheCallOnceWithItsError() throws Exception {
        account("13900000003", "abc123");
        AtomicReference<Object> result = new AtomicReference<>();
        // Both tokens expire after one second, so the refresh of the access token is refused as
        // well.
        server.account.tokenLifeMs = server.account.refreshLifeMs = 1000;
        try {
            Matrix.accountManager().login("13900000003", "abc123", callback(result));
            waitFor(result::get);
        } finally {
            server.account.tokenLifeMs = 2 * 3600_000L;
            server.account.refreshLifeMs = 30 * 24 * 3600_000L;
        }
        AtomicInteger calls = new AtomicInteger();
        result.set(null);
        Matrix.accountManager().getUserProfile(callback(result, calls));
        waitFor(result::get);
        // This gives a second callback, for example from a retried call, time to arrive before
        // calls is checked.
        Thread.sleep(1500);
        assertEquals(1, calls.get());
        assertEquals(1992, ((MatrixError) result.get()).getErrorCode());
    }

    /** Avatar bytes reach the cloud as the form's file part; an upload that the cloud refuses is an error. */
    @Test
    public void avatarBytesArriveAsTheFilePartAndARefusedUploadIsAnError() throws Exception {
        account("13900000004", "abc123");
        AtomicReference<Object> result = new AtomicReference<>();
        Matrix.accountManager().login("13900000004", "abc123", callback(result));
        waitFor(result::get);
        // The byte 0x89 is above ASCII, so the upload must carry the file part byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 4, 0, 4};
        result.set(null);
        Matrix.accountManager().uploadAvatar(png, null, callback(result));
        // A null success value is stored as "".
        assertEquals("", waitFor(result::get));
        assertTrue(server.pics.values().stream().anyMatch(p -> Arrays.equals(png, p)));

        // Without a login the upload is unsigned, and CloudAccount.session answers 3501.
        Matrix.accountManager().logout();
        result.set(null);
        Matrix.accountManager().uploadAvatar(png, null, callback(result));
        assertEquals(3501, ((MatrixError) waitFor(result::get)).getErrorCode());
    }

    private static <T> MatrixCallback<T> callback(AtomicReference<Object> result) {
        // This counter is never read.
        return callback(result, new AtomicInteger());
    }

    private static <T> MatrixCallback<T> callback(AtomicReference<Object> result, AtomicInteger calls) {
        return new MatrixCallback<T>() {
            @Override
            public void success(T value) {
                calls.incrementAndGet();
                // A null result means no answer yet, so a null success is recorded as "".
                result.set(value == null ? "" : value);
            }

            @Override
            public void error(MatrixError error) {
                calls.incrementAndGet();
                result.set(error);
            }
        };
    }
}
