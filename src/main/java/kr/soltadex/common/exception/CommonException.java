/*
 * Unchecked exception carrying a string code. The one-argument constructor uses "-1" as the code.
 */
package kr.soltadex.common.exception;

/**
 * 业务异常（非受检），带错误码
 */
public class CommonException extends RuntimeException {
    private final String code;

    public CommonException(String message) {
        this("-1", message);
    }

    public CommonException(String code, String message) {
        super(message);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
