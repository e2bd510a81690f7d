/*
 * Client for the "zc-bind" cloud service, version 1, which lists, binds, shares and renames
 * devices and sends messages to them. Most public methods first check their arguments, then pack
 * them into a map and turn it into a JSON request with buildStringRequest before calling
 * bindService.requestAsync. The success handler extracts one field from the response with GsonUtil
 * and forwards it, while errors reach the caller's callback unchanged. listDevices also hands each
 * device's AES key to the local device manager. sendDevice chooses between that local channel and
 * the cloud call according to Mode, optionally falling back from one to the other.
 */
package galbetia.matrix.privatization.app;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;
import galbetia.matrix.MatrixMessage;
import galbetia.matrix.local.LocalDeviceManager;
import galbetia.matrix.local.MatrixLocal;
import galbetia.matrix.privatization.model.Device;
import galbetia.matrix.privatization.model.User;
import galbetia.matrix.privatization.util.Utils;
import galbetia.matrix.service.MatrixService;
import galbetia.matrix.service.ServiceApi;
import galbetia.matrix.service.StringRequest;
import galbetia.matrix.util.DelegateCallback;
import galbetia.matrix.util.GsonUtil;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class BindManager {

    /**
     * Routing choice for sendDevice: use one channel only, or try one channel first and the other
     * only after the first reports an error.
     */
    public enum Mode {
        LOCAL_ONLY, CLOUD_ONLY, LOCAL_FIRST, CLOUD_FIRST
    }

    private static final ServiceApi LIST_DEVICES_EXT = new ServiceApi("listDevicesExt");
    private static final ServiceApi GET_ONLINE_STATUS = new ServiceApi("isDeviceOnline");
    private static final ServiceApi GET_BOUND_STATUS = new ServiceApi("isDeviceBound");
    private static final ServiceApi LIST_USERS = new ServiceApi("listUsers");
    private static final ServiceApi BIND_DEVICE = new ServiceApi("bindDevice");
    private static final ServiceApi UNBIND_DEVICE = new ServiceApi("unbindDevice");
    private static final ServiceApi FETCH_SHARE_CODE = new ServiceApi("fetchDeviceShareCode");
    private static final ServiceApi ADOPT_SHARE_CODE = new ServiceApi("bindDeviceWithShareCode");
    private static final ServiceApi SHARE_DEVICE = new ServiceApi("bindDeviceWithUser");
    private static final ServiceApi UNSHARE_DEVICE = new ServiceApi("unbindDeviceWithUser");
    private static final ServiceApi CHANGE_OWNER = new ServiceApi("changeOwner");
    private static final ServiceApi CHANGE_NAME = new ServiceApi("modifyDevice");
    private static final ServiceApi SEND_DEVICE = new ServiceApi("sendToDevice");
    private static final ServiceApi REFRESH_DEVICE_SHARE_CODE = new ServiceApi("refreshDeviceShareCode");

    /**
     * Single service handle that every request of this instance goes through; the constructor is
     * package-private, so instances can only be created inside this package.
     */
    private final MatrixService bindService;

    BindManager() {
        bindService = new MatrixService("zc-bind", 1);
    }

    public void listDevices(final MatrixCallback<List<Device>> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("status", true);
        bindService.requestAsync(buildStringRequest(LIST_DEVICES_EXT, params), new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                // The response's "devices" array becomes Device objects, and their
                // physicalDeviceId-to-aesKey pairs reach the local device manager before the
                // caller's success runs.
                final List<Device> devices = GsonUtil.parseList(result, "devices",
                        new TypeToken<List<Device>>() {
                        });
                final HashMap<String, String> keys = new HashMap<>();
                // If a physicalDeviceId appears twice, the HashMap keeps only the key from its
                // last occurrence.
                for (Device device : devices) {
                    keys.put(device.physicalDeviceId, device.aesKey);
                }
                MatrixLocal.localDeviceManager().updateDeviceToken(keys);
                callback.success(devices);
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    public void getOnlineStatus(String physicalDeviceID, final MatrixCallback<Boolean> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        bindService.requestAsync(buildStringRequest(GET_ONLINE_STATUS, params), new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                // Reduces the response to its boolean "online" field; getBoundStatus below reads
                // "bound" the same way.
                callback.success(GsonUtil.parseBoolean(result, "online"));
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    public void getBoundStatus(String physicalDeviceID, final MatrixCallback<Boolean> callback) {
        Utils.assertNotEmpty(physicalDeviceID, "PhysicalDeviceId");
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        bindService.requestAsync(buildStringRequest(GET_BOUND_STATUS, params), new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                callback.success(GsonUtil.parseBoolean(result, "bound"));
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    public void listUsers(String physicalDeviceID, final MatrixCallback<List<User>> callback) {
        Utils.assertNotEmpty(physicalDeviceID, "physicalDeviceId");
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        bindService.requestAsync(buildStringRequest(LIST_USERS, params), new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                callback.success(GsonUtil.parseList(result, "users", new TypeToken<List<User>>() {
                }));
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    public void bindDevice(String physicalDeviceID, String name, final MatrixCallback<Device> callback) {
        Utils.assertNotEmpty(physicalDeviceID, "PhysicalDeviceId");
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        // The name is added only when Utils.isEmpty reports it as non-empty; otherwise the request
        // carries just the device ID.
        if (!Utils.isEmpty(name)) {
            params.put("name", name);
        }
        bindService.requestAsync(buildStringRequest(BIND_DEVICE, params), new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                // The bound device is parsed from the response's "device" key.
                final Device device = GsonUtil.parseElement(result, "device", new TypeToken<Device>() {
                });
                callback.success(device);
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    public void unbindDevice(String physicalDeviceID, final MatrixCallback<Void> callback) {
        Utils.assertNotEmpty(physicalDeviceID, "physicalDeviceId");
        final Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        // The caller expects no value, so the Void callback is wrapped in DelegateCallback instead
        // of a field-parsing handler.
        bindService.requestAsync(buildStringRequest(UNBIND_DEVICE, params), new DelegateCallback(callback));
    }

    public void fetchShareCode(String physicalDeviceID, long timeout, final MatrixCallback<String> callback) {
        Utils.assertNotEmpty(physicalDeviceID, "physicalDeviceId");
        // The timeout is checked with Utils.assertNumberDefined and sent unchanged next to the
        // device ID.
        Utils.assertNumberDefined(timeout, "timeout");
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        params.put("timeout", timeout);
        bindService.requestAsync(buildStringRequest(FETCH_SHARE_CODE, params), new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                callback.success(GsonUtil.parseString(result, "shareCode"));
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    public void refreshShareCode(String physicalDeviceID, long timeout, final MatrixCallback<String> callback) {
        Utils.assertNotEmpty(physicalDeviceID, "physicalDeviceId");
        Utils.assertNumberDefined(timeout, "timeout");
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        params.put("timeout", timeout);
        // Same request shape as fetchShareCode, but sent to the refresh endpoint; the returned
        // code is read from "shareCode".
        bindService.requestAsync(buildStringRequest(REFRESH_DEVICE_SHARE_CODE, params), new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                callback.success(GsonUtil.parseString(result, "shareCode"));
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    /**
     * Takes a share code in place of a device ID and returns the device it grants, parsed from the
     * response's "device" key.
     */
    public void adoptShareCode(String shareCode, final MatrixCallback<Device> callback) {
        Utils.assertNotEmpty(shareCode, "ShareCode");
        Map<String, Object> params = new HashMap<>();
        params.put("shareCode", shareCode);
        bindService.requestAsync(buildStringRequest(ADOPT_SHARE_CODE, params), new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                final Device device = GsonUtil.parseElement(result, "device", new TypeToken<Device>() {
                });
                callback.success(device);
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    public void shareDevice(String physicalDeviceID, String account, final MatrixCallback<Void> callback) {
        Utils.assertNotEmpty(physicalDeviceID, "physicalDeviceId");
        Utils.assertNotEmpty(account, "Account");
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        params.put("account", account);
        // Sends the device ID and the target account to "bindDeviceWithUser"; unshareDevice below
        // sends the same pair to "unbindDeviceWithUser".
        bindService.requestAsync(buildStringRequest(SHARE_DEVICE, params), new DelegateCallback(callback));
    }

    public void unshareDevice(String physicalDeviceID, String account, final MatrixCallback<Void> callback) {
        Utils.assertNotEmpty(physicalDeviceID, "physicalDeviceId");
        Utils.assertNotEmpty(account, "account");
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        params.put("account", account);
        bindService.requestAsync(buildStringRequest(UNSHARE_DEVICE, params), new DelegateCallback(callback));
    }

    /**
     * Takes the account before the device ID, the reverse of shareDevice and unshareDevice, so
     * callers must watch the argument order.
     */
    public void changeOwner(String account, String physicalDeviceID, final MatrixCallback<Void> callback) {
        Utils.assertNotEmpty(account, "Account");
        Utils.assertNotEmpty(physicalDeviceID, "physicalDeviceId");
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("physicalDeviceId", physicalDeviceID);
        bindService.requestAsync(buildStringRequest(CHANGE_OWNER, params), new DelegateCallback(callback));
    }

    public void changeName(String physicalDeviceID, String name, final MatrixCallback<Void> callback) {
        Utils.assertNotEmpty(physicalDeviceID, "DeviceId");
        Utils.assertNotEmpty(name, "Name");
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceID);
        params.put("name", name);
        bindService.requestAsync(buildStringRequest(CHANGE_NAME, params), new DelegateCallback(callback));
    }

    public void sendDevice(final String description, final String physicalDeviceId,
                           final Mode mode, final MatrixMessage message,
                           final MatrixCallback<MatrixMessage> callback) {
        Utils.assertNotEmpty(physicalDeviceId, "PhysicalDeviceId");
        final LocalDeviceManager localDeviceManager = MatrixLocal.localDeviceManager();
        // A null mode throws NullPointerException at this switch; description is used only on the
        // cloud path.
        switch (mode) {
            case LOCAL_ONLY:
                localDeviceManager.sendDevice(physicalDeviceId, message, callback);
                break;
            case CLOUD_ONLY:
                sendDeviceByCloud(description, physicalDeviceId, message, callback);
                break;
            case LOCAL_FIRST:
                // The local error is dropped, and the cloud attempt's outcome, success or error,
                // is what reaches the caller.
                localDeviceManager.sendDevice(physicalDeviceId, message, new MatrixCallback<MatrixMessage>() {
                    @Override
                    public void success(MatrixMessage result) {
                        callback.success(result);
                    }

                    @Override
                    public void error(MatrixError e) {
                        sendDeviceByCloud(description, physicalDeviceId, message, callback);
                    }
                });
                break;
            case CLOUD_FIRST:
                // Mirror of LOCAL_FIRST: a cloud error triggers the local send, which reports
                // straight to the original callback.
                sendDeviceByCloud(description, physicalDeviceId, message, new MatrixCallback<MatrixMessage>() {
                    @Override
                    public void success(MatrixMessage result) {
                        callback.success(result);
                    }

                    @Override
                    public void error(MatrixError e) {
                        localDeviceManager.sendDevice(physicalDeviceId, message, callback);
                    }
                });
                break;
        }
    }

    private void sendDeviceByCloud(final String description, final String physicalDeviceId,
                                   final MatrixMessage message, final MatrixCallback<MatrixMessage> callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("physicalDeviceId", physicalDeviceId);
        // The message code is sent as is; the content bytes are Base64-encoded with NO_WRAP, so
        // the JSON string contains no line breaks.
        params.put("messageCode", message.code);
        params.put("description", description);
        params.put("payload", Base64.encodeToString(message.getContent(), Base64.NO_WRAP));
        // Built inline, but it matches what buildStringRequest(SEND_DEVICE, params) would produce.
        final StringRequest request = new StringRequest(SEND_DEVICE, null, params,
                "application/json;charset=utf-8");
        bindService.requestAsync(request, new MatrixCallback<String>() {
            @Override
            public void success(String result) {
                try {
                    // The reply carries "msgCode" as a string and "deviceResponse" as Base64. For
                    // example, msgCode "7" becomes code 7, and it is paired with the decoded bytes
                    // in the returned MatrixMessage.
                    final JSONObject object = new JSONObject(result);
                    final String responseString = (String) object.get("deviceResponse");
                    final String msgCode = (String) object.get("msgCode");
                    final int code = Integer.parseInt(msgCode);
                    callback.success(new MatrixMessage(code, Base64.decode(responseString, Base64.NO_WRAP)));
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.error(new MatrixError(e));
                }
            }

            @Override
            public void error(MatrixError e) {
                callback.error(e);
            }
        });
    }

    /**
     * Requests built here use a JSON UTF-8 content type and pass null as the second StringRequest
     * argument.
     */
    private StringRequest buildStringRequest(ServiceApi api, Map<String, Object> body) {
        return new StringRequest(api, null, body, "application/json;charset=utf-8");
    }
}
