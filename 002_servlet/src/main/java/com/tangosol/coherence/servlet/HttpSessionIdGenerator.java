package com.tangosol.coherence.servlet;

/**
* An HttpSessionIdGenerator represents an SPI for HTTP session identifier
* generation.
 */
public interface HttpSessionIdGenerator
    {
    /**
    * Generate and return a new session identifier.
    *
    * @param cbLength  the size of the identifier
    *
    * @return a new session identifier
    */
    String generateSessionId(int cbLength);
    }
