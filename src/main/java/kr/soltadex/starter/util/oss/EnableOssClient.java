package kr.soltadex.starter.util.oss;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启用对象存储：注册 {@link OssClient}（阿里云OSS）与 {@link BlobClient}（Azure Blob）两个 bean。
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(OssClientConfig.class)
public @interface EnableOssClient {
}
