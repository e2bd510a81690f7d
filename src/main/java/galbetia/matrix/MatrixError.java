/*
 * Exception with an integer code, where getMessage falls back from error to description to the
 * Throwable message. For a wrapped cause, that last message is cause.toString().
 */
package galbetia.matrix;

/**
 * 云端错误体 {"errorCode":N,"error":"...","description":"..."} 由Gson读入本类
 */
public class MatrixError extends Exception {
    public static final int NO_LOGIN = 1992;
    public static final int NO_WIFI_CONNECTED = 1993;

    private int errorCode;
    private String error;
    private String description;

    // Gson用, 使Throwable正常初始化
    private MatrixError() {
    }

    public MatrixError(int errorCode, String error) {
        super(error);
        this.errorCode = errorCode;
        this.error = error;
    }

    public MatrixError(Throwable cause) {
        super(cause);
        // Wrapped causes report code 1999, the same code SecuritySession uses for bad local
        // frames.
        this.errorCode = 1999;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return error != null ? error : (description != null ? description : super.getMessage());
    }
}
