/*
 * Stand-in for Oracle Coherence's com.tangosol.util.processor.ExtractorProcessor (not
 * available from any registry), written for this project.
 */
package com.tangosol.util.processor;

import com.tangosol.util.InvocableMap;
import com.tangosol.util.ValueExtractor;


/**
* Returns what the extractor takes from an entry's value, or null if the entry
* is not present (stand-in).
*/
public class ExtractorProcessor
        extends AbstractProcessor
    {
    public ExtractorProcessor(ValueExtractor extractor)
        {
        m_extractor = extractor;
        }

    public Object process(InvocableMap.Entry entry)
        {
        return entry.isPresent() ? m_extractor.extract(entry.getValue()) : null;
        }

    private final ValueExtractor m_extractor;
    }
