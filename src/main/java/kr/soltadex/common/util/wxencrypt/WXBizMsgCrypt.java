/*
 * Implements WeChat's encrypted message mode. encryptMsg builds the padded plaintext, AES-encrypts
 * and Base64-encodes it, signs it and wraps it in reply XML. decryptMsg, verifyMsg and verifyUrl
 * check the SHA-1 signature, then decrypt strips the padding, reads the length prefix and compares
 * the appid. Token, key and appid are final per instance, so one instance can be shared by
 * threads, while Cipher and MessageDigest are created per call.
 */
package kr.soltadex.common.util.wxencrypt;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.soltadex.common.exception.AesException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.XML;

import org.apache.commons.codec.binary.Base64;

/**
 * 微信消息加解密（安全模式）：AES-256-CBC，密钥为 43 位 EncodingAESKey 经 Base64 解码的 32 字节，
 * IV 取密钥前 16 字节，PKCS#7 按 32 字节补位；明文为 16 字节随机串 + 4 字节网络序消息长度 + 消息 + appid；
 * 签名为 token、timestamp、nonce、密文字典序拼接后的 SHA1。
 */
public class WXBizMsgCrypt {
    private static final Charset CHARSET = StandardCharsets.UTF_8;
    /**
     * Padding unit of 32 bytes, which is a multiple of the 16-byte AES block, so the padded
     * plaintext is accepted by CBC with NoPadding.
     */
    private static final int BLOCK_SIZE = 32;
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String token;
    private final String appId;
    private final byte[] aesKey;

    /**
     * @param token          公众平台上开发者设置的 token
     * @param encodingAesKey 公众平台上开发者设置的 43 位 EncodingAESKey
     * @param appId          公众号或开放平台的 appid，解密时校验
     * @throws AesException EncodingAESKey 非法
     */
    public WXBizMsgCrypt(String token, String encodingAesKey, String appId) throws AesException {
        // 43 Base64 characters plus one "=" form 44 characters, which decode to exactly 32 bytes,
        // the AES-256 key length.
        if (encodingAesKey == null || encodingAesKey.length() != 43) {
            throw new AesException(AesException.IllegalAesKey);
        }
        byte[] key = Base64.decodeBase64(encodingAesKey + "=");
        // Checked again after decoding because commons-codec skips characters outside the Base64
        // alphabet and would then return fewer bytes.
        if (key.length != 32) {
            throw new AesException(AesException.IllegalAesKey);
        }
        this.token = token;
        this.appId = appId;
        this.aesKey = key;
    }

    /**
     * 加密回复给微信的消息，返回含 Encrypt、MsgSignature、TimeStamp、Nonce 的 xml
     *
     * @param replyMsg  回复的明文 xml
     * @param timeStamp 时间戳（秒）
     * @param nonce     随机串
     */
    public String encryptMsg(String replyMsg, String timeStamp, String nonce) throws AesException {
        // A new 16-character random prefix per call makes identical replies encrypt to different
        // ciphertexts.
        String encrypt = encrypt(randomString(16), replyMsg);
        String signature = getSHA1(token, timeStamp, nonce, encrypt);
        // The signature uses the same timestamp and nonce written into the XML, so the receiver
        // can recompute it from this output and the shared token.
        return "<xml>\n<Encrypt><![CDATA[" + encrypt + "]]></Encrypt>\n"
                + "<MsgSignature><![CDATA[" + signature + "]]></MsgSignature>\n"
                + "<TimeStamp>" + timeStamp + "</TimeStamp>\n"
                + "<Nonce><![CDATA[" + nonce + "]]></Nonce>\n</xml>";
    }

    /**
     * 校验签名并解密微信推送的 xml（取其中 Encrypt 元素）
     *
     * @param msgSignature url 参数 msg_signature
     * @param timeStamp    url 参数 timestamp
     * @param nonce        url 参数 nonce
     * @param postData     推送的 xml
     * @return 解密后的明文 xml
     */
    public String decryptMsg(String msgSignature, String timeStamp, String nonce, String postData)
            throws AesException {
        String encrypt;
        try {
            // Any parse failure is mapped to ParseXmlError, and a missing or blank Encrypt element
            // gets the same code just below.
            JSONObject jo = XML.toJSONObject(postData);
            encrypt = jo.getString("Encrypt");
        } catch (Exception e) {
            throw new AesException(AesException.ParseXmlError);
        }
        if (StringUtils.isNull(encrypt)) {
            throw new AesException(AesException.ParseXmlError);
        }
        String signature = getSHA1(token, timeStamp, nonce, encrypt);
        if (!signature.equals(msgSignature)) {
            throw new AesException(AesException.ValidateSignatureError);
        }
        return decrypt(encrypt);
    }

    /**
     * 直接解密 Encrypt 密文（不校验签名），并校验 appid
     *
     * @return 解密后的明文 xml
     */
    public String decryptMsg(String encrypt) throws AesException {
        return decrypt(encrypt);
    }

    /**
     * 校验消息：签名一致且本实例的 EncodingAESKey 能解开密文（appid 一致）时为真，
     * 因此可用来判断消息是否用新/旧 EncodingAESKey 加密
     */
    public boolean verifyMsg(String msgSignature, String timeStamp, String nonce, String encrypt) {
        try {
            // Both the signature and the decryption with appid check must pass; any AesException
            // from either becomes false.
            if (!getSHA1(token, timeStamp, nonce, encrypt).equals(msgSignature)) {
                return false;
            }
            decrypt(encrypt);
            return true;
        } catch (AesException e) {
            return false;
        }
    }

    /**
     * 验证回调 URL：校验签名 SHA1(token, timestamp, nonce, echostr) 并解密 echostr
     *
     * @return 解密后的 echostr，原样回复给微信
     */
    public String verifyUrl(String msgSignature, String timeStamp, String nonce, String echoStr)
            throws AesException {
        // Here the still-encrypted echostr takes the ciphertext's place in the signature.
        String signature = getSHA1(token, timeStamp, nonce, echoStr);
        if (!signature.equals(msgSignature)) {
            throw new AesException(AesException.ValidateSignatureError);
        }
        return decrypt(echoStr);
    }

    private String encrypt(String randomStr, String text) throws AesException {
        byte[] textBytes = text.getBytes(CHARSET);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The byte count is the character count, so the prefix must consist of single-byte
        // characters, as randomString produces.
        out.write(randomStr.getBytes(CHARSET), 0, randomStr.length());
        // Writes the length in message bytes, not characters, as four big-endian bytes; e.g. 300
        // bytes writes 00 00 01 2C.
        out.write(networkBytesOrder(textBytes.length), 0, 4);
        out.write(textBytes, 0, textBytes.length);
        byte[] appIdBytes = appId == null ? new byte[0] : appId.getBytes(CHARSET);
        out.write(appIdBytes, 0, appIdBytes.length);
        // Pads with 1 to 32 bytes, each holding the pad count. For example, 16+4+100+18 = 138
        // bytes gives 138 % 32 = 10, so 22 bytes of 22 are added, for 160 in total. A size already
        // divisible by 32 gets a full 32, so the last byte always names the padding.
        int amountToPad = BLOCK_SIZE - (out.size() % BLOCK_SIZE);
        for (int i = 0; i < amountToPad; i++) {
            out.write(amountToPad);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The IV is the first 16 key bytes, and decrypt must build it the same way.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(aesKey, 0, 16));
            return Base64.encodeBase64String(cipher.doFinal(out.toByteArray()));
        } catch (Exception e) {
            throw new AesException(AesException.EncryptAESError);
        }
    }

    private String decrypt(String text) throws AesException {
        if (StringUtils.isNull(text)) {
            throw new AesException(AesException.DecryptAESError);
        }
        byte[] original;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(aesKey, 0, 16));
            // With NoPadding, a ciphertext whose length is not a multiple of 16 fails here as
            // DecryptAESError, and the 32-byte padding is removed by hand below.
            original = cipher.doFinal(Base64.decodeBase64(text));
        } catch (Exception e) {
            throw new AesException(AesException.DecryptAESError);
        }
        // 去掉 PKCS#7 补位
        int pad = original.length == 0 ? 0 : original[original.length - 1] & 0xff;
        // A last byte outside 1..32 or larger than the buffer, e.g. 0 or 40, is treated as no
        // padding. The length and appid checks that follow still apply.
        if (pad < 1 || pad > BLOCK_SIZE || pad > original.length) {
            pad = 0;
        }
        int length = original.length - pad;
        // 20 is the minimum length: the 16-byte random prefix plus the 4-byte length field.
        if (length < 20) {
            throw new AesException(AesException.IllegalBuffer);
        }
        int xmlLength = recoverNetworkBytesOrder(Arrays.copyOfRange(original, 16, 20));
        // 密钥不对时长度是乱数，先校验再取，避免越界或超大数组
        if (xmlLength < 0 || xmlLength > length - 20) {
            throw new AesException(AesException.IllegalBuffer);
        }
        String xmlContent = new String(original, 20, xmlLength, CHARSET);
        // The appid's length is not stored; it is whatever lies between the message and the
        // padding. For example, length 160-22 = 138 with xmlLength 100 leaves 138-20-100 = 18
        // bytes.
        String fromAppid = new String(original, 20 + xmlLength, length - 20 - xmlLength, CHARSET);
        if (!fromAppid.equals(appId)) {
            throw new AesException(AesException.ValidateAppidError);
        }
        return xmlContent;
    }

    private static String getSHA1(String token, String timestamp, String nonce, String encrypt)
            throws AesException {
        try {
            String[] array = new String[]{token, timestamp, nonce, encrypt};
            // Sorting the four strings before concatenating makes the result independent of
            // argument order. A null element makes the sort throw, which is reported as
            // ComputeSignatureError.
            Arrays.sort(array);
            StringBuilder sb = new StringBuilder();
            for (String s : array) {
                sb.append(s);
            }
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(sb.toString().getBytes(CHARSET));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Produces 40 lower-case hex characters. Callers compare with equals, so an
                // incoming signature must also be lower case.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new AesException(AesException.ComputeSignatureError);
        }
    }

    private static byte[] networkBytesOrder(int number) {
        // Big-endian split; e.g. 300 gives {0, 0, 1, 44}.
        return new byte[]{(byte) (number >> 24), (byte) (number >> 16), (byte) (number >> 8), (byte) number};
    }

    private static int recoverNetworkBytesOrder(byte[] orderBytes) {
        int number = 0;
        for (int i = 0; i < 4; i++) {
            number <<= 8;
            // The & 0xff mask stops sign extension, so a byte 0x80 adds 128, not -128. A top byte
            // of 0x80 or more yields a negative int, which decrypt rejects.
            number |= orderBytes[i] & 0xff;
        }
        return number;
    }

    private static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }
}
