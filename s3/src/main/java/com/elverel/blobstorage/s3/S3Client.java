package com.elverel.blobstorage.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.AmazonS3EncryptionClientBuilder;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.EncryptionMaterials;
import com.amazonaws.services.s3.model.EncryptionMaterialsProvider;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.StaticEncryptionMaterialsProvider;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.model.UploadPartResult;
import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.elverel.blobstorage.BlobStorageResultInfo;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The S3 client that exposes operations available in the Amazon S3 Client, namely support for
 * handling errors and multipart upload and download via the ListenableFutures.
 */
public class S3Client
{
    /**
     * Stores the number of bytes in a MB, which is the unit used in our configurations.
     */
    private final static long BYTES_IN_MB = 1024 * 1024;

    /**
     * If an Amazon Service Exception is thrown and if the errorCode for that Exception
     * represents an error code with name {@value KEY_MISSING_IN_AMAZON_S3_ERROR_CODE},
     * we interpret that to mean that we were not able to find the requested key in S3.
     */
    private static final String KEY_MISSING_IN_AMAZON_S3_ERROR_CODE = "NoSuchKey";

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(S3Client.class);

    /**
     * The name of the subdirectory in the data directory where the parts are stored when downloading
     * an object.
     */
    private static final String STREAMS_COMBINER_SUBDIR = "Downloads";

    /**
     * A thread pool which can be used to perform multi-part requests.
     */
    private final ListeningExecutorService m_threadPool;

    /**
     * Wrapper exposing the calls to the Amazon S3 client used in this class.
     */
    private final AmazonS3Wrapper m_amazonS3Client;

    /**
     * Configuration parameters that controls this object's behavior.
     * For more information see {@link IS3StorageConfig}.
     */
    private final IS3StorageConfig m_config;

    /**
     * Constructor that creates a client and its thread pool from a config object.
     * @param config the configuration parameters for this S3Client
     */
    public S3Client(final IS3StorageConfig config)
    {
        // The pool size comes from config and bounds how many parts are transferred at once.
        this(config, createAmazonS3Client(config), Executors.newFixedThreadPool(
                config.getMaxNumThreadForMultipartOperations()));
    }

    /**
     * Constructor that creating a client from an AmazonS3 client and a config object.
     * @param config the configuration to be used by this client
     * @param amazonS3Client the client that manages requests to AWS
     * @param threadPool a thread pool that will be shared by this client for performing multi-part
     *                   operations
     */
    public S3Client(final IS3StorageConfig config, final AmazonS3 amazonS3Client,
                    final ExecutorService threadPool)
    {
        // Every S3 call made through this wrapper gets the configured retry count and retry delay
        // in milliseconds.
        m_amazonS3Client = new AmazonS3Wrapper(
            amazonS3Client, config.getRetryCountForFailedOperations(),
            config.getRetryDelayForFailedOperations(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        m_config = config;
        // Wrapping the pool makes submit return ListenableFutures, which the part-combining code
        // relies on. The wrapper shares the underlying pool, so shutting down one shuts down both.
        m_threadPool = MoreExecutors.listeningDecorator(threadPool);
    }

    /**
     * Get the thread pool that is used for downloads and uploads
     * @return The thread pool used for uploads and downloads
     */
    public ExecutorService getThreadPool()
    {
        return m_threadPool;
    }

    /**
     * Deletes an object from S3.
     * @param key the key for the object.
     * @return a result indicating success or failure.
     */
    public BlobStorageResultInfo delete(final String key)
    {
        final Stopwatch timer = Stopwatch.createStarted();
        final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();
        try
        {
            // Service errors such as NoSuchKey are mapped by the handler, so this method never
            // throws them.
            m_amazonS3Client.deleteObject(m_config.getBucketName(), key);
            resultInfo.setStatus(BlobStorageResultInfo.Status.SUCCEEDED);
        }
        catch (AmazonServiceException ase)
        {
            handleAmazonServiceException(ase, resultInfo, "delete", key);
        }
        catch (AmazonClientException ace)
        {
            handleAmazonClientException(ace, resultInfo, "delete", key);
        }
        // The duration is recorded on both the success path and the failure path.
        timer.stop();
        resultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        return resultInfo;
    }

    /**
     * Uploads a file to S3.
     * This is a blocking call and the returned result will tell us if the upload was successful.
     * @param key the key for the object.
     * @param file the File whose contents should be uploaded.
     * @return a result indicating success or failure.
     */
    public BlobStorageResultInfo uploadAsWhole(final String key, final File file)
    {
        final PutObjectRequest putObjectRequest =
                new PutObjectRequest(m_config.getBucketName(), key, file);

        return uploadAsWholeInternal(putObjectRequest);
    }

    /**
     * Uploads data in an InputStream to S3.
     * This is a blocking call and the returned result will tell us if the upload was successful.
     * @param key the key for the object.
     * @param inputStream the InputStream whose contents should be uploaded
     * @return a result indicating success or failure.
     */
    public BlobStorageResultInfo uploadAsWhole(final String key, final InputStream inputStream)
    {
        final PutObjectRequest putObjectRequest =
            new PutObjectRequest(m_config.getBucketName(), key, inputStream, null);

        return uploadAsWholeInternal(putObjectRequest);
    }

    /**
     * Uploads a file to S3 in parts.
     * This is a non-blocking call and the returned result will tell us if the upload was successful.
     * @param key the key for the object.
     * @param file the File whose contents should be uploaded
     * @return a result indicating success or failure.
     */
    public ListenableFuture<BlobStorageResultInfo> uploadInParts(
            final String key, final File file)
    {
        final Stopwatch timer = Stopwatch.createStarted();
        final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();

        final InitiateMultipartUploadRequest initRequest =
                new InitiateMultipartUploadRequest(m_config.getBucketName(), key);

        String s3MultipartUploadID = null;
        try
        {
            final InitiateMultipartUploadResult initResponse =
                    m_amazonS3Client.initiateMultipartUpload(initRequest);
            s3MultipartUploadID = initResponse.getUploadId();
        }
        catch (AmazonServiceException ase)
        {
            handleAmazonServiceException(ase, resultInfo, "initiateMultipartUpload", key);
        }
        catch (AmazonClientException ace)
        {
            handleAmazonClientException(ace, resultInfo, "initiateMultipartUpload", key);
        }

        // The upload ID stays null only when initiation threw. resultInfo already carries FAILED
        // and the reason from the handlers above.
        if (s3MultipartUploadID == null)
        {
            // failed to initiate the upload
            timer.stop();
            resultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
            // Same as above: callers always receive a future, already completed on failure.
            return Futures.immediateFuture(resultInfo);
        }

        // BYTES_IN_MB is a long, so the product is computed in long arithmetic. A piece size of 5
        // MB gives 5 * 1048576 = 5242880 bytes per part.
        final long partSize = m_config.getMaxPieceSizeInMB() * BYTES_IN_MB;
        final List<ListenableFuture<PartETag>> partETagFutures = new ArrayList<>();

        FileSplitter fileSplitter = new FileSplitter(file, partSize);

        // One upload task is submitted per part. The part count is decided by FileSplitter from
        // the file length and partSize.
        for (int partNumber = 0; partNumber < fileSplitter.getPartsCount(); partNumber++)
        {
            ListenableFuture<PartETag> partETagFuture =
                m_threadPool.submit(
                    new PartUploader(key, s3MultipartUploadID, partNumber, fileSplitter));
            partETagFutures.add(partETagFuture);
        }

        ListenableFuture<List<PartETag>> combinedFuture = Futures.allAsList(partETagFutures);
        // The completer runs on whichever thread finishes the last part, because of
        // directExecutor. It is not queued behind other work in the pool.
        return Futures.transform(
            combinedFuture,
            new MultipartUploadRequestCompleter(key, s3MultipartUploadID, fileSplitter, timer),
            MoreExecutors.directExecutor());
    }

    /**
     * Get the size of an object in bytes
     * @param key the key for the object
     * @param resultInfo the result object for storing status, any caught exception, and duration
     * @return the size of the provided object in bytes
     */
    public long getObjectSizeInBytes(final String key, final BlobStorageResultInfo resultInfo)
    {
        // Stays 0 when the metadata call fails, which looks the same as an empty object. Callers
        // must check resultInfo's status to tell them apart.
        long size = 0;
        try
        {
            final ObjectMetadata objectMetadata =
                m_amazonS3Client.getObjectMetadata(m_config.getBucketName(), key);
            size = objectMetadata.getContentLength();

            resultInfo.setStatus(BlobStorageResultInfo.Status.SUCCEEDED);
        }
        catch (AmazonServiceException ase)
        {
            handleAmazonServiceException(ase, resultInfo, "getObjectMetadata", key);
        }
        catch (AmazonClientException ace)
        {
            handleAmazonClientException(ace, resultInfo, "getObjectMetadata", key);
        }
        return size;
    }

    /**
     * Downloads an object from S3 and writes its contents to the provided OutputStream.
     * @param key the key for the object.
     * @param outputStream the OutputStream to which the object is to be downloaded.
     * @return a result indicating success or failure.
     */
    public BlobStorageResultInfo downloadAsWhole(final String key, final OutputStream outputStream)
    {
        final Stopwatch timer = Stopwatch.createStarted();
        final GetObjectRequest getObjectRequest = new GetObjectRequest(m_config.getBucketName(), key);
        final BlobStorageResultInfo resultInfo = executeGetObjectRequest(getObjectRequest, outputStream);

        // The timer covers the request, the copy and the stream close.
        timer.stop();
        resultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        return resultInfo;
    }

    /**
     * Downloads an object from S3 in parts and writes its contents to the provided OutputStream.
     * This is a non-blocking call and the returned result will tell us if the download was successful.
     * @param key the key for the object.
     * @param outputStream the OutputStream to which the object is to be downloaded.
     * @param objectSize size of the object to be downloaded.
     * @return a result indicating success or failure.
     */
    public ListenableFuture<BlobStorageResultInfo> downloadInParts(
            final String key, final OutputStream outputStream, final Long objectSize)
    {
        final Stopwatch timer = Stopwatch.createStarted();
        // The same MB-to-bytes conversion as uploadInParts. The combiner's part boundaries and the
        // Range requests both derive from this value.
        final long partSize = m_config.getMaxPieceSizeInMB() * BYTES_IN_MB;
        final StreamsCombiner streamsCombiner;
        try
        {
            // The parts directory is dataDir/Downloads/<key>_<random>. Failing to create the
            // combiner ends the download at once with an already-completed future.
            streamsCombiner =
                new StreamsCombiner(
                    Paths.get(
                        m_config.getDataDir(),
                        STREAMS_COMBINER_SUBDIR,
                        getRandomSuffixForCombinerDataDirectory(key)),
                    outputStream,
                    objectSize,
                    partSize);
        }
        catch (IOException ioe)
        {
            final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();
            handleIOException(ioe, resultInfo, "createStreamsCombiner", key);
            timer.stop();
            resultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
            // Returning an immediate future keeps the asynchronous contract even when nothing was
            // submitted.
            return Futures.immediateFuture(resultInfo);
        }

        final List<ListenableFuture<BlobStorageResultInfo>> partResultInfos = new ArrayList<>();
        // One download task is submitted per part. The part count is decided by the combiner from
        // objectSize and partSize.
        for (int partNumber = 0; partNumber < streamsCombiner.getPartsCount(); partNumber++)
        {
            final ListenableFuture<BlobStorageResultInfo> partResultInfo =
                m_threadPool.submit(new PartDownloader(key, partNumber, streamsCombiner));
            partResultInfos.add(partResultInfo);
        }

        final ListenableFuture<List<BlobStorageResultInfo>> combinedFuture =
            Futures.allAsList(partResultInfos);
        // As with uploads, the completer runs on the thread that completes the last part download.
        return Futures.transform(
            combinedFuture,
            new MultipartDownloadRequestCompleter(key, streamsCombiner, timer),
            MoreExecutors.directExecutor());
    }

    /**
     * Shuts down the thread pool used by this S3Client.
     * Clients are required to call this method before exiting or destroying the object.
     */
    public void shutdown()
    {
        m_threadPool.shutdown();
        try
        {
            // This is a two-stage shutdown: first let queued and running tasks finish within the
            // timeout, then interrupt them and wait once more. The total wait can reach twice the
            // configured timeout.
            if (!m_threadPool.awaitTermination(
                m_config.getShutdownAwaitTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS))
            {
                m_threadPool.shutdownNow();
                if (!m_threadPool.awaitTermination(
                    m_config.getShutdownAwaitTimeout(TimeUnit.SECONDS), TimeUnit.SECONDS))
                {
                    LOGGER.error("Thread Pool did not terminate");
                }
            }
        }
        catch (InterruptedException ie)
        {
            LOGGER.error("Caught exception which terminating thread pool.", ie);
            m_threadPool.shutdownNow();
            // The interrupt flag is restored so that callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Creates an AmazonS3 client using the provided arguments.
     * This method will create a connection using the accessKey and secretKey if they have been
     * supplied in the config.
     * If they have not been supplied, we try to determine whether we are running inside EC2.
     * If so, we create a connection using the DefaultAWSCredentialsProviderChain, else
     * we throw an exception.
     * @param config the configuration for S3
     * @return the AmazonS3 client used to manage the requests
     */
    private static AmazonS3 createAmazonS3Client(final IS3StorageConfig config)
    {
        final String accessKey = config.getAccessKey();
        final String secretKey = config.getSecretKey();
        AWSCredentials credentials = null;
        AWSCredentialsProvider credentialsProvider = null;
        // Static credentials are used only when both keys are non-empty. One key without the other
        // falls through to the EC2 path.
        if (!(Strings.isNullOrEmpty(accessKey) || Strings.isNullOrEmpty(secretKey)))
        {
            credentials = new BasicAWSCredentials(accessKey, secretKey);
            credentialsProvider = new AWSStaticCredentialsProvider(credentials);
        }
        else
        {
            LOGGER.info("Access key and secret key were not provided.  Checking if we are in EC2.");
            // getCurrentRegion returns null when instance metadata is unavailable. That is taken
            // to mean the client is not running on EC2, so there is no credential source.
            if (Regions.getCurrentRegion() == null)
            {
                LOGGER.info("Running outside of EC2.");
                LOGGER.error(
                        "Unable to create S3 connection without accessKey and secretKey configurations.");
                throw new IllegalStateException("Unable to establish credentials provider.");
            }
            credentialsProvider = DefaultAWSCredentialsProviderChain.getInstance();
            // Credentials are resolved eagerly here. The builders below receive the provider, not
            // this value.
            credentials = credentialsProvider.getCredentials();
        }

        final ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setProtocol(config.isUseHttpsEnabled() ? Protocol.HTTPS : Protocol.HTTP);
        clientConfig.setMaxConnections(config.getMaxNumHttpConnections());

        final SecretKey encryptionKey = config.getSecretKeyForEncryption();
        // Create S3 client with or without encryption based on the config.
        AmazonS3 client;
        String region;
        if (encryptionKey != null)
        {
            LOGGER.info("Creating AmazonS3 client with encryption.");
            // The bucket's region is looked up first through a separate client. The real client is
            // then built for that region.
            region = getBucketLocation(config, clientConfig, credentialsProvider);

            // The key is read from the config again rather than reusing encryptionKey. The null
            // check above applies to the first read.
            final EncryptionMaterials encryptionMaterials =
                    new EncryptionMaterials(config.getSecretKeyForEncryption());
            final EncryptionMaterialsProvider materialsProvider =
                new StaticEncryptionMaterialsProvider(encryptionMaterials);

            client =
                AmazonS3EncryptionClientBuilder.standard()
                    .withCredentials(credentialsProvider)
                    .withEncryptionMaterials(materialsProvider)
                    .withClientConfiguration(clientConfig)
                    .withRegion(region)
                    .withForceGlobalBucketAccessEnabled(true)
                    .build();
        }
        else
        {
            LOGGER.info("Creating AmazonS3 client without encryption.");
            region = getBucketLocation(config, clientConfig, credentialsProvider);

            client =
                AmazonS3ClientBuilder.standard()
                    .withClientConfiguration(clientConfig)
                    .withCredentials(credentialsProvider)
                    .withRegion(region)
                    .withForceGlobalBucketAccessEnabled(true)
                    .build();
        }
        return client;
    }

    /**
     * Gets the region of the currently provided s3 bucket.
     * 
     * @param config the configuration for the s3 bucket
     * @param clientConfig the client's configuration
     * @param credentialsProvider the credentials provider
     * @return the region
     */
    private static String getBucketLocation(final IS3StorageConfig config,
            ClientConfiguration clientConfig, AWSCredentialsProvider credentialsProvider)
    {

        String region;
        // First find the region of the bucket.
        AmazonS3 defaultClient =
            AmazonS3ClientBuilder.standard()
                .withClientConfiguration(clientConfig)
                .withCredentials(credentialsProvider)
                .withRegion(Regions.DEFAULT_REGION)
                .withForceGlobalBucketAccessEnabled(true)
                .build();

        try
        {
            region = defaultClient.getBucketLocation(config.getBucketName());
        }
        finally
        {
            // The client is only needed for this lookup, so its connection pool is released.
            defaultClient.shutdown();
        }
        return region;
    }

    /**
     * Maps an Amazon Service Exception with HTTP status 404 or error code
     * {@value KEY_MISSING_IN_AMAZON_S3_ERROR_CODE} to the Status: FAILED and Reason: NOT_FOUND.
     * Otherwise the exception is logged, the reason is set to EXCEPTION and the cause is set to
     * the raw exception.
     *
     * @param amazonServiceException the exception returned by AWS
     * @param blobStorageResultInfo the result information that will be returned by the operation, and contains the status & reason
     * @param operationType the name of the operation that failed
     * @param key the key of the object involved
     */
    private void handleAmazonServiceException(
        final AmazonServiceException amazonServiceException,
        final BlobStorageResultInfo blobStorageResultInfo,
        final String operationType,
        final String key)
    {
        blobStorageResultInfo.setStatus(BlobStorageResultInfo.Status.FAILED);
        // && binds tighter than ||. Either a 404 status or a non-null "NoSuchKey" error code
        // counts as not found. The null check keeps equals from being called on a missing error
        // code.
        final boolean isNotFoundError =
            amazonServiceException.getStatusCode() == 404
                || amazonServiceException.getErrorCode() != null
                    && amazonServiceException
                        .getErrorCode()
                        .equals(KEY_MISSING_IN_AMAZON_S3_ERROR_CODE);
        if (isNotFoundError)
        {
            // Not-found cases are neither logged nor given a cause. Callers distinguish them only
            // by this reason.
            blobStorageResultInfo.setReason(BlobStorageResultInfo.Reason.NOT_FOUND);
        }
        else
        {
            LOGGER.error(
                String.format(
                    "Caught AmazonServiceException while trying to %s with key \"%s\". "
                        + "Http Status Code: %d AWS Error Code: %s Request ID: %s",
                    operationType,
                    key,
                    amazonServiceException.getStatusCode(),
                    amazonServiceException.getErrorCode(),
                    amazonServiceException.getRequestId()),
                amazonServiceException);
            blobStorageResultInfo.setReason(BlobStorageResultInfo.Reason.EXCEPTION);
            blobStorageResultInfo.setCause(amazonServiceException);
        }
    }

    /**
     * Logs an Amazon Client Exception and marks the result as FAILED with reason EXCEPTION.
     * @param amazonClientException the exception thrown by the AWS client
     * @param blobStorageResultInfo the result information to update
     * @param operationType the name of the operation that failed
     * @param key the key of the object involved
     */
    private void handleAmazonClientException(
        final AmazonClientException amazonClientException,
        final BlobStorageResultInfo blobStorageResultInfo,
        final String operationType,
        final String key)
    {
        LOGGER.error(
            String.format(
                "Caught AmazonClientException while trying to %s with key \"%s\"",
                operationType,
                key),
            amazonClientException);
        blobStorageResultInfo.setStatus(BlobStorageResultInfo.Status.FAILED);
        blobStorageResultInfo.setReason(BlobStorageResultInfo.Reason.EXCEPTION);
        blobStorageResultInfo.setCause(amazonClientException);
    }

    /**
     * Logs an IOException and marks the result as FAILED with reason EXCEPTION.
     * @param ioException the exception that was thrown
     * @param blobStorageResultInfo the result information to update
     * @param operationType the name of the operation that failed
     * @param key the key of the object involved
     */
    private void handleIOException(
        final IOException ioException,
        final BlobStorageResultInfo blobStorageResultInfo,
        final String operationType,
        final String key)
    {
        LOGGER.error(
            String.format("Caught IOException while trying to %s with key \"%s\".", operationType, key),
            ioException);
        blobStorageResultInfo.setStatus(BlobStorageResultInfo.Status.FAILED);
        blobStorageResultInfo.setReason(BlobStorageResultInfo.Reason.EXCEPTION);
        blobStorageResultInfo.setCause(ioException);
    }

    /**
     * Downloads an object from S3 identified by the provided GetObjectRequest.
     * The contents are streamed into the provided OutputStream.
     * @param getObjectRequest the GetObjectRequest identifying the S3 Object to be downloaded
     * @param outputStream the OutputStream into which the contents are written
     * @return the result of the operation
     */
    private BlobStorageResultInfo executeGetObjectRequest(final GetObjectRequest getObjectRequest,
                                                          final OutputStream outputStream)
    {
        final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();
        S3Object s3Object = null;

        try
        {
            s3Object = m_amazonS3Client.getObject(getObjectRequest);
            // The whole object, or the requested range, is streamed into outputStream. An
            // IOException here can leave partial content already written.
            ByteStreams.copy(s3Object.getObjectContent(), outputStream);
            resultInfo.setStatus(BlobStorageResultInfo.Status.SUCCEEDED);
        }
        catch (AmazonServiceException ase)
        {
            handleAmazonServiceException(ase, resultInfo, "getObject", getObjectRequest.getKey());
        }
        catch (AmazonClientException ace)
        {
            handleAmazonClientException(ace, resultInfo, "getObject", getObjectRequest.getKey());
        }
        catch (IOException ioe)
        {
            handleIOException(ioe, resultInfo, "getObject", getObjectRequest.getKey());
        }
        finally
        {
            if (s3Object != null)
            {
                try
                {
                    // Closing the S3Object releases its underlying HTTP connection, even if the
                    // copy failed halfway. Close failures are logged only, so they never change
                    // the result.
                    s3Object.close();
                }
                catch (IOException ioe)
                {
                    LOGGER.error("Exception while trying to close the S3Object stream", ioe);
                }
            }
        }
        return resultInfo;
    }

    /**
     * Uploads an object to S3 using the provided PutObjectRequest.
     * This is a blocking call and the returned result will tell us if the upload was successful.
     * @param putObjectRequest the PutObjectRequest to fulfill
     * @return a result indicating success or failure
     */
    private BlobStorageResultInfo uploadAsWholeInternal(final PutObjectRequest putObjectRequest)
    {
        final Stopwatch timer = Stopwatch.createStarted();
        final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();

        try
        {
            m_amazonS3Client.putObject(putObjectRequest);
            resultInfo.setStatus(BlobStorageResultInfo.Status.SUCCEEDED);
        }
        catch (AmazonServiceException ase)
        {
            handleAmazonServiceException(ase, resultInfo, "putObject", putObjectRequest.getKey());
        }
        catch (AmazonClientException ace)
        {
            handleAmazonClientException(ace, resultInfo, "putObject", putObjectRequest.getKey());
        }

        timer.stop();
        resultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        return resultInfo;
    }

    /**
     * Returns a random suffix that is to be used to create the parts directory.
     * This method is called from #downloadInParts(String, OutputStream, Long).
     * The implementation first appends a '_' to the given key so that the returning string has the
     * form: key_{randomstring}
     * @param key the key of the S3 object currently getting downloaded.
     * @return a randomly generated string with which the directory will be suffixed
     */
    private String getRandomSuffixForCombinerDataDirectory(final String key)
    {
        // The UUID suffix gives each download its own parts directory, so concurrent downloads of
        // the same key do not collide. Removing the hyphens leaves 32 hex characters, as in key_
        // followed by 32 hex digits.
        return key + "_" + UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A Callable that performs the upload of a single part of a multi-part upload.
     * Instances of this class will be submitted to the ThreadPool to upload a part.
     */
    private class PartUploader implements Callable<PartETag>
    {
        private final String m_key;
        private final String m_multipartUploadId;
        private final int m_partNumber;
        private final FileSplitter m_fileSplitter;

        public PartUploader(
                final String key,
                final String multipartUploadId,
                final int partNumber,
                final FileSplitter fileSplitter)
        {
            m_key = key;
            m_multipartUploadId = multipartUploadId;
            m_partNumber = partNumber;
            m_fileSplitter = fileSplitter;
        }

        @Override
        public PartETag call()
        {
            final UploadPartRequest uploadPartRequest = new UploadPartRequest();
            uploadPartRequest.setBucketName(m_config.getBucketName());
            uploadPartRequest.setKey(m_key);
            uploadPartRequest.setUploadId(m_multipartUploadId);

            try
            {
                uploadPartRequest.setInputStream(m_fileSplitter.getPartStream(m_partNumber));
            }
            catch (IOException ioe)
            {
                // The result object here is only a vehicle for logging. The failure reaches the
                // completer as a null ETag.
                handleIOException(
                    ioe, new BlobStorageResultInfo(), "uploadPart_" + m_partNumber, m_key);
                // Returning null instead of throwing keeps Futures.allAsList from failing early.
                // The completer then sees every part and reports PARTIAL_FAILURE with a null
                // check.
                return null;
            }

            // S3 part numbers are 1-based, while the loop and FileSplitter index parts from 0.
            // Part index 0 is sent as part number 1, index 1 as part 2, and so on.
            uploadPartRequest.setPartNumber(m_partNumber + 1);
            uploadPartRequest.setPartSize(m_fileSplitter.getPartSize(m_partNumber));

            PartETag partETag = null;
            try
            {
                final UploadPartResult uploadPartResult =
                        m_amazonS3Client.uploadPart(uploadPartRequest);
                partETag = uploadPartResult.getPartETag();
            }
            catch (AmazonServiceException ase)
            {
                // The result objects built here are discarded. Only the log and the null ETag
                // carry the failure onward.
                handleAmazonServiceException(
                    ase, new BlobStorageResultInfo(), "uploadPart_" + m_partNumber, m_key);
            }
            catch (AmazonClientException ace)
            {
                handleAmazonClientException(
                    ace, new BlobStorageResultInfo(), "uploadPart_" + m_partNumber, m_key);
            }
            // Stays null when uploadPart threw. The completer reads that null as a failed part.
            return partETag;
        }
    }

    /**
     * A Function that is applied after all the parts of a multi-part upload have been uploaded.
     * Upon uploading all the parts, this Function will evaluate if any of them failed.
     * If at least one of them has failed, the result will be FAILED.
     * Else, it will attempt to finish the multi-part upload and return the result.
     */
    private class MultipartUploadRequestCompleter
            implements Function<List<PartETag>, BlobStorageResultInfo>
    {
        private final String m_key;
        private final String m_multipartUploadId;
        private final FileSplitter m_fileSplitter;
        private final Stopwatch m_timer;

        public MultipartUploadRequestCompleter(
            final String key,
            final String multipartUploadId,
            final FileSplitter fileSplitter,
            final Stopwatch timer)
        {
            m_key = key;
            m_multipartUploadId = multipartUploadId;
            m_fileSplitter = fileSplitter;
            m_timer = timer;
        }

        @Override
        @SuppressFBWarnings(
            value = "NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE",
            justification = "false positive caused by bad annotations on guava Function")
        public BlobStorageResultInfo apply(final List<PartETag> partETags)
        {
            try
            {
                // The splitter is closed before the part results are inspected, so its resources
                // are released on both the failure and the success paths. A close failure is only
                // logged and does not change the result.
                m_fileSplitter.close();
            }
            catch (IOException ioe)
            {
                handleIOException(ioe, new BlobStorageResultInfo(), "cleanupStreamSplitter", m_key);
            }
            final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();
            // A null ETag is how PartUploader reports a failed part, so one null in the list means
            // the object cannot be assembled. The upload is aborted instead of completed in that
            // case, so that its stored parts are removed. An abort failure is only logged.
            if (partETags.stream().anyMatch(
                        partETagInfo -> partETagInfo == null))
            {
                try
                {
                    m_amazonS3Client.abortMultipartUpload(new AbortMultipartUploadRequest(
                            m_config.getBucketName(), m_key, m_multipartUploadId));
                }
                catch (AmazonServiceException ase)
                {
                    handleAmazonServiceException(
                        ase, new BlobStorageResultInfo(), "abortMultipartUpload", m_key);
                }
                catch (AmazonClientException ace)
                {
                    handleAmazonClientException(
                        ace, new BlobStorageResultInfo(), "abortMultipartUpload", m_key);
                }
                resultInfo.setStatus(BlobStorageResultInfo.Status.FAILED);
                resultInfo.setReason(BlobStorageResultInfo.Reason.PARTIAL_FAILURE);
                // The timer is read but not stopped on this path. The reported duration covers up
                // to this point.
                resultInfo.setDuration(m_timer.elapsed(TimeUnit.MILLISECONDS),
                                TimeUnit.MILLISECONDS);
                return resultInfo;
            }
            final CompleteMultipartUploadRequest completeMultipartUploadRequest =
                    new CompleteMultipartUploadRequest(m_config.getBucketName(),
                                    m_key, m_multipartUploadId, Lists.newArrayList(partETags));
            try
            {
                m_amazonS3Client.completeMultipartUpload(completeMultipartUploadRequest);
                resultInfo.setStatus(BlobStorageResultInfo.Status.SUCCEEDED);
            }
            catch (AmazonServiceException ase)
            {
                handleAmazonServiceException(
                    ase, resultInfo, "completeMultipartUpload", m_key);
            }
            catch (AmazonClientException ace)
            {
                handleAmazonClientException(
                        ace, resultInfo, "completeMultipartUpload", m_key);
            }
            m_timer.stop();
            resultInfo.setDuration(m_timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
            return resultInfo;
        }
    }

    /**
     * A Callable that performs the download of a single part of a multi-part download.
     * Instances of this class will be submitted to the ThreadPool to download a part.
     */
    private class PartDownloader implements Callable<BlobStorageResultInfo>
    {
        private final String m_key;
        private final int m_partNumber;
        private final StreamsCombiner m_streamsCombiner;

        public PartDownloader(
            final String key,
            final int partNumber,
            final StreamsCombiner streamsCombiner)
        {
            m_key = key;
            m_partNumber = partNumber;
            m_streamsCombiner = streamsCombiner;
        }

        @Override
        public BlobStorageResultInfo call()
        {
            final Stopwatch timer = Stopwatch.createStarted();
            final GetObjectRequest getObjectRequest =
                new GetObjectRequest(m_config.getBucketName(), m_key);
            // The HTTP Range end is inclusive, hence the -1. For a part at offset 0 with size
            // 5242880 the range is bytes 0 to 5242879. The next part starts at 5242880.
            getObjectRequest.setRange(
                m_streamsCombiner.getPartOffset(m_partNumber),
                m_streamsCombiner.getPartOffset(m_partNumber)
                    + m_streamsCombiner.getPartSize(m_partNumber)
                    - 1);

            BlobStorageResultInfo resultInfo;
            try
            {
                resultInfo =
                    executeGetObjectRequest(
                        getObjectRequest, m_streamsCombiner.getPartStream(m_partNumber));
            }
            catch (IOException ioe)
            {
                // Thrown when the part stream cannot be obtained. No request was sent, and the
                // failure is recorded in a fresh result.
                resultInfo = new BlobStorageResultInfo();
                handleIOException(ioe, resultInfo, "getObjectWithRange_" + m_partNumber, m_key);
            }
            // The duration is recorded before completePartDownload, so it covers only the transfer
            // of this part.
            timer.stop();
            resultInfo.setDuration(timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
            try
            {
                // This runs whether or not the download succeeded, so the combiner learns that
                // every part has finished. Any failure here is added to this part's resultInfo, so
                // the part can end up FAILED even if its bytes arrived.
                m_streamsCombiner.completePartDownload(m_partNumber);
            }
            catch (IOException ioe)
            {
                handleIOException(ioe, resultInfo, "completePartDownload_" + m_partNumber, m_key);
            }
            return resultInfo;
        }
    }

    /**
     * A Function that is applied after all the parts of a multi-part download have been downloaded.
     * It first combines the parts into the output stream and schedules the cleanup of the combiner.
     * If combining fails, or at least one of the parts has failed, the result will be FAILED.
     * Else, the result will be SUCCEEDED.
     */
    private class MultipartDownloadRequestCompleter
            implements Function<List<BlobStorageResultInfo>, BlobStorageResultInfo>
    {
        private final String m_key;
        private final StreamsCombiner m_streamsCombiner;
        private final Stopwatch m_timer;

        public MultipartDownloadRequestCompleter(
            final String key,
            final StreamsCombiner streamsCombiner,
            final Stopwatch timer)
        {
            m_key = key;
            m_streamsCombiner = streamsCombiner;
            m_timer = timer;
        }

        @Override
        @SuppressFBWarnings(
            value = "NP_PARAMETER_MUST_BE_NONNULL_BUT_MARKED_AS_NULLABLE",
            justification = "bad annotation on Function")
        public BlobStorageResultInfo apply(final List<BlobStorageResultInfo> partResultInfos)
        {
            final BlobStorageResultInfo resultInfo = new BlobStorageResultInfo();
            try
            {
                // Parts are combined before their statuses are checked. A combine failure
                // therefore takes precedence over a PARTIAL_FAILURE result.
                m_streamsCombiner.combineParts();
            }
            catch (IOException ioe)
            {
                handleIOException(ioe, resultInfo, "combineParts", m_key);
                m_timer.stop();
                resultInfo.setDuration(m_timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
                return resultInfo;
            }
            finally
            {
                // Cleanup is in finally, so the combiner is closed on both the success and the
                // combine-failure paths. It runs on the pool, not on the completing thread, so the
                // returned result does not wait for it.
                m_threadPool.submit(
                    () ->
                    {
                        try
                        {
                            m_streamsCombiner.close();
                        }
                        catch (IOException ioe)
                        {
                            handleIOException(
                                ioe, new BlobStorageResultInfo(), "cleanupStreamsCombiner", m_key);
                        }
                    });
            }

            // Checked only after combineParts succeeded. Any part that did not end SUCCEEDED,
            // including NOT_FOUND, fails the whole download.
            if (partResultInfos.stream()
                    .anyMatch(
                        partResultInfo ->
                            partResultInfo.getStatus() != BlobStorageResultInfo.Status.SUCCEEDED))
            {
                resultInfo.setStatus(BlobStorageResultInfo.Status.FAILED);
                resultInfo.setReason(BlobStorageResultInfo.Reason.PARTIAL_FAILURE);
                m_timer.stop();
                resultInfo.setDuration(m_timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
                return resultInfo;
            }
            resultInfo.setStatus(BlobStorageResultInfo.Status.SUCCEEDED);
            m_timer.stop();
            resultInfo.setDuration(m_timer.elapsed(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
            return resultInfo;
        }
    }
}
