package com.tangosol.coherence.servlet;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Session ids: the configured length, letters and digits only, all different.
 */
public class RandomHttpSessionIdGeneratorTest
    {
    @Test
    public void idsHaveTheLengthAndCharactersAndAreDistinct()
        {
        HttpSessionIdGenerator generator = new RandomHttpSessionIdGenerator();
        Set<String>            setIds    = new HashSet<String>();
        for (int i = 0; i < 1000; ++i)
            {
            String sId = generator.generateSessionId(12);
            assertEquals(12, sId.length());
            assertTrue(sId, sId.matches("[A-Za-z0-9]+"));
            setIds.add(sId);
            }
        assertEquals(1000, setIds.size());
        assertEquals(40, generator.generateSessionId(40).length());
        }
    }
