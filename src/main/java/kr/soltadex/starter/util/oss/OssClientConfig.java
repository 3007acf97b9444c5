/*
 * Binds the oss.* properties and azure.blob.connection-string, then builds one OssClient and one
 * BlobClient from them. None of the placeholders has a default, so a missing property stops the
 * context from starting.
 */
package kr.soltadex.starter.util.oss;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 由 {@link EnableOssClient} 引入，按配置创建 {@link OssClient} 与 {@link BlobClient}。
 */
@Configuration
public class OssClientConfig {

    @Value("${oss.endpoint}")
    private String endpoint;

    @Value("${oss.access_key_id}")
    private String accessKeyId;

    @Value("${oss.access_key_secret}")
    private String accessKeySecret;

    @Value("${oss.bucket_name}")
    private String bucketName;

    /**
     * 对外访问域名（含桶），文件地址为 域名/目录/文件名
     */
    @Value("${oss.oss_domain}")
    private String ossDomain;

    @Value("${azure.blob.connection-string}")
    private String blobConnectionString;

    /**
     * destroyMethod makes the context call OssClient.shutdown on close, which releases the OSS
     * client's resources.
     */
    @Bean(destroyMethod = "shutdown")
    public OssClient ossClient() {
        return new OssClient(endpoint, accessKeyId, accessKeySecret, bucketName, ossDomain);
    }

    @Bean
    public BlobClient blobClient() {
        return new BlobClient(blobConnectionString);
    }
}
