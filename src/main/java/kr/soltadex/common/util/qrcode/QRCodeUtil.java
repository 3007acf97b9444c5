/*
 * Encodes a BufferedImage as PNG in memory and returns the bytes as a ByteArrayInputStream
 * positioned at the start.
 */
package kr.soltadex.common.util.qrcode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * 二维码/小程序码图片工具
 */
public class QRCodeUtil {

    /**
     * 把图片编码为 PNG，返回可上传的输入流
     */
    public static InputStream getImageStream(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // ImageIO.write returns false when no PNG writer accepts the image type. That case is
            // raised as an error instead of returning an empty stream.
            if (!ImageIO.write(image, "png", out)) {
                throw new IOException("no png writer for image type " + image.getType());
            }
        } catch (IOException e) {
            throw new UncheckedIOException("图片编码失败", e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
