package com.elverel.blobstorage.example;

import com.elverel.blobstorage.BlobStorageResultInfo;
import com.elverel.blobstorage.BlobStorageServiceDelegate;
import com.elverel.blobstorage.IBlobStorageService;
import com.elverel.blobstorage.s3.S3BasedBlobStorageService;
import com.elverel.blobstorage.s3.S3BlobStorageServiceConfig;
import com.elverel.blobstorage.s3.S3Client;
import com.tableau.core.config.PropertiesAppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Runs one blob storage command against the S3 back end, with the classes joined as a caller
 * joins them, prints the result's status and reason, and exits 0 on SUCCEEDED, 1 on FAILED.
 */
public class BlobStorageExample
{
    /**
     * How the example is called.
     */
    private static final String USAGE =
        "usage: SETTINGS (put KEY [FILE] | get KEY FILE | exists KEY | delete KEY)";

    /**
     * Reads the settings file, builds the service, runs the command and shuts the service down.
     * @param args the settings file, the command and its arguments
     * @throws IOException if the settings file or a command's file cannot be read or written
     */
    public static void main(final String[] args) throws IOException
    {
        // Every command needs at least SETTINGS, the command name and KEY. The get command also
        // reads FILE from args[3].
        if (args.length < 3)
        {
            System.err.println(USAGE);
            // Exit code 2 marks a usage error, kept apart from 1, which is used for a failed
            // command.
            System.exit(2);
        }
        final Properties settings = new Properties();
        try (InputStream settingsStream = Files.newInputStream(Paths.get(args[0])))
        {
            settings.load(settingsStream);
        }
        final S3BlobStorageServiceConfig config =
            new S3BlobStorageServiceConfig(new PropertiesAppConfig(settings));
        // The S3 service is reached through the delegate, joined the way callers of the library
        // join them.
        final IBlobStorageService service =
            new BlobStorageServiceDelegate(new S3BasedBlobStorageService(new S3Client(config), config));
        final BlobStorageResultInfo result;
        try
        {
            result = runCommand(service, args);
        }
        finally
        {
            // This is in finally, so the service is shut down even when the command throws.
            service.shutdown();
        }
        System.out.println(result.getStatus() + (result.getReason() == null ? "" : " " + result.getReason()));
        System.exit(result.getStatus() == BlobStorageResultInfo.Status.SUCCEEDED ? 0 : 1);
    }

    /**
     * Runs one command.
     * @param service the service to call
     * @param args the settings file, the command and its arguments
     * @return the command's result
     * @throws IOException if the file to write cannot be opened
     */
    private static BlobStorageResultInfo runCommand(final IBlobStorageService service, final String[] args)
        throws IOException
    {
        final String key = args[2];
        switch (args[1])
        {
            case "put":
                // Without FILE, the object's content is read from standard input.
                return args.length > 3 ? service.put(key, new File(args[3])) : service.put(key, System.in);
            case "get":
                // FileOutputStream creates or truncates the file before the download starts, and
                // the try closes it before the result is returned.
                try (OutputStream outputStream = new FileOutputStream(args[3]))
                {
                    return service.get(key, outputStream);
                }
            case "exists":
                return service.exists(key);
            case "delete":
                return service.delete(key);
            default:
                throw new IllegalArgumentException(USAGE);
        }
    }
}
