package com.elverel.blobstorage.s3;

import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

/**
 * Settings for the S3 blob storage service. Several getters take a TimeUnit and convert an
 * internally stored value into that unit on each call.
 */
public interface IS3StorageConfig {
  /**
   * This function returns the Access Key for S3
   * @return access key
   */
  public String getAccessKey();

  /**
   * This function returns the S3 Bucket name
   * @return bucket name
   */
  public String getBucketName();

  /**
   * This function returns the Data directory to be used in S3
   * @return data directory in s3
   */
  public String getDataDir();

  /**
   * This function returns the max number of http connections at any given time
   * @return max http connections for s3
   */
  public int getMaxNumHttpConnections();

  /**
   * This function returns the max number of threads that can be used for large file multi-part uploads/downloads
   * @return max number of threads
   */
  public int getMaxNumThreadForMultipartOperations();

  /**
   * This function returns the Max piece size to use in MB when doing multi-part download/upload
   * @return max piece size in MB
   */
  public int getMaxPieceSizeInMB();

  /**
   * This function returns the multi-part upload and download flag
   * @return boolean if multipart upload is enabled or not
   */
  public boolean isMultipartUploadDownloadEnabled();

  /**
   * This function returns the timeout value for s3 operations
   * @param timeUnit - The unit for the timeout value
   * @return timeout in the given unit for operations
   */
  public long getOperationTimeout(TimeUnit timeUnit);


  /**
   *
   * @return Number of retries for all S3 operations
   */
  public int getRetryCountForFailedOperations();

  /**
   * Retry delay for all S3 operations in the given unit
   * @param timeUnit Time unit for the retry delay interval
   * @return retry delay for failed operation in the given timeUnit
   */
  public long getRetryDelayForFailedOperations(TimeUnit timeUnit);

  /**
   * This function returns the Secret Key for S3
   * @return secret key
   */
  public String getSecretKey();


  /**
   * This function returns the Secret Key for encrypting objects on S3
   * @return secret key
   */
  public SecretKey getSecretKeyForEncryption();

  /**
   * This function returns shutdown timeout for thread pools
   * @param timeUnit Time unit
   * @return Timeout for awaiting shutdown for executor threads in the given unit
   */
  public long getShutdownAwaitTimeout(TimeUnit timeUnit);
  
  /**
   * This function returns whether to use HTTPS for communication
   * with Amazon S3.
   * @return Boolean
   */
  public boolean isUseHttpsEnabled();
}
