/*
 * Checked exception for WeChat message parsing, signature and AES failures. The constructor maps a
 * numeric code to a fixed message, and getCode lets callers branch on the number instead of the
 * text.
 */
package kr.soltadex.common.exception;

/**
 * 微信消息加解密异常，错误码与微信官方加解密库一致
 */
public class AesException extends Exception {

    public static final int ValidateSignatureError = -40001;
    public static final int ParseXmlError = -40002;
    public static final int ComputeSignatureError = -40003;
    public static final int IllegalAesKey = -40004;
    public static final int ValidateAppidError = -40005;
    public static final int EncryptAESError = -40006;
    public static final int DecryptAESError = -40007;
    public static final int IllegalBuffer = -40008;

    /**
     * One of the negative constants above, e.g. -40001 for a signature mismatch. It is kept
     * separately from the message.
     */
    private final int code;

    public AesException(int code) {
        super(getMessage(code));
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Any code outside the eight constants yields null, so getMessage() of such an exception
     * returns null.
     */
    private static String getMessage(int code) {
        switch (code) {
            case ValidateSignatureError:
                return "签名验证错误";
            case ParseXmlError:
                return "xml解析失败";
            case ComputeSignatureError:
                return "sha加密生成签名失败";
            case IllegalAesKey:
                return "SymmetricKey非法";
            case ValidateAppidError:
                return "appid校验失败";
            case EncryptAESError:
                return "aes加密失败";
            case DecryptAESError:
                return "aes解密失败";
            case IllegalBuffer:
                return "解密后得到的buffer非法";
            default:
                return null;
        }
    }
}
