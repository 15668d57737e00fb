/*
 * Stand-in for Oracle Coherence's com.tangosol.util.extractor.KeyExtractor (not
 * available from any registry), written for this project.
 */
package com.tangosol.util.extractor;

import com.tangosol.util.Base;
import com.tangosol.util.ValueExtractor;

import java.io.Serializable;
import java.util.Map;


/**
* Calls a no-argument method on the key of an entry (stand-in). Given an
* object that is not a Map.Entry, the method is called on that object.
*/
public class KeyExtractor
        implements ValueExtractor, Serializable
    {
    public KeyExtractor(String sMethod)
        {
        m_sMethod = sMethod;
        }

    public Object extract(Object oTarget)
        {
        Object o = oTarget instanceof Map.Entry ? ((Map.Entry) oTarget).getKey() : oTarget;
        if (o == null)
            {
            return null;
            }
        try
            {
            return o.getClass().getMethod(m_sMethod).invoke(o);
            }
        catch (NoSuchMethodException e)
            {
            return null;
            }
        catch (Exception e)
            {
            throw Base.ensureRuntimeException(e);
            }
        }

    private final String m_sMethod;
    }
