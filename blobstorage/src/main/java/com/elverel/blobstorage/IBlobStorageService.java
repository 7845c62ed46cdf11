package com.elverel.blobstorage;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Each operation returns a BlobStorageResultInfo rather than throwing, so callers check the status
 * and reason fields.
 */
public interface IBlobStorageService
{
	/***
	 * Write contents of the input stream to the specified key. If the key already exists its
	 * contents will be overwritten.
	 * 
	 */
	BlobStorageResultInfo put(final String key, final InputStream inputStream);

	/***
	 * Write contents of a file to the specified key. If the key already exists its
	 * contents will be overwritten.
	 * 
	 */
	BlobStorageResultInfo put(final String key, final File inputFile);

	/**
	 * Asynchronous form of put for streams; the result arrives through the returned future.
	 */
	ListenableFuture<BlobStorageResultInfo> putAsync(final String key, final InputStream inputStream);

	/**
	 * Asynchronous form of put for files; the result arrives through the returned future.
	 */
	ListenableFuture<BlobStorageResultInfo> putAsync(final String key, final File inputFile);

	/***
	 * Read the contents of the specified key (if available) and save it to the given stream.
	 * This operation will block until the result is available.
	 * 
	 * If the requested key does not exist the result status will be BlobStorageResultInfo.Status.FAILED
	 * and the reason BlobStorageResultInfo.Reason.NOT_FOUND.
	 * 
	 * The caller is responsible for closing the stream
	 */
	BlobStorageResultInfo get(final String key, final OutputStream outputStream);

	/***
	 * Read the contents of the specified key (if available) and save it to the given stream.
	 * This operation will be asynchronous, i.e it will return without blocking and
	 * the result can be retrieved by the returned ListenableFuture once the operation
	 * completes.
	 * 
	 * If the requested key does not exist the result status will be BlobStorageResultInfo.Status.FAILED
	 * and the reason BlobStorageResultInfo.Reason.NOT_FOUND.
	 * 
	 * The caller is responsible for closing the stream
	 */
	ListenableFuture<BlobStorageResultInfo> getAsync(final String key, final OutputStream outputStream);

	/***
	 * Delete the contents of the specified key.
	 * 
	 */
	BlobStorageResultInfo delete(String key);

	/**
	 * Asynchronous form of delete; the result arrives through the returned future.
	 */
	ListenableFuture<BlobStorageResultInfo> deleteAsync(final String key);
	
	/***
	 * Check if the specified key is available.
	 * 
	 * If the key does not exist the result status will be BlobStorageResultInfo.Status.FAILED
	 * and the reason would be BlobStorageResultInfo.Reason.NOT_FOUND.
	 * 
	 */
	BlobStorageResultInfo exists(final String key);

	/**
	 * Called to stop the service; the delegate forwards it and the null service ignores it.
	 */
	void shutdown();
}
