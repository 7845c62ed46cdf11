/*
 * Implements every storage operation by immediately throwing commons-lang NotImplementedException,
 * so any attempt to store, read, delete or check a key fails at the call site. The async variants
 * also throw synchronously instead of returning a failed future, so callers never receive a future
 * to wait on. Only shutdown completes normally, which lets owners shut this instance down like any
 * other service without error.
 */
package com.elverel.blobstorage;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.lang.NotImplementedException;

public class NullBlobStorageService implements IBlobStorageService
{
    @Override
    public BlobStorageResultInfo put(String key, InputStream inputStream)
    {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public BlobStorageResultInfo put(final String key, final File inputFile)
    {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> putAsync(String key, InputStream inputStream)
    {
        // The exception is thrown before any future exists, so a caller's future callbacks or
        // error handlers never see it.
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> putAsync(String key, File inputFile)
    {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public BlobStorageResultInfo get(String key, OutputStream outputStream)
    {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> getAsync(String key, OutputStream outputStream)
    {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public BlobStorageResultInfo delete(String key)
    {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    @Override
    public ListenableFuture<BlobStorageResultInfo> deleteAsync(String key)
    {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    /**
     * An existence check does not report NOT_FOUND here; it fails with the exception like every
     * other operation.
     */
    @Override
    public BlobStorageResultInfo exists(String key)
    {
        throw new NotImplementedException("NullBlobStorageService should not be used");
    }

    /**
     * Intentionally empty: there is nothing to release, and shutting down must not throw like the
     * other methods do.
     */
    @Override
    public void shutdown()
    {
    }
}
