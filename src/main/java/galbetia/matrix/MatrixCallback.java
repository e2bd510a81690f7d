/*
 * Callback that receives either the data on success or a MatrixError on failure.
 */
package galbetia.matrix;

public interface MatrixCallback<T> {
    void success(T data);

    void error(MatrixError error);
}
