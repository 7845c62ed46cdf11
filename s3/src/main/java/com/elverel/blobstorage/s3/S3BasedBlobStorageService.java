/*
 * Implements the blob storage interface on top of an S3 client. Uploads, downloads and deletes run
 * as tasks on a listening executor and return a ListenableFuture. Each blocking method calls its
 * async twin and waits on that future through one shared helper. File uploads and all downloads
 * choose between a whole-object transfer and a multipart transfer: multipart is used only when it
 * is enabled and the size exceeds the configured piece size. Downloads and existence checks look
 * up the object size synchronously on the caller's thread before anything is submitted.
 */
package com.elverel.blobstorage.s3;

import com.google.common.base.Stopwatch;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.elverel.blobstorage.BlobStorageResultInfo;
import com.elverel.blobstorage.IBlobStorageService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S3 based blob storage service. This class delegates all operations directly to the S3Client.
 */
public class S3BasedBlobStorageService implements IBlobStorageService {

  /**
   * Multiplied by the configured piece size in MB to get the byte threshold for multipart. The
   * threshold is computed as a long, because this constant is a long.
   */
  private static final long BYTES_IN_MB = 1024 * 1024;

  private static final Logger LOGGER = LoggerFactory.getLogger(S3BasedBlobStorageService.class);
  private final S3Client m_client;
  private final IS3StorageConfig m_config;
  private final ListeningExecutorService m_threadPool;

  /**
   * Runs tasks on the client's own thread pool, so this service and the client share one executor.
   */
  public S3BasedBlobStorageService(S3Client client, IS3StorageConfig config) {
    this(client, config, client.getThreadPool());
  }

  public S3BasedBlobStorageService(S3Client client, IS3StorageConfig config, ExecutorService threadPool) {
    m_client = client;
    m_config = config;
    // The decorator makes submit return a ListenableFuture. The pool itself is not shut down here;
    // shutdown is delegated only to the client.
    m_threadPool = MoreExecutors.listeningDecorator(threadPool);
  }

  /**
   * Blocks for at most the configured operation timeout. A timeout or a task failure comes back as
   * a FAILED result instead of an exception.
   */
  @Override
  public BlobStorageResultInfo put(String key, InputStream inputStream) {
    ListenableFuture<BlobStorageResultInfo> resultFuture = putAsync(key, inputStream);
    return getBlobStorageResultInfoFromFuture(resultFuture);
  }

  @Override
  public BlobStorageResultInfo put(String key, File file) {
    ListenableFuture<BlobStorageResultInfo> resultFuture = putAsync(key, file);
    return getBlobStorageResultInfoFromFuture(resultFuture);
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> putAsync(String key, InputStream inputStream) {
    // A stream has no known length here, so stream uploads never take the multipart path.
    return putAsyncInternal(key, null, inputStream);
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> putAsync(String key, File file) {
    long partSize = m_config.getMaxPieceSizeInMB() * BYTES_IN_MB;
    // With a piece size of 16 MB the threshold is 16,777,216 bytes. A 20,000,000-byte file goes to
    // uploadInParts, while a file of exactly 16,777,216 bytes is uploaded whole.
    if (m_config.isMultipartUploadDownloadEnabled() && file.length() > partSize) {
      return m_client.uploadInParts(key, file);
    }
    else {
      return putAsyncInternal(key, file, null);
    }
  }

  /**
   * Callers pass exactly one of file or inputStream; a null stream selects the file upload.
   */
  private ListenableFuture<BlobStorageResultInfo> putAsyncInternal(String key, File file, InputStream inputStream) {
    return m_threadPool.submit(() -> {
      if (inputStream == null) {
        return m_client.uploadAsWhole(key, file);
      } else {
        return m_client.uploadAsWhole(key, inputStream);
      }
    });
  }

  @Override
  public BlobStorageResultInfo get(String key, OutputStream outputStream) {
    ListenableFuture<BlobStorageResultInfo> resultFuture = getAsync(key, outputStream);
    return getBlobStorageResultInfoFromFuture(resultFuture);
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> getAsync(String key, OutputStream outputStream) {
    // This timer covers only the synchronous size check, because the returned future carries its
    // own result on the other paths.
    Stopwatch timer = Stopwatch.createStarted();
    BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();

    // first get the size of the blob to download and check if it exists
    long objectSize = m_client.getObjectSizeInBytes(key, resultInfo);

    // object doesn't exist or there is some error. populate the information and return
    if (resultInfo.getStatus() != BlobStorageResultInfo.Status.SUCCEEDED) {
      timer.stop();
      resultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
      // A future that is already complete, so a caller blocking on it gets the missing-object or
      // error status at once.
      return Futures.immediateFuture(resultInfo);
    }

    long partSize = m_config.getMaxPieceSizeInMB() * BYTES_IN_MB;
    if (m_config.isMultipartUploadDownloadEnabled() && objectSize > partSize) {
      // The size already fetched is passed on, so the part download does not need another metadata
      // lookup.
      return m_client.downloadInParts(key, outputStream, objectSize);
    }
    else {
      return m_threadPool.submit(() -> m_client.downloadAsWhole(key, outputStream));
    }
  }

  @Override
  public BlobStorageResultInfo delete(String key) {
    ListenableFuture<BlobStorageResultInfo> resultFuture = deleteAsync(key);
    return getBlobStorageResultInfoFromFuture(resultFuture);
  }

  @Override
  public ListenableFuture<BlobStorageResultInfo> deleteAsync(String key) {
    return m_threadPool.submit(() -> m_client.delete(key));
  }

  @Override
  public BlobStorageResultInfo exists(String key) {
    // Runs synchronously on the caller's thread and returns the status set by the size lookup. The
    // size value itself is discarded.
    Stopwatch timer = Stopwatch.createStarted();
    BlobStorageResultInfo blobStorageResultInfo = new BlobStorageResultInfo();
    m_client.getObjectSizeInBytes(key, blobStorageResultInfo);
    timer.stop();
    blobStorageResultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
    return blobStorageResultInfo;
  }

  @Override
  public void shutdown() {
    m_client.shutdown();
  }

  private BlobStorageResultInfo getBlobStorageResultInfoFromFuture(ListenableFuture<BlobStorageResultInfo> blobStorageResultListenableFuture) {
    BlobStorageResultInfo result;
    Stopwatch timer = Stopwatch.createStarted();
    boolean caughtException = false;
    try {
      // The timeout is read in seconds on every call, and TimeUnit.convert truncates, so 1,500 ms
      // becomes 1 second.
      result = blobStorageResultListenableFuture.get(m_config.getOperationTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS);
    }
    catch (InterruptedException | ExecutionException exp) {
      LOGGER.error("Exception while trying to get result from asynchronous call.", exp);
      result = new BlobStorageResultInfo();
      result.setStatus(BlobStorageResultInfo.Status.FAILED);
      result.setReason(BlobStorageResultInfo.Reason.EXCEPTION);
      result.setCause(exp);
      caughtException = true;
    }
    catch (TimeoutException te) {
      LOGGER.error("Operation timed out.", te);
      result = new BlobStorageResultInfo();
      result.setStatus(BlobStorageResultInfo.Status.FAILED);
      result.setReason(BlobStorageResultInfo.Reason.TIMED_OUT);
      caughtException = true;
    }
    timer.stop();
    // Measures only the time spent waiting in this method, from the start of get until now, not
    // from when the task was submitted.
    long durationNS = timer.elapsed(TimeUnit.NANOSECONDS);

    // only a result returned by the async operation carries a reported duration worth comparing
    if (!caughtException) {
      LOGGER.debug(String.format("Reported duration of async operation = %d ms while computed = %d ms",
          result.getDuration(TimeUnit.MILLISECONDS),
          TimeUnit.MILLISECONDS.convert(durationNS, TimeUnit.NANOSECONDS)));
    }

    // the duration measured here always overrides the reported one
    result.setDuration(durationNS, TimeUnit.NANOSECONDS);

    return result;
  }

}
