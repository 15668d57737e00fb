package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Hands the warnings and errors that Coherence*Web logs through
 * java.util.logging on to the Coherence log.
 */
public class CacheFactoryLogHandler
        extends Handler
    {
    public CacheFactoryLogHandler()
        {
        setLevel(Level.WARNING);
        }

    /**
     * {@inheritDoc}
     */
    public void publish(LogRecord record)
        {
        if (isLoggable(record))
            {
            Base.log("Coherence*Web " + record.getLevel() + ": " + record.getMessage());
            if (record.getThrown() != null)
                {
                Base.log(record.getThrown());
                }
            }
        }

    /**
     * {@inheritDoc}
     */
    public void flush()
        {
        }

    /**
     * {@inheritDoc}
     */
    public void close()
        {
        }
    }
