/*
 * Stand-in for Oracle Coherence's com.tangosol.util.extractor.IdentityExtractor (not
 * available from any registry), written for this project.
 */
package com.tangosol.util.extractor;

import com.tangosol.util.ValueExtractor;

import java.io.Serializable;


/**
* Extracts the object itself (stand-in).
*/
public class IdentityExtractor
        implements ValueExtractor, Serializable
    {
    public Object extract(Object oTarget)
        {
        return oTarget;
        }

    public static final IdentityExtractor INSTANCE = new IdentityExtractor();
    }
