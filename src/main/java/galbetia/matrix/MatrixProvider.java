/*
 * Generic key-to-value lookup with a single get method.
 */
package galbetia.matrix;

public interface MatrixProvider<K, V> {
    V get(K key);
}
