package com.tangosol.coherence.servlet;

import java.security.SecureRandom;

/**
 * A {@link HttpSessionIdGenerator} that draws session ids from a
 * {@link SecureRandom} over the letters and digits [A-Za-z0-9]; the ids never
 * hold the '.', ':' or ';' that separate suffixes and URL parameters.
 */
public class RandomHttpSessionIdGenerator
        implements HttpSessionIdGenerator
    {
    /**
     * {@inheritDoc}
     */
    public String generateSessionId(int cbLength)
        {
        char[] ach = new char[cbLength];
        for (int i = 0; i < cbLength; ++i)
            {
            ach[i] = CHARS[m_random.nextInt(CHARS.length)];
            }
        return new String(ach);
        }

    // ----- data members ---------------------------------------------------

    /**
     * The characters an id is made of.
     */
    private static final char[] CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    /**
     * The source of randomness.
     */
    private final SecureRandom m_random = new SecureRandom();
    }
