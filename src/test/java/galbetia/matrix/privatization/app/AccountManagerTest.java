package galbetia.matrix.privatization.app;

import com.bosch.smartlife.AppRunner;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;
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
        server.account.tokenLifeMs = 1000;
        try {
            Matrix.accountManager().login("13900000001", "abc123", callback(result));
            waitFor(result::get);
        } finally {
            server.account.tokenLifeMs = 2 * 3600_000L;
        }
        assertTrue(AccountStorage.TokenType.Access.isExpire());
        String expired = AccountStorage.TokenType.Access.restore();
        result.set(null);
        Matrix.accountManager().getUserProfile(callback(result));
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

    private static <T> MatrixCallback<T> callback(AtomicReference<Object> result) {
        return new MatrixCallback<T>() {
            @Override
            public void success(T value) {
                result.set(value == null ? "" : value);
            }

            @Override
            public void error(MatrixError error) {
                result.set(error);
            }
        };
    }
}
