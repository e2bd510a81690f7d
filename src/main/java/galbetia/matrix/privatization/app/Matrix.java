/*
 * Sets up the SDK's shared core and local modules from a configuration, then hands out one lazily
 * created instance of each manager through static accessors. The init overloads build either a
 * regional or an internationalized configuration and store the application context. They also
 * register a header provider that reads the current user id and access token from account storage
 * each time a header is requested. initI18N then restores a saved cloud public key into both local
 * network-configuration managers. configGlobal does not depend on init: it posts a region lookup
 * over its own HTTP client and reports either the raw reply string or an error.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixProvider;
import galbetia.matrix.local.MatrixLocal;
import galbetia.matrix.service.Configuration;
import galbetia.matrix.service.HttpHelper;
import galbetia.matrix.service.I18NMatrixConfiguration;
import galbetia.matrix.service.MatrixConfiguration;
import galbetia.matrix.service.MatrixCore;
import galbetia.matrix.util.PreferencesUtils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class Matrix {

    /**
     * Set by init to the application-level context, so a passed Activity or Service is not the one
     * kept.
     */
    static Context appContext;

    public static void init(Context appContext, String domainName, long domainId, int env, int region) {
        init(appContext, new MatrixConfiguration( domainName, domainId, env, region));
    }

    public static void initI18N(Context appContext, String domainName, long domainId) {
        initI18N( appContext, domainName, domainId,"", "", "", "");
    }

    public static void initI18N(Context appContext, String domainName, long domainId, String countryCode, String language, String timezone, String discoveryKey) {
        init(appContext, new I18NMatrixConfiguration( domainName, domainId, countryCode, language, timezone, discoveryKey));
        // This runs after init, which has already called MatrixLocal.init; when nothing was saved
        // under the discovery key, both managers keep their current key.
        String publicKey =  PreferencesUtils.getString(appContext, discoveryKey);
        if(!TextUtils.isEmpty(publicKey))
        {
            MatrixLocal.apModeNetConfigManager().setCloudPublicKey(publicKey);
            MatrixLocal.smartModeNetConfigManager().setCloudPublicKey(publicKey);
        }
    }

    public static void configGlobal(String majorDomain, int environment, String countryCode, final MatrixCallback<String> callback) {
        // A new client is built for each call, and the same millisecond limit is used for both the
        // connect and the read timeout.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(HttpHelper.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(HttpHelper.CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("X-Zc-Major-Domain", majorDomain);
        requestBuilder.addHeader("X-Zc-Version", "1");

        // For example, environment 1 with country "US" produces a JSON body holding countryCode
        // "US" and environment "product"; environment 2 produces "dev".
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("countryCode", countryCode);
        // 0 = test, 1 = product, anything else = dev
        bodyMap.put("environment", environment == 0 ? "test" : (environment == 1 ? "product" : "dev"));
        byte[] body = new Gson().toJson(bodyMap).getBytes();

        // enqueue returns at once, and OkHttp invokes the callback on one of its background
        // threads, not the main thread.
        httpClient.newCall(requestBuilder
                .post(RequestBody.create(MediaType.parse("application/x-zc-object"), body))
                .url("https://lbrouter.global-region.example/zc-global/v1/getRegion")
                .build()
        ).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // The I/O failure is wrapped in a MatrixError so callers handle only one error
                // type.
                callback.error(new MatrixError(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    ResponseBody responseBody = response.body();
                    // A reply not marked as an ack is read as an error body and thrown as a
                    // MatrixError, so it reaches callback.error through the catch below.
                    if (!"X-Zc-Ack".equals(response.header("X-Zc-Msg-Name")))
                        throw new Gson().fromJson(response.body().string(), MatrixError.class);

                    String type =  responseBody.contentType().toString();
                    // The content type is compared as an exact string, so any other spelling or
                    // parameter is rejected with error 1999.
                    if (!type.equals("application/x-zc-object") && !type.equals("application/json;charset=utf-8")) {
                        throw new MatrixError(1999, "Invalid Payload Format");
                    }

                    // The body is read only once, here, after both checks have passed.
                    String responseString = responseBody.string();
                    callback.success(responseString);
                } catch (MatrixError e) {
                    e.printStackTrace();
                    callback.error(e);
                }
            }
        });
    }

    /**
     * Core is initialized before MatrixLocal, and the local module receives only the
     * configuration's domain id.
     */
    public static void init(Context appContext, Configuration configuration) {
        Matrix.appContext = appContext.getApplicationContext();
        // The provider supplies the user id and access token for those two header names and null
        // for any other name; because storage is read on every lookup, a refreshed token is used
        // on later requests.
        MatrixCore.init(configuration, new MatrixProvider<String, String>() {
            @Override
            public String get(String what) {
                switch (what) {
                    case "X-Zc-User-Id":
                        return String.valueOf(AccountStorage.restoreUserId());
                    case "X-Zc-User-Signature":
                        return AccountStorage.TokenType.Access.restore();
                    default:
                        return null;
                }
            }
        },  new HttpInterceptorImpl());
        MatrixLocal.init(appContext, configuration.getDomainId());
    }

    private static AccountManager accountManager;

    /**
     * Created on the first call and reused for every later call; the same pattern holds for each
     * accessor below.
     */
    public static AccountManager accountManager() {
        if (accountManager == null) {
            accountManager = new AccountManager();
        }
        return accountManager;
    }

    private static BindManager bindManager;

    public static BindManager bindManager() {
        if (bindManager == null) {
            bindManager = new BindManager();
        }
        return bindManager;
    }

    private static BlobStoreManager blobStoreManager;

    public static BlobStoreManager blobStoreManager() {
        if (blobStoreManager == null) {
            blobStoreManager = new BlobStoreManager();
        }
        return blobStoreManager;
    }

    private static WareHouseManager wareHouseManager;

    public static WareHouseManager wareHouseManager() {
        if (wareHouseManager == null) {
            wareHouseManager = new WareHouseManager();
        }
        return wareHouseManager;
    }

    private static OTAManager otaManager;

    public static OTAManager otaManager() {
        if (otaManager == null) {
            otaManager = new OTAManager();
        }
        return otaManager;
    }

    private static SocketManager socketManager;

    /**
     * Package-private; the SocketManager constructor reads the gateway address from the core
     * configuration, so the first call must come after init.
     */
    static SocketManager socketManager() {
        if (socketManager == null) {
            socketManager = new SocketManager();
        }
        return socketManager;
    }

    private static DeviceDataManager deviceDataManager;

    public static DeviceDataManager deviceDataManager() {
        if (deviceDataManager == null) {
            deviceDataManager = new DeviceDataManager();
        }
        return deviceDataManager;
    }
}
