/*
 * Stand-in for Oracle Coherence's com.tangosol.util.processor.ConditionalProcessor
 * (not available from any registry), written for this project.
 */
package com.tangosol.util.processor;

import com.tangosol.util.Filter;
import com.tangosol.util.InvocableMap;


/**
* Runs a processor on an entry only when a filter accepts the entry
* (stand-in); otherwise the result is null.
*/
public class ConditionalProcessor
        implements InvocableMap.EntryProcessor
    {
    public ConditionalProcessor(Filter filter, InvocableMap.EntryProcessor processor)
        {
        m_filter    = filter;
        m_processor = processor;
        }

    public Object process(InvocableMap.Entry entry)
        {
        return m_filter.evaluate(entry) ? m_processor.process(entry) : null;
        }

    private final Filter                      m_filter;
    private final InvocableMap.EntryProcessor m_processor;
    }
