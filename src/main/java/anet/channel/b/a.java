package anet.channel.b;

/**
 * 字节数组缓冲池: DataBuffer回收时交回; 这里没有取用者, 不保留
 */
public final class a {
    public static final a a = new a();

    // 回收buffer
    public final void a(DataBuffer buffer) {
    }
}
