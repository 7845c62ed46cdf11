/*
 * Starts one S3Proxy over an in-memory jclouds store for the whole class and points the AWS SDK's
 * region lookup at it. Each test then builds a fresh config, S3Client and delegate through
 * createService, which also records the service so shutdownService can close it. The tests cover
 * round trips of a small stream and of an 11 MiB file sent in parts, the abort of a multipart
 * upload whose part fails, NOT_FOUND answers, deletes, one log line per operation, retries against
 * a closed port, and a timeout.
 */
package com.elverel.blobstorage.s3;

import static com.elverel.blobstorage.BlobStorageResultInfo.Reason.EXCEPTION;
import static com.elverel.blobstorage.BlobStorageResultInfo.Reason.NOT_FOUND;
import static com.elverel.blobstorage.BlobStorageResultInfo.Reason.PARTIAL_FAILURE;
import static com.elverel.blobstorage.BlobStorageResultInfo.Reason.TIMED_OUT;
import static com.elverel.blobstorage.BlobStorageResultInfo.Status.FAILED;
import static com.elverel.blobstorage.BlobStorageResultInfo.Status.SUCCEEDED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Request;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.elverel.blobstorage.BlobStorageResultInfo;
import com.elverel.blobstorage.BlobStorageServiceDelegate;
import com.elverel.blobstorage.IBlobStorageService;
import com.tableau.core.config.PropertiesAppConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * Runs the service as a caller joins it, against S3Proxy on a free 127.0.0.1 port: the settings
 * from an IAppConfig, new S3Client(config), S3BasedBlobStorageService and the logging delegate.
 */
public class S3BasedBlobStorageServiceTest
{
    /**
     * Static and shared by every test, so blobs stored by one test stay in the store for the next;
     * each test uses keys of its own.
     */
    private static BlobStore m_blobStore;
    private static S3Proxy m_s3Proxy;

    /**
     * JUnit makes a new directory for each test and removes it afterwards; it serves as the
     * service's data_dir, whose Downloads folder transfersALargeFileInPartsThenShutsDown inspects.
     */
    @TempDir
    Path m_dataDir;

    /**
     * Set by createService, so a test can read the client's thread pool after shutdown and
     * shutdownService can close whichever service the test made.
     */
    private S3Client m_client;
    private IBlobStorageService m_service;

    @BeforeAll
    public static void startS3Proxy() throws Exception
    {
        // The transient provider keeps blobs in memory; the container must exist before requests
        // arrive, and its name matches the bucket setting once that is lowercased.
        m_blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
        m_blobStore.createContainerInLocation(null, "blobs");
        // Port 0 lets S3Proxy bind any free port; getPort reads it back once the proxy has
        // started.
        m_s3Proxy = S3Proxy.builder().blobStore(m_blobStore).endpoint(URI.create("http://127.0.0.1:0")).build();
        m_s3Proxy.start();
        // Polls every 10 ms until S3Proxy reports STARTED, so getPort gives the bound port and no
        // request races the start-up.
        while (!"STARTED".equals(m_s3Proxy.getState()))
        {
            Thread.sleep(10);
        }
        // The SDK's region endpoints point at S3Proxy: us-west-2, where the bucket location is
        // asked, and US, the location that S3Proxy answers.
        String endpoint = "<ServiceName>s3</ServiceName><Http>true</Http><Https>true</Https>"
            + "<Hostname>127.0.0.1:" + m_s3Proxy.getPort() + "</Hostname>";
        // Files.writeString does not create parent folders, so a target folder must exist under
        // the working directory.
        Path regions = Paths.get("target", "test-regions.xml");
        Files.writeString(regions, "<XmlResponse><Regions>"
            + "<Region><Name>us-west-2</Name><Endpoint>" + endpoint + "</Endpoint></Region>"
            + "<Region><Name>US</Name><Endpoint>" + endpoint + "</Endpoint></Region>"
            + "</Regions></XmlResponse>");
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.toString());
    }

    @AfterAll
    public static void stopS3Proxy() throws Exception
    {
        m_s3Proxy.stop();
    }

    /**
     * Runs after each test, including one that has already shut its service down, so shutdown must
     * bear a second call; every test must call createService first, or m_service is null.
     */
    @AfterEach
    public void shutdownService()
    {
        m_service.shutdown();
    }

    /**
     * Overrides come in key, value pairs: ("blobstorage.s3.ops_timeout_ms", "1000") sets one key.
     * An odd count throws ArrayIndexOutOfBoundsException at overrides[i + 1]. A pair replaces the
     * default set above, and a later pair replaces an earlier one.
     */
    private S3BlobStorageServiceConfig createConfig(String... overrides)
    {
        Properties settings = new Properties();
        settings.setProperty("blobstorage.s3.access_key", "access");
        settings.setProperty("blobstorage.s3.secret_key", "secret");
        // Given in mixed case; the config lowercases it to blobs, the container made in
        // startS3Proxy.
        settings.setProperty("blobstorage.s3.bucket_name", "Blobs");
        settings.setProperty("blobstorage.s3.data_dir", m_dataDir.toString());
        // With 5 MB pieces, the 11 MiB file of the large-file test splits into 3 parts and the 6
        // MiB file of the abort test into 2.
        settings.setProperty("blobstorage.s3.max_piece_size_in_mb", "5");
        settings.setProperty("blobstorage.s3.multipart_upload_download.enable", "true");
        // Two retries with a 1 ms pause keep failing tests quick; the unreachable-server test
        // counts its 3 attempts from these settings.
        settings.setProperty("blobstorage.s3.retry_count_for_failed_ops", "2");
        settings.setProperty("blobstorage.s3.retry_delay_for_failed_ops_ms", "1");
        for (int i = 0; i < overrides.length; i += 2)
        {
            settings.setProperty(overrides[i], overrides[i + 1]);
        }
        return new S3BlobStorageServiceConfig(new PropertiesAppConfig(settings));
    }

    /**
     * Called directly by tests that give S3Client their own AmazonS3 and executor; the other
     * overload builds the client from the config alone.
     */
    private IBlobStorageService createService(S3Client client, S3BlobStorageServiceConfig config)
    {
        m_client = client;
        m_service = new BlobStorageServiceDelegate(new S3BasedBlobStorageService(client, config));
        return m_service;
    }

    private IBlobStorageService createService(String... overrides)
    {
        S3BlobStorageServiceConfig config = createConfig(overrides);
        return createService(new S3Client(config), config);
    }

    private static InputStream streamOf(String text)
    {
        return new ByteArrayInputStream(text.getBytes(UTF_8));
    }

    @Test
    public void storesAStreamAndReadsItBack()
    {
        IBlobStorageService service = createService();
        assertEquals(SUCCEEDED, service.put("small", streamOf("some blob")).getStatus());

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        assertEquals(SUCCEEDED, service.get("small", read).getStatus());
        assertEquals("some blob", read.toString(UTF_8));
    }

    @Test
    public void transfersALargeFileInPartsThenShutsDown() throws Exception
    {
        // 11 MiB of random bytes from a fixed seed: the content is the same on every run, and
        // parts joined in the wrong order would fail assertArrayEquals.
        byte[] data = new byte[11 * 1024 * 1024];
        new Random(7).nextBytes(data);
        File file = m_dataDir.resolve("large.bin").toFile();
        Files.write(file.toPath(), data);
        IBlobStorageService service = createService();

        assertEquals(SUCCEEDED, service.put("large", file).getStatus());
        // putAsync returns a Future; get() blocks until the upload has finished.
        assertEquals(SUCCEEDED, service.putAsync("large-async", file).get().getStatus());
        // A multipart upload's ETag ends with its number of parts: 5, 5 and 1 MB.
        assertTrue(m_blobStore.blobMetadata("blobs", "large").getETag().endsWith("-3\""));
        assertTrue(m_blobStore.blobMetadata("blobs", "large-async").getETag().endsWith("-3\""));

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        assertEquals(SUCCEEDED, service.get("large", read).getStatus());
        assertArrayEquals(data, read.toByteArray());
        ByteArrayOutputStream readAsync = new ByteArrayOutputStream();
        assertEquals(SUCCEEDED, service.getAsync("large-async", readAsync).get().getStatus());
        assertArrayEquals(data, readAsync.toByteArray());

        // Shutting down waits for the parts' clean-up, which runs on the thread pool.
        service.shutdown();
        // isTerminated is true only once shutdown has been asked for and every task has finished,
        // so no clean-up is still running.
        assertTrue(m_client.getThreadPool().isTerminated());
        // Files.list throws if Downloads is missing, so the folder must exist and must hold no
        // leftover parts after both downloads.
        try (Stream<Path> leftOver = Files.list(m_dataDir.resolve("Downloads")))
        {
            assertEquals(0, leftOver.count());
        }
    }

    @Test
    public void abortsAMultipartUploadWhenOneOfItsPartsFails() throws Exception
    {
        File file = m_dataDir.resolve("six.bin").toFile();
        Files.write(file.toPath(), new byte[6 * 1024 * 1024]);
        AmazonS3 failingSecondPart = AmazonS3ClientBuilder.standard()
            .withEndpointConfiguration(
                new EndpointConfiguration("http://127.0.0.1:" + m_s3Proxy.getPort(), "us-west-2"))
            .withPathStyleAccessEnabled(true)
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("access", "secret")))
            .withRequestHandlers(new RequestHandler2()
            {
                @Override
                public AmazonWebServiceRequest beforeExecution(AmazonWebServiceRequest request)
                {
                    // S3 numbers parts from 1, so with 5 MB pieces the 6 MiB file has parts 1 and
                    // 2, and only the last, 1 MiB part fails, before it is sent.
                    if (request instanceof UploadPartRequest && ((UploadPartRequest) request).getPartNumber() == 2)
                    {
                        throw new AmazonClientException("part 2 lost");
                    }
                    return request;
                }
            })
            .build();
        S3BlobStorageServiceConfig config = createConfig();
        IBlobStorageService service =
            createService(new S3Client(config, failingSecondPart, Executors.newFixedThreadPool(2)), config);

        BlobStorageResultInfo result = service.put("six", file);

        assertEquals(FAILED, result.getStatus());
        assertEquals(PARTIAL_FAILURE, result.getReason());
        // An empty list of pending multipart uploads shows that the upload was aborted; this
        // listing request gets past the handler, which stops only UploadPartRequest number 2.
        assertEquals(List.of(), failingSecondPart.listMultipartUploads(
            new ListMultipartUploadsRequest("blobs")).getMultipartUploads());
    }

    @Test
    public void reportsAnAbsentKeyAsNotFound()
    {
        IBlobStorageService service = createService();
        service.put("present", streamOf("x"));

        assertEquals(SUCCEEDED, service.exists("present").getStatus());
        BlobStorageResultInfo exists = service.exists("absent");
        assertEquals(FAILED, exists.getStatus());
        assertEquals(NOT_FOUND, exists.getReason());
        BlobStorageResultInfo get = service.get("absent", new ByteArrayOutputStream());
        assertEquals(FAILED, get.getStatus());
        assertEquals(NOT_FOUND, get.getReason());
    }

    @Test
    public void deletesBlobs() throws Exception
    {
        IBlobStorageService service = createService();
        service.put("first", streamOf("1"));
        service.put("second", streamOf("2"));

        assertEquals(SUCCEEDED, service.delete("first").getStatus());
        assertEquals(SUCCEEDED, service.deleteAsync("second").get().getStatus());
        assertEquals(NOT_FOUND, service.exists("first").getReason());
        assertEquals(NOT_FOUND, service.exists("second").getReason());
    }

    @Test
    public void logsEveryOperationResult() throws Exception
    {
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        // The cast needs SLF4J bound to logback; the appender collects only what reaches the
        // delegate's logger.
        Logger logger = (Logger) LoggerFactory.getLogger(BlobStorageServiceDelegate.class);
        logger.addAppender(logged);
        try
        {
            IBlobStorageService service = createService();
            service.put("logged", streamOf("x"));
            // Each async call is joined with get() before the next call starts, so the log lines
            // arrive in call order.
            service.getAsync("logged", new ByteArrayOutputStream()).get();
            service.exists("absent");
            service.deleteAsync("logged").get();
        }
        finally
        {
            // Detached in finally so that later tests never add to this list, even if a call
            // throws.
            logger.detachAppender(logged);
        }
        List<String> messages =
            logged.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // One line per operation: put, get, exists and delete, the failed exists included.
        assertEquals(4, messages.size());
        assertTrue(messages.get(0).contains("type=put key=logged status=SUCCEEDED"));
        assertTrue(messages.get(1).contains("type=get key=logged status=SUCCEEDED"));
        assertTrue(messages.get(2).contains("type=exists key=absent status=FAILED reason=NOT_FOUND"));
        assertTrue(messages.get(3).contains("type=delete key=logged status=SUCCEEDED"));
    }

    @Test
    public void retriesAnUnreachableServerThenReportsTheLastError() throws Exception
    {
        int closedPort;
        // Binding port 0 on loopback and then closing the socket yields a port that was just free
        // and now has no listener.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            closedPort = socket.getLocalPort();
        }
        AtomicInteger attempts = new AtomicInteger();
        // withMaxErrorRetry(0) turns off the SDK's own retries, so every attempt beyond the first
        // that beforeRequest counts comes from the service's retry setting.
        AmazonS3 unreachable = AmazonS3ClientBuilder.standard()
            .withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + closedPort, "us-west-2"))
            .withPathStyleAccessEnabled(true)
            .withClientConfiguration(new ClientConfiguration().withMaxErrorRetry(0))
            .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("access", "secret")))
            .withRequestHandlers(new RequestHandler2()
            {
                @Override
                public void beforeRequest(Request<?> request)
                {
                    attempts.incrementAndGet();
                }
            })
            .build();
        S3BlobStorageServiceConfig config = createConfig();
        IBlobStorageService service =
            createService(new S3Client(config, unreachable, Executors.newSingleThreadExecutor()), config);

        BlobStorageResultInfo result = service.delete("key");

        assertEquals(FAILED, result.getStatus());
        assertEquals(EXCEPTION, result.getReason());
        assertInstanceOf(AmazonClientException.class, result.getCause());
        // One first attempt plus the retry_count_for_failed_ops of 2 from createConfig gives 3.
        assertEquals(3, attempts.get());
    }

    @Test
    public void reportsAnOperationThatOutlastsTheTimeoutAsTimedOut()
    {
        // A 1000 ms operation timeout, set against a stream whose first read sleeps 2000 ms.
        IBlobStorageService service = createService("blobstorage.s3.ops_timeout_ms", "1000");
        InputStream slowStream = new InputStream()
        {
            @Override
            public int read()
            {
                try
                {
                    // Sleeps 2 s and then reports end of stream, so the upload cannot finish
                    // inside the 1 s timeout.
                    Thread.sleep(2000);
                }
                catch (InterruptedException ie)
                {
                    // Restores the interrupt flag so that whoever interrupted this read still sees
                    // it.
                    Thread.currentThread().interrupt();
                }
                return -1;
            }
        };

        BlobStorageResultInfo result = service.put("slow", slowStream);

        assertEquals(FAILED, result.getStatus());
        assertEquals(TIMED_OUT, result.getReason());
    }
}
