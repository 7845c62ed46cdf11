/*
 * Checks that S3BlobStorageServiceConfig replaces out-of-range numeric settings with defaults and
 * lowercases the bucket name. It also checks that it throws IllegalArgumentException when a
 * required text setting is missing or empty, or when the retry count is 10.
 */
package com.elverel.blobstorage.s3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.tableau.core.config.PropertiesAppConfig;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class S3BlobStorageServiceConfigTest
{
    /**
     * The four settings the constructor needs, as refusesMissingOrInvalidSettings shows by
     * dropping or blanking each one; the numeric settings left out fall back to defaults.
     */
    private static Properties requiredSettings()
    {
        Properties settings = new Properties();
        settings.setProperty("blobstorage.s3.access_key", "access");
        settings.setProperty("blobstorage.s3.secret_key", "secret");
        settings.setProperty("blobstorage.s3.bucket_name", "Blobs");
        settings.setProperty("blobstorage.s3.data_dir", "data");
        return settings;
    }

    @Test
    public void fallsBackToDefaultsAndLowerCasesTheBucket()
    {
        Properties settings = requiredSettings();
        settings.setProperty("blobstorage.s3.max_num_http_connections", "0");
        settings.setProperty("blobstorage.s3.max_num_thread_for_multipart_ops", "-1");
        // A piece size of 4 MB is replaced as well, whereas the 5 MB of
        // S3BasedBlobStorageServiceTest is kept, as the three-part ETag of its 11 MiB file shows.
        settings.setProperty("blobstorage.s3.max_piece_size_in_mb", "4");
        settings.setProperty("blobstorage.s3.ops_timeout_ms", "0");
        settings.setProperty("blobstorage.s3.retry_count_for_failed_ops", "-1");
        settings.setProperty("blobstorage.s3.retry_delay_for_failed_ops_ms", "0");
        settings.setProperty("blobstorage.s3.shutdown_wait_timeout_ms", "-1");

        S3BlobStorageServiceConfig config = new S3BlobStorageServiceConfig(new PropertiesAppConfig(settings));

        assertEquals("blobs", config.getBucketName());
        assertEquals(64, config.getMaxNumHttpConnections());
        assertEquals(16, config.getMaxNumThreadForMultipartOperations());
        assertEquals(16, config.getMaxPieceSizeInMB());
        assertEquals(5, config.getOperationTimeout(TimeUnit.MINUTES));
        // A retry count of -1 becomes 2, yet 10 is refused outright in the next test rather than
        // replaced.
        assertEquals(2, config.getRetryCountForFailedOperations());
        assertEquals(10, config.getRetryDelayForFailedOperations(TimeUnit.SECONDS));
        assertEquals(10, config.getShutdownAwaitTimeout(TimeUnit.MINUTES));
    }

    @Test
    public void refusesMissingOrInvalidSettings()
    {
        // Each row holds a key and its new value; null removes the key, and an empty value must
        // fail just as a missing one does.
        String[][] changes = {
            {"blobstorage.s3.retry_count_for_failed_ops", "10"},
            {"blobstorage.s3.bucket_name", null},
            {"blobstorage.s3.data_dir", ""},
            {"blobstorage.s3.access_key", null},
            {"blobstorage.s3.secret_key", ""}};
        for (String[] change : changes)
        {
            // A fresh copy each round, so that only one setting is wrong at a time.
            Properties settings = requiredSettings();
            if (change[1] == null)
            {
                settings.remove(change[0]);
            }
            else
            {
                settings.setProperty(change[0], change[1]);
            }
            // The key serves as the failure message, naming the case that did not throw.
            assertThrows(IllegalArgumentException.class,
                () -> new S3BlobStorageServiceConfig(new PropertiesAppConfig(settings)), change[0]);
        }
    }
}
