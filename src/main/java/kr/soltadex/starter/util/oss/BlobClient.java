/*
 * Uploads streams to Azure Blob storage. The constructor parses the connection string once into a
 * CloudBlobClient. Each passFileStrem call resolves the container and creates it with blob-level
 * public read access if it is missing. It then sets a content type guessed from the blob name,
 * uploads the stream and returns the blob URI. Any failure there is logged and becomes null, so
 * callers must check the result.
 */
package kr.soltadex.starter.util.oss;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.InputStream;
import java.net.URLConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Azure Blob 客户端：把文件流上传到指定容器（不存在时建为公开读取），返回文件的访问地址。
 */
public class BlobClient {
    private static final Logger log = LogManager.getLogger(BlobClient.class);

    private final CloudBlobClient cloudBlobClient;

    public BlobClient(String connectionString) {
        try {
            // A malformed connection string fails here, when the bean is created, as an
            // IllegalStateException.
            this.cloudBlobClient = CloudStorageAccount.parse(connectionString).createCloudBlobClient();
        } catch (Exception e) {
            throw new IllegalStateException("Azure Blob 连接串有误", e);
        }
    }

    /**
     * 上传文件流到 containerName/blobName，成功返回文件地址，失败记录日志并返回null
     */
    public String passFileStrem(String containerName, String blobName, InputStream inputStream) {
        try {
            CloudBlobContainer container = cloudBlobClient.getContainerReference(containerName);
            container.createIfNotExists(BlobContainerPublicAccessType.BLOB, null, null);
            CloudBlockBlob blob = container.getBlockBlobReference(blobName);
            // The guess is made from the file extension: "a.png" gives image/png, and an unknown
            // extension leaves the content type unset.
            String contentType = URLConnection.guessContentTypeFromName(blobName);
            if (contentType != null) {
                blob.getProperties().setContentType(contentType);
            }
            // A length of -1 tells the SDK the stream length is unknown, so it reads until the end
            // of the stream.
            blob.upload(inputStream, -1);
            return blob.getUri().toString();
        } catch (Exception e) {
            log.error("上传Blob失败 container:" + containerName + " blob:" + blobName, e);
            return null;
        }
    }
}
