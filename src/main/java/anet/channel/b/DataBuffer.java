/*
 * Holds a fixed byte array and a count of valid bytes. The array is filled from an InputStream,
 * written to an OutputStream, and handed back through recycle for reuse. Buffers sort by capacity
 * first, so buffers of equal size group together, and then by hash code.
 */
package anet.channel.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class DataBuffer implements Comparable {
    final byte[] data;
    int capacity;
    int size;

    /**
     * A null array allocates size bytes, so capacity equals size. A given array is kept as it is
     * and not copied, so the buffer shares the caller's bytes.
     */
    private DataBuffer(byte[] data, int size) {
        if (data == null) {
            this.data = new byte[size];
        } else {
            this.data = data;
        }
        this.capacity = this.data.length;

        this.size = size;
    }

    /**
     * Size starts equal to capacity: allocate(4096) gives a capacity of 4096 and a size of 4096
     * until readFrom sets the size.
     */
    public static DataBuffer allocate(int capacity) {
        return new DataBuffer(null, capacity);
    }

    /**
     * Null or zero-length arrays give null rather than a buffer.
     */
    public static DataBuffer wrap(byte[] buffer) {
        if (buffer == null) {
            return null;
        }
        int size = buffer.length;
        if (size <= 0) {
            return null;
        }
        return new DataBuffer(buffer, size);
    }

    public final int readFrom(InputStream inputStream) throws IOException {
        int read = inputStream.read(data, 0, capacity);
        // At end of stream read returns -1, which leaves size 0 so that writeTo then writes
        // nothing. The raw result still goes back to the caller.
        size = (read != -1) ? read : 0;
        return read;
    }

    public final void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(data, 0, size);
    }

    public final byte[] getData() {
        return data;
    }

    public final int getSize() {
        return size;
    }

    public final void recycle() {
        // Zero-capacity buffers are not handed back.
        if (capacity == 0) {
            return;
        }
        // 将自己交回缓冲池以便复用
        a.a.a(this);
    }

    @Override
    public final int compareTo(Object o) {
        DataBuffer buffer = (DataBuffer) o;
        // 默认大小一样的都可以复用，所以先比较大小，取大小一样的buffer
        int result = capacity - buffer.capacity;
        if (result == 0) {
            if (data == null) {
                // this个数为0，这种情况是不可能出现
                return -1;
            }
            if (buffer.data == null) {
                // buffer个数为0，这种情况是不可能出现
                return 1;
            }

            // 大小相同时按hashCode排序
            result = hashCode() - buffer.hashCode();
        }
        return result;
    }
}
