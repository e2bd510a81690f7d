package anet.channel.b;

import java.util.TreeSet;

/**
 * 字节数组缓冲池, 按容量排序
 */
public final class a {
    public static final a a = new a();

    private final TreeSet<DataBuffer> pool = new TreeSet<>();

    // 回收buffer以便复用
    public final synchronized void a(DataBuffer buffer) {
        pool.add(buffer);
    }
}
