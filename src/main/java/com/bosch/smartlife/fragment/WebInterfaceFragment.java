/*
 * Base fragment that starts HttpUtil requests, keeps each returned OkHttp Call in mCallList, and
 * cancels the still-open ones in onDestroy. Every completion callback is wrapped by
 * getCompleteCallback, which moves delivery to the UI thread, drops results of cancelled calls and
 * removes the call from the list once it is handled. Subclasses also get toast and debug-log
 * helpers.
 */
package com.bosch.smartlife.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.bosch.smartlife.webInterface.HttpUtil;
import com.bosch.smartlife.webInterface.IWebAPIResult;

import java.util.ArrayList;
import java.util.Map;
import java.util.List;

import okhttp3.Call;

public class WebInterfaceFragment extends Fragment {
    private static final String TAG = "applog";

    /**
     * Calls are added right after each request starts and removed on the UI thread when their
     * completion is handled.
     */
    List<okhttp3.Call> mCallList = new ArrayList<>();// 执行中的HTTP请求。

    protected <TResult extends IWebAPIResult> void httpGetAsync(String url,
                                                            final HttpUtil.OnRequestComplete<TResult> callback) {

        // A one-element array serves as a mutable holder: the wrapper callback must exist before
        // HttpUtil returns the Call, so it reads call[0] later, when the completion arrives.
        okhttp3.Call[] call = new okhttp3.Call[1];
        call[0] = HttpUtil.GetDataAsync(url, getCompleteCallback(callback, call));
        mCallList.add(call[0]);
    }

    protected <TResult extends IWebAPIResult>  void httpPostAsync(String url, String requestBody,
                                                              final HttpUtil.OnRequestComplete<TResult> callback) {
        okhttp3.Call[] call = new okhttp3.Call[1];
        call[0] = HttpUtil.PostDataAsync(url, requestBody, getCompleteCallback(callback, call));
        mCallList.add(call[0]);
    }

    protected <TResult extends IWebAPIResult>  void httpPostAsync(String url, Map<String, String> headers, String requestBody,
                                                              final HttpUtil.OnRequestComplete<TResult> callback) {
        okhttp3.Call[] call = new okhttp3.Call[1];
        call[0] = HttpUtil.PostDataAsync(url, headers, requestBody, getCompleteCallback(callback, call));
        mCallList.add(call[0]);
    }


    protected <TResult extends IWebAPIResult> void httpPutAsync(String url, String requestBody,
                                                            final HttpUtil.OnRequestComplete<TResult> callback) {

        okhttp3.Call[] call = new okhttp3.Call[1];
        call[0] = HttpUtil.PutDataAsync(url, requestBody, getCompleteCallback(callback, call));
        mCallList.add(call[0]);
    }

    /**
     * A null callback yields a null wrapper. HttpUtil then gets no completion handler, and nothing
     * removes that call from mCallList until onDestroy.
     */
    private <TResult extends IWebAPIResult>  HttpUtil.OnRequestComplete<TResult> getCompleteCallback(final HttpUtil.OnRequestComplete<TResult> callback,
                                                                                                 final okhttp3.Call[] call){
        if(callback == null) {
            return null;
        }
        // getInstance forwards to the caller's callback, and complete casts the result to TResult
        // unchecked.
        return new HttpUtil.OnRequestComplete() {
            @Override
            public IWebAPIResult getInstance() {
                return callback.getInstance();
            }
            @Override
            public void complete(final IWebAPIResult result) {
                Activity context = getActivity();
                // With no activity, the result is dropped and the call stays in mCallList.
                if(context != null) {
                    context.runOnUiThread(()->{
                        //避免在onDestroy之后回调用户操作
                        if (call[0] != null && call[0].isCanceled()) {
                            mCallList.remove(call[0]);//有可能不在集合之内。
                            return;
                        }

                        callback.complete((TResult) result);
                        mCallList.remove(call[0]);
                    });
                }
            }
        };
    }

    /**
     * A null tip is ignored, and no toast appears when the fragment is detached.
     */
    protected void showTip(String tip){
        if(tip == null) {
            return;
        }
        FragmentActivity context = getActivity();
        if(context != null) {
            Toast.makeText(context,tip, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    protected void showTip(int resId){
        FragmentActivity context = getActivity();
        if(context != null) {
            Toast.makeText(context,resId, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    protected void log(String string){
        Log.d(TAG, string);
    }

    @Override
    public void onDestroy() {
        // Cancels every call that is still open; their later completions then fail the isCanceled
        // check in the wrapper and never reach user code.
        for (okhttp3.Call call: mCallList) {
            if(call != null && !call.isCanceled()) {
                call.cancel();
            }
        }

        super.onDestroy();
    }

}
