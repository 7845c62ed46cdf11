/*
 * Wraps another IBlobStorageService and forwards every storage call to it unchanged, then writes
 * one info log line per returned result. Each line gives the operation type, the key, the status,
 * the reason and the duration in microseconds, with the cause attached when one is present. The
 * synchronous methods log after the wrapped call returns. The async methods chain the same logging
 * onto the wrapped future, and the future they return yields that same result object. shutdown is
 * passed through without logging.
 */
package com.elverel.blobstorage;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobStorageServiceDelegate implements IBlobStorageService
{
	/**
	 * The wrapped service that performs the real work. Every method reads it, and the constructor
	 * does not check it for null.
	 */
	private final IBlobStorageService m_delegateService;
	private final Logger              m_logger;

	public BlobStorageServiceDelegate(IBlobStorageService blobStorageService)
	{
		m_delegateService = blobStorageService;
		m_logger = LoggerFactory.getLogger(getClass());
	}

	@Override
	public BlobStorageResultInfo put(final String key, final InputStream inputStream)
	{
		// If the wrapped call throws instead of returning, the exception propagates and nothing is
		// logged.
		BlobStorageResultInfo result = m_delegateService.put(key, inputStream);
		logResultInfo("put", key, result);
		return result;
	}

	@Override
	public BlobStorageResultInfo put(final String key, final File inputFile)
	{
		BlobStorageResultInfo result = m_delegateService.put(key, inputFile);
		logResultInfo("put", key, result);
		return result;
	}

	@Override
	public ListenableFuture<BlobStorageResultInfo> putAsync(final String key, final InputStream inputStream)
	{
		// Logs the result, then hands it back unchanged in an already-completed future. If the
		// wrapped future fails, Guava skips this function and the returned future fails with the
		// same exception, unlogged.
		final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = (result) -> {

			logResultInfo("put", key, result);

			return Futures.immediateFuture(result);
		};

		// With directExecutor, the logging runs on the thread that completes the wrapped future,
		// or on the calling thread if that future is already done. Keeping it short avoids
		// stalling that thread.
		return Futures.transformAsync(m_delegateService.putAsync(key, inputStream), postProcessor, MoreExecutors.directExecutor());
	}

	@Override
	public ListenableFuture<BlobStorageResultInfo> putAsync(final String key, final File inputFile)
	{
		final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = (result) -> {

			logResultInfo("put", key, result);

			return Futures.immediateFuture(result);
		};

		return Futures.transformAsync(m_delegateService.putAsync(key, inputFile), postProcessor, MoreExecutors.directExecutor());
	}
	

	@Override
	public BlobStorageResultInfo get(final String key, final OutputStream outputStream)
	{
		BlobStorageResultInfo result = m_delegateService.get(key, outputStream);
		logResultInfo("get", key, result);
		return result;
	}

	@Override
	public ListenableFuture<BlobStorageResultInfo> getAsync(final String key, final OutputStream outputStream)
	{
		final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = (result) -> {

			logResultInfo("get", key, result);

			return Futures.immediateFuture(result);
		};

		return Futures.transformAsync(m_delegateService.getAsync(key, outputStream), postProcessor, MoreExecutors.directExecutor());
	}
	

	@Override
	public BlobStorageResultInfo delete(String key)
	{
		BlobStorageResultInfo result = m_delegateService.delete(key);
		logResultInfo("delete", key, result);
		return result;
	}

	@Override
	public ListenableFuture<BlobStorageResultInfo> deleteAsync(final String key)
	{
		final AsyncFunction<BlobStorageResultInfo, BlobStorageResultInfo> postProcessor = (result) -> {

			logResultInfo("delete", key, result);

			return Futures.immediateFuture(result);
		};

		return Futures.transformAsync(m_delegateService.deleteAsync(key), postProcessor, MoreExecutors.directExecutor());
	}
		
	@Override
	public BlobStorageResultInfo exists(final String key)
	{
		BlobStorageResultInfo result = m_delegateService.exists(key);
		logResultInfo("exists", key, result);
		return result;
	}

	@Override
	public void shutdown()
	{
		// Shutdown is forwarded as-is; no result exists here to log.
		m_delegateService.shutdown();
	}

	/**
	 * The result must not be null, since its getters are called directly; a null result would
	 * throw NullPointerException.
	 */
	private void logResultInfo(String type, final String key, final BlobStorageResultInfo result)
	{
		// Duration is reported in whole microseconds, so 2,500,000 ns prints as 2500 and anything
		// under 1,000 ns prints as 0.
		String message = String.format("BlobStorageService operation: type=%s key=%s status=%s reason=%s duration (micro sec)=%d", type, key, result.getStatus(), result.getReason(),
				result.getDuration(TimeUnit.MICROSECONDS));
		if (result.getCause() == null)
		{
			m_logger.info(message);
		}
		else
		{
			// Passing the cause as the extra argument lets SLF4J log its stack trace along with
			// the message.
			m_logger.info(message, result.getCause());
		}
	}
}
