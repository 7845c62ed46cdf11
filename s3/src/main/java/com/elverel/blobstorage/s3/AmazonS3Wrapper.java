package com.elverel.blobstorage.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadResult;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class wraps AmazonS3 client, provide the interfaces needed by the blob storage service
 * and also put re-try logic in place.
 * Here we simply want to retry on all failures.
 */
public class AmazonS3Wrapper {
  private static final Logger LOGGER = LoggerFactory.getLogger(AmazonS3Wrapper.class);
  private AmazonS3 m_amazonS3;
  private int m_retryCount;
  private long m_retryDelay;
  private TimeUnit m_retryUnit;

  /**
   * Constructor for this class.
   * @param amazonS3 Amazon S3 client to use for all the operations
   * @param retryCount Number of times to retry for all S3 operations before failing the operation
   * @param retryDelay Delay in between retries for all S3 operations
   * @param retryUnit Unit for the retry delay interval
   */
  public AmazonS3Wrapper(
      AmazonS3 amazonS3,
      int retryCount,
      long retryDelay,
      TimeUnit retryUnit) {
    m_amazonS3 = amazonS3;
    m_retryCount = retryCount;
    m_retryDelay = retryDelay;
    m_retryUnit = retryUnit;
  }


  /**
   * Aborts the Amazon S3 multi-part upload job, so that its uploaded parts are removed.
   *
   * @param abortMultipartUploadRequest Abort multipart upload request
   * @throws AmazonClientException
   */
  void abortMultipartUpload(final AbortMultipartUploadRequest abortMultipartUploadRequest)
              throws AmazonClientException {
    new FunctionRunner<Void>() {
      @Override
      protected Void runInternal() {
        m_amazonS3.abortMultipartUpload(abortMultipartUploadRequest);
        return null;
      }
    }.run();
  }


  /**
   * Completes the Amazon S3 multi-part upload job.
   *
   * @param completeMultipartUploadRequest Complete multipart upload request
   * @return the complete multi-part upload result
   * @throws AmazonClientException
   */
  CompleteMultipartUploadResult completeMultipartUpload(final CompleteMultipartUploadRequest completeMultipartUploadRequest)
              throws AmazonClientException {
    // Each S3 operation is wrapped in a FunctionRunner, so it gets the same retry policy as every
    // other call.
    return new FunctionRunner<CompleteMultipartUploadResult>() {
      @Override
      protected CompleteMultipartUploadResult runInternal() {
        return m_amazonS3.completeMultipartUpload(completeMultipartUploadRequest);
      }
    }.run();
  }


  /**
   * Deletes the given object from the S3 bucket
   * @param bucketName bucket to delete from
   * @param key key of the object to delete
   * @throws AmazonClientException
   */
  public void deleteObject(final String bucketName, final String key) throws AmazonClientException {
    new FunctionRunner<Void>() {
      @Override
      protected Void runInternal() {
        // The anonymous runner needs a value to return, so deleteObject returns null for the Void
        // type.
        m_amazonS3.deleteObject(bucketName, key);
        return null;
      }
    }.run();
  }


  public S3Object getObject(final GetObjectRequest getObjectRequest) throws AmazonClientException {
    return new FunctionRunner<S3Object>() {
      @Override
      protected S3Object runInternal() {
        return m_amazonS3.getObject(getObjectRequest);
      }
    }.run();
  }


  /**
   * Gets meta data from the object in the given bucket
   * @param bucketName - the name of the bucket to get object meta data from
   * @param key - key of the object in the bucket needed
   * @return ObjectMetadata of the object
   */
  public ObjectMetadata getObjectMetadata(final String bucketName, final String key) throws AmazonClientException {
    return new FunctionRunner<ObjectMetadata>() {
      @Override
      protected ObjectMetadata runInternal() {
        return m_amazonS3.getObjectMetadata(bucketName, key);
      }
    }.run();
  }


  /**
   * Initiates the Amazon S3 multi-part upload job.
   *
   * @param initiateMultipartUploadRequest Initiate multipart upload request
   * @return the initiate multi-part upload result
   * @throws AmazonClientException
   */
  public InitiateMultipartUploadResult initiateMultipartUpload(final InitiateMultipartUploadRequest initiateMultipartUploadRequest) throws AmazonClientException {
    return new FunctionRunner<InitiateMultipartUploadResult>() {
      @Override
      protected InitiateMultipartUploadResult runInternal() {
        return m_amazonS3.initiateMultipartUpload(initiateMultipartUploadRequest);
      }
    }.run();
  }

  PutObjectResult putObject(final PutObjectRequest putObjectRequest) throws AmazonClientException {
    return new FunctionRunner<PutObjectResult>() {
      @Override
      protected PutObjectResult runInternal() {
        return m_amazonS3.putObject(putObjectRequest);
      }
    }.run();
  }


  /**
   * Uploads the piece to Amazon S3.
   *
   * @param uploadPartRequest upload part request
   * @return the upload part result
   * @throws AmazonClientException
   */
  UploadPartResult uploadPart(final UploadPartRequest uploadPartRequest) throws AmazonClientException {
    return new FunctionRunner<UploadPartResult>() {
      @Override
      protected UploadPartResult runInternal() {
        return m_amazonS3.uploadPart(uploadPartRequest);
      }
    }.run();
  }


  /**
   * Runs one S3 call, retrying on AmazonClientException until m_retryCount retries have been used.
   * With m_retryCount = 2, the call is made up to 3 times with a delay between attempts. Other
   * exceptions are not caught and propagate at once.
   */
  private abstract class FunctionRunner<T> {

    public T run() throws AmazonClientException {
      // Counts the retries already made. The first attempt is try 0, so the total number of
      // attempts is m_retryCount + 1.
      int tryCount = 0;
      while (true) {
        try {
          return runInternal();
        } catch (AmazonClientException exp) {
          LOGGER.warn("S3 operation failed on try: {}", tryCount);
          // The last exception is rethrown unchanged, so callers see the original client error. A
          // retry count of 0 means the first failure is thrown.
          if (tryCount >= m_retryCount) {
            LOGGER.error("S3 operation failed on all attempts. Number of tries: {}", m_retryCount);
            throw exp;
          }
          try {
            // A delay of 0 or a negative delay makes sleep return immediately, so retries then
            // follow each other without pause.
            m_retryUnit.sleep(m_retryDelay);
          }
          catch (InterruptedException iex) {
            // The interrupt flag is restored, not swallowed, and the loop goes on to the next
            // attempt. Later sleeps may then return at once because the thread is still marked as
            // interrupted.
            Thread.currentThread().interrupt();
          }
        }
        ++tryCount;
      }
    }

    protected abstract T runInternal() throws AmazonClientException;
  }
}
