// Stand-in for the Cosmic platform's BosErrorCode: the platform's common error codes.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "系统错误：%s");

    private BosErrorCode() {
    }
}
