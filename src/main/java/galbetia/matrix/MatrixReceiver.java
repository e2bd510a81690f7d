/*
 * Single-method callback handed one received value of type T.
 */
package galbetia.matrix;

public interface MatrixReceiver<T> {
    void onReceive(T data);
}
