/*
 * Adapts a MatrixCallback<Void> to any result type: success drops the value and passes null, and
 * error is forwarded unchanged.
 */
package galbetia.matrix.util;

import galbetia.matrix.MatrixCallback;
import galbetia.matrix.MatrixError;

public class DelegateCallback<T> implements MatrixCallback<T> {
    private MatrixCallback<Void> callback;

    public DelegateCallback(MatrixCallback<Void> callback) {
        this.callback = callback;
    }

    @Override
    public void success(T data) {
        callback.success(null);
    }

    @Override
    public void error(MatrixError error) {
        callback.error(error);
    }


}
