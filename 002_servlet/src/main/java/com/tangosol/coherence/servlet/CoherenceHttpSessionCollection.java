package com.tangosol.coherence.servlet;

import com.tangosol.run.xml.XmlElement;

/**
 * A {@link HttpSessionCollection} that keeps its sessions in Coherence and is
 * configured by the {@link SessionHelper} of its web application.
 */
public interface CoherenceHttpSessionCollection
        extends HttpSessionCollection
    {
    /**
     * Configure the collection from the Coherence*Web parameters of the web
     * application.
     *
     * @param xml     the context parameters, as an XML element
     * @param helper  the SessionHelper of the web application
     */
    void configure(XmlElement xml, SessionHelper helper);
    }
