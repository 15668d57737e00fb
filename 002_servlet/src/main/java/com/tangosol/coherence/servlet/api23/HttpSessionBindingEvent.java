package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.AttributeHolder;

import javax.servlet.http.HttpSession;

/**
* API version-specific version of the HttpSessionBindingEvent for the Servlet
* 2.3+ API.
*/
public class HttpSessionBindingEvent
        extends javax.servlet.http.HttpSessionBindingEvent
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct and initialize a HttpSessionBindingEvent, remembering the
    * name and value of the attribute in an AttributeHolder.
    *
    * @param session  the HttpSession to which the attribute has been bound to
    *                 or has been unbound from
    * @param sName    the name (key) of the attribute that was bound/unbound
    * @param holder   a holder keeping both the name and value for the
    *                 attribute that was bound/unbound
    */
    public HttpSessionBindingEvent(HttpSession session, String sName,
            AttributeHolder holder)
        {
        // The superclass keeps only the name; the value is read through the holder.
        super(session, sName);
        m_holder = holder;
        }

    // ----- HttpSessionBindingEvent interface ------------------------------

    /**
    * {@inheritDoc}
    */
    public Object getValue()
        {
        // Read from the holder on every call rather than captured at construction. A null holder
        // yields a null value.
        AttributeHolder holder = m_holder;

        return holder == null ? null : holder.getValue();
        }

    // ----- data members ---------------------------------------------------

    /**
    * The name/value holder for this binding event.
    */
    protected AttributeHolder m_holder;
    }
