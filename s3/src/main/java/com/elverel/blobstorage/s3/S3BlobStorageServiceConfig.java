/*
 * Reads S3 storage settings from the application config once, in the constructor. It validates
 * them and stores them in final fields, so the getters only return values or convert them to
 * another unit. A required value that is missing or empty raises IllegalArgumentException. Numeric
 * values outside their accepted range fall back to built-in defaults, except a retry count of 10
 * or more, which is rejected. Durations are stored in milliseconds and converted to the caller's
 * unit on each read.
 */
package com.elverel.blobstorage.s3;

import com.amazonaws.regions.Regions;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.tableau.core.config.IAppConfig;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

public class S3BlobStorageServiceConfig implements IS3StorageConfig {

  /**
   * Configured piece sizes below this limit are replaced by the 16 MB default, not raised to 5 MB.
   */
  private static final int MIN_PIECE_SIZE_LIMIT_IN_MB = 5;

  private static final int DEFAULT_MAX_NUM_HTTP_CONNECTIONS = 64;
  private static final int DEFAULT_MAX_NUM_THREAD_FOR_MULTIPART_OPS = 16;
  private static final int DEFAULT_MAX_PIECE_SIZE_IN_MB = 16;
  private static final long DEFAULT_OPS_TIMEOUT_IN_MS = 5 * 60 * 1000; //5 min operation timeout
  private static final int DEFAULT_RETRY_COUNT_ON_FAILED_OPS = 2;
  private static final long DEFAULT_RETRY_DELAY_ON_FAILED_IN_MS = 10 * 1000; // 10 second wait in between retries
  private static final long DEFAULT_SHUTDOWN_WAIT_TIMEOUT_IN_MS = 10 * 60 * 1000; // 10 min wait for shutdown

  /**
   * Held as Optional because the keys may legitimately be absent; the getters turn absence into
   * null.
   */
  private final Optional<String> m_accessKey;
  private final String m_bucketName;
  private final String m_dataDir;
  private final int m_maxNumHttpConnections;
  private final int m_maxNumThreadForMultipartOperations;
  private final int m_maxPieceSizeInMB;
  private final boolean m_multipartUploadDownloadEnabled;
  private final long m_operationTimeoutInMS;
  private final int m_retryCountForFailedOperations;
  private final long m_retryDelayForFailedOperationsInMS;
  private final Optional<String> m_secretKey;
  private final long m_shutdownWaitTimeoutInMS;
  private final boolean m_useHttpsEnabled;

  public S3BlobStorageServiceConfig(IAppConfig app) {

    m_accessKey = app.getProperty("blobstorage.s3.access_key", String.class);
    m_secretKey = app.getProperty("blobstorage.s3.secret_key", String.class);
    // both keys are required if only one of them is given or no current region is available
   if ((m_accessKey.isPresent() ^ m_secretKey.isPresent()) || Regions.getCurrentRegion() == null) {
      Preconditions.checkArgument(m_accessKey.isPresent(), "blobstorage.s3.access_key was null or empty");
      Preconditions.checkArgument(m_secretKey.isPresent(), "blobstorage.s3.secret_key was null or empty");
    }

    // bucket name is kept in lower case
    String bucketName = app.getString("blobstorage.s3.bucket_name");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(bucketName), "blobstorage.s3.bucket_name was null or empty");
    // A configured name such as "MyBucket" is stored and returned as "mybucket".
    m_bucketName = bucketName.toLowerCase();

    m_dataDir = app.getString("blobstorage.s3.data_dir");
    Preconditions.checkArgument(!Strings.isNullOrEmpty(m_dataDir), "blobstorage.s3.data_dir was null or empty");

    int maxNumHttpConnectionsConfigValue = app.getInt("blobstorage.s3.max_num_http_connections");
    // A value of zero or below, for example 0, becomes 64 connections.
    m_maxNumHttpConnections = maxNumHttpConnectionsConfigValue <=0 ? DEFAULT_MAX_NUM_HTTP_CONNECTIONS: maxNumHttpConnectionsConfigValue;

    int maxNumThreadForMultipartOperationsConfigValue = app.getInt("blobstorage.s3.max_num_thread_for_multipart_ops");
    m_maxNumThreadForMultipartOperations = maxNumThreadForMultipartOperationsConfigValue <= 0 ?
                                            DEFAULT_MAX_NUM_THREAD_FOR_MULTIPART_OPS : maxNumThreadForMultipartOperationsConfigValue;

    int maxPieceSizeInMBConfigValue = app.getInt("blobstorage.s3.max_piece_size_in_mb");
    // Example: 4 is below the 5 MB minimum and becomes 16, while 5 is kept as is.
    m_maxPieceSizeInMB = maxPieceSizeInMBConfigValue < MIN_PIECE_SIZE_LIMIT_IN_MB ?
        DEFAULT_MAX_PIECE_SIZE_IN_MB : maxPieceSizeInMBConfigValue;

    m_multipartUploadDownloadEnabled = app.getBool("blobstorage.s3.multipart_upload_download.enable");

    long operationTimeout = app.getLong("blobstorage.s3.ops_timeout_ms");
    m_operationTimeoutInMS = operationTimeout <=0 ? DEFAULT_OPS_TIMEOUT_IN_MS : operationTimeout;

    int retryCountForFailedOperations = app.getInt("blobstorage.s3.retry_count_for_failed_ops");
    // The upper limit is checked before the default is applied, so 10 throws, -1 becomes 2, and 0
    // is kept.
    if (retryCountForFailedOperations >= 10) {
      throw new IllegalArgumentException("blobstorage.s3.retry_count_for_failed_ops should be less than 10");
    }
    m_retryCountForFailedOperations = retryCountForFailedOperations < 0 ? DEFAULT_RETRY_COUNT_ON_FAILED_OPS : retryCountForFailedOperations;

    // This setting alone is read as an Optional, so a missing key falls back to the 10-second
    // default. Zero or negative values are also replaced by that default.
    long retryDelayForFailedOperations = app.getProperty("blobstorage.s3.retry_delay_for_failed_ops_ms", Long.class).orElse(DEFAULT_RETRY_DELAY_ON_FAILED_IN_MS);
    m_retryDelayForFailedOperationsInMS = retryDelayForFailedOperations <= 0 ? DEFAULT_RETRY_DELAY_ON_FAILED_IN_MS : retryDelayForFailedOperations;

    long shutdownTimeout = app.getLong("blobstorage.s3.shutdown_wait_timeout_ms");
    // Zero or below becomes the 600,000 ms default, which is 10 minutes.
    m_shutdownWaitTimeoutInMS = shutdownTimeout <= 0 ? DEFAULT_SHUTDOWN_WAIT_TIMEOUT_IN_MS : shutdownTimeout;

    m_useHttpsEnabled = app.getBool("blobstorage.s3.use_https.enable");
  }

  @Override
  public String getAccessKey() {
    // Returns null when the key was not configured, which the constructor allows only in the cases
    // its check lets through.
    return m_accessKey.orElse(null);
  }

  @Override
  public String getBucketName() {
    return m_bucketName;
  }

  @Override
  public String getDataDir() {
    return m_dataDir;
  }

  @Override
  public int getMaxNumHttpConnections() {
    return m_maxNumHttpConnections;
  }

  @Override
  public int getMaxNumThreadForMultipartOperations() {
    return m_maxNumThreadForMultipartOperations;
  }

  @Override
  public int getMaxPieceSizeInMB() {
    return m_maxPieceSizeInMB;
  }

  @Override
  public boolean isMultipartUploadDownloadEnabled() {
    return m_multipartUploadDownloadEnabled;
  }

  @Override
  public long getOperationTimeout(TimeUnit timeUnit) {
    // Conversion truncates toward zero, so the default of 300,000 ms reads as 300 in seconds and 5
    // in minutes.
    return timeUnit.convert(m_operationTimeoutInMS, TimeUnit.MILLISECONDS);
  }

  @Override
  public int getRetryCountForFailedOperations() {
    return m_retryCountForFailedOperations;
  }

  @Override
  public long getRetryDelayForFailedOperations(TimeUnit timeUnit) {
    return timeUnit.convert(m_retryDelayForFailedOperationsInMS, TimeUnit.MILLISECONDS);
  }

  @Override
  public String getSecretKey() {
    return m_secretKey.orElse(null);
  }

  @Override
  public SecretKey getSecretKeyForEncryption() {
    return null;
  }

  @Override
  public long getShutdownAwaitTimeout(TimeUnit timeUnit) {
    // Conversion also truncates here, so the default of 600,000 ms reads as 10 in minutes.
    return timeUnit.convert(m_shutdownWaitTimeoutInMS, TimeUnit.MILLISECONDS);
  }

  @Override
  public boolean isUseHttpsEnabled() {
    return m_useHttpsEnabled;
  }
}
