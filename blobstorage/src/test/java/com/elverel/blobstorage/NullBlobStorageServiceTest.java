/*
 * Checks that NullBlobStorageService refuses every put, get, delete and exists call, in both sync
 * and async forms, with NotImplementedException, while shutdown returns normally.
 */
package com.elverel.blobstorage;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.commons.lang.NotImplementedException;
import org.junit.jupiter.api.Test;

public class NullBlobStorageServiceTest
{
    @Test
    public void refusesEveryDataCallButShutsDown()
    {
        IBlobStorageService service = new NullBlobStorageService();
        // The file is never created on disk; each call is expected to throw whatever the argument.
        File file = new File("blob");

        assertThrows(NotImplementedException.class, () -> service.put("key", new ByteArrayInputStream(new byte[1])));
        assertThrows(NotImplementedException.class, () -> service.put("key", file));
        // Since assertThrows wraps putAsync itself, the exception must come from the call, not
        // from a Future it returns.
        assertThrows(NotImplementedException.class, () -> service.putAsync("key", new ByteArrayInputStream(new byte[1])));
        assertThrows(NotImplementedException.class, () -> service.putAsync("key", file));
        assertThrows(NotImplementedException.class, () -> service.get("key", new ByteArrayOutputStream()));
        assertThrows(NotImplementedException.class, () -> service.getAsync("key", new ByteArrayOutputStream()));
        assertThrows(NotImplementedException.class, () -> service.delete("key"));
        assertThrows(NotImplementedException.class, () -> service.deleteAsync("key"));
        assertThrows(NotImplementedException.class, () -> service.exists("key"));
        // Called bare: any exception from shutdown fails the test.
        service.shutdown();
    }
}
