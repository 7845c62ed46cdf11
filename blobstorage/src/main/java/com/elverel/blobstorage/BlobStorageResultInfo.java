/*
 * Holds the outcome of one blob storage call: a status, a reason, an optional caught throwable and
 * the elapsed time. Every field is set through a setter after construction, so any field a
 * producer leaves unset reads back as null, or as zero for the duration.
 */
package com.elverel.blobstorage;

import java.util.concurrent.TimeUnit;

public class BlobStorageResultInfo
{
    public static enum Status
    {
        SUCCEEDED,
        FAILED
    }

    public static enum Reason
    {
        EXCEPTION, // Call failed, an exception has been caught
        NOT_FOUND, // The requested key does not exist
        PARTIAL_FAILURE, // Submission succeeded but some sub-steps failed
        TIMED_OUT, // Cannot complete call, timed-out
        UNKNOWN,
    }

    /**
     * The duration is always kept in nanoseconds, whatever unit it was set in. Reading it in a
     * coarser unit truncates: 1,500 ns read as MICROSECONDS gives 1.
     */
    private long      m_durationInNanoSec;

    private Status    m_status;
    private Reason    m_reason;

    private Throwable m_cause;

    /**
     * Status, reason and cause start as null and the duration as 0 until the setters are called.
     */
    public BlobStorageResultInfo()
    {
    }

    public long getDuration(TimeUnit timeUnit)
    {
        return timeUnit.convert(m_durationInNanoSec, TimeUnit.NANOSECONDS);
    }

    public void setDuration(long val, TimeUnit timeUnit)
    {
        // TimeUnit.convert saturates instead of overflowing, so a huge value set in seconds is
        // stored as Long.MAX_VALUE nanoseconds.
        m_durationInNanoSec = TimeUnit.NANOSECONDS.convert(val, timeUnit);
    }

    public Status getStatus()
    {
        return m_status;
    }

    public void setStatus(Status status)
    {
        m_status = status;
    }

    public Reason getReason()
    {
        return m_reason;
    }

    public void setReason(Reason reason)
    {
        m_reason = reason;
    }

    public Throwable getCause()
    {
        return m_cause;
    }

    public void setCause(Throwable cause)
    {
        m_cause = cause;
    }
}
