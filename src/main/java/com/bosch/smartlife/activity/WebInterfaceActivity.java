/*
 * Base activity that keeps the okhttp Calls it starts in mCallList and cancels any still running
 * in onDestroy. Each http*Async method starts a request through HttpUtil and wraps the caller's
 * callback with getCompleteCallback. The wrapper delivers the result on the UI thread, drops it if
 * the call was cancelled, and removes the call from the list. mCallList is created in onCreate, so
 * these helpers work only after super.onCreate has run. The class also provides toast and log
 * helpers.
 */
package com.bosch.smartlife.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.IWebAPIResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.List;

import okhttp3.Call;

@SuppressLint("Registered")
public class WebInterfaceActivity extends AppCompatActivity {

    private static final String TAG = "applog";
    /**
     * Calls that have been started and not yet finished; they are cancelled in onDestroy.
     */
    List<Call> mCallList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallList = new ArrayList<>();
    }

    protected <TResult extends IWebAPIResult> void httpGetAsync(String url,
                                                                HttpUtil.OnRequestComplete<TResult> rc) {
        // One-element array so the callback, built before HttpUtil returns the Call, can read that
        // Call once it is assigned.
        Call[] call = new Call[1];
        call[0] = HttpUtil.GetDataAsync(url, getCompleteCallback(rc, call));
        log("http get:" + url);
        mCallList.add(call[0]);
    }

    protected <TResult extends IWebAPIResult> void httpPostAsync(String url,
                                                                 String content,
                                                                 HttpUtil.OnRequestComplete<TResult> rc) {
        Call[] call = new Call[1];
        call[0] = HttpUtil.PostDataAsync(url, content, getCompleteCallback(rc, call));
        mCallList.add(call[0]);
    }

    protected <TResult extends IWebAPIResult> void httpPostAsync(String url,
                                                                 Map<String, String> headers,
                                                                 String content,
                                                                 HttpUtil.OnRequestComplete<TResult> rc) {
        Call[] call = new Call[1];
        call[0] = HttpUtil.PostDataAsync(url, headers, content, getCompleteCallback(rc, call));
        mCallList.add(call[0]);
    }

    protected <TResult extends IWebAPIResult> void httpPutAsync(String url,
                                                                String content,
                                                                HttpUtil.OnRequestComplete<TResult> rc) {
        Call[] call = new Call[1];
        call[0] = HttpUtil.PutDataAsync(url, content, getCompleteCallback(rc, call));
        mCallList.add(call[0]);
    }

    /**
     * Returns null when rc is null; otherwise the wrapper forwards getInstance to rc.
     */
    private <TResult extends IWebAPIResult> HttpUtil.OnRequestComplete<TResult> getCompleteCallback(
            final HttpUtil.OnRequestComplete<TResult> rc,
            final Call[] call) {
        if (rc == null)
            return null;

        return new HttpUtil.OnRequestComplete() {
            @Override
            public IWebAPIResult getInstance() {
                return rc.getInstance();
            }

            @Override
            public void complete(IWebAPIResult result) {
                runOnUiThread(() -> {
                    // call[0] is checked for null in case completion runs before the assignment;
                    // results of cancelled calls are dropped so rc never runs after onDestroy has
                    // cancelled them.
                    if (call[0] != null)
                        if (call[0].isCanceled()) {
                            mCallList.remove(call[0]);
                            return;
                        }
                    rc.complete((TResult) result);
                    mCallList.remove(call[0]);
                });
            }
        };
    }

    protected void showTip(String tip) {
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
    }

    protected void showTip(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    protected void log(String msg) {
        // Concatenating with "" turns a null msg into the text "null".
        Log.d(TAG, "" + msg);
    }

    @Override
    protected void onDestroy() {

        // Cancels only calls not already cancelled; their later completions are then dropped by
        // the wrapper.
        for (Call call : mCallList) {
            if (call != null) {
                if (!call.isCanceled()) {
                    call.cancel();
                }
            }
        }

        super.onDestroy();
    }

    /**
     * Lets outside code register a Call so onDestroy cancels it too; such code must remove the
     * call itself with removeHttpCall.
     */
    public void addHttpCall(Call call){
        mCallList.add(call);
    }

    public void removeHttpCall(Call call){
        mCallList.remove(call);
    }
}
