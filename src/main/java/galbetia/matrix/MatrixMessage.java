/*
 * Holds a message code and its byte payload; getContent returns the stored array itself, not a
 * copy.
 */
package galbetia.matrix;

public class MatrixMessage {
    public int code;
    private byte[] content;

    public MatrixMessage(int code, byte[] content) {
        this.code = code;
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
