package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.util.Base;

import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletContextAttributeListener;

/**
* ServletContextAttributeListener JavaEE interface implementation which
* skips our coherence* attributes when dispatching for/to user application.
*/
public class ServletContextAttributeListenerImpl
        extends Base
        implements ServletContextAttributeListener
    {
    // ---- ServletContextAttributeListener interface -------------------

    /**
    * Notification that a new attribute was added to the servlet context.
    * Called after the attribute is added.
    *
    * @param evt A ServletContextAttributeEvent instance.
    */
    public void attributeAdded(ServletContextAttributeEvent evt)
        {
        // Codes 1, 2 and 3 are the added, removed and replaced values documented on dispatch.
        dispatch(1, evt);
        }

    /**
    * Notification that an existing attribute has been removed from the servlet
    * context. Called after the attribute is removed.
    *
    * @param evt A ServletContextAttributeEvent instance.
    */
    public void attributeRemoved(ServletContextAttributeEvent evt)
        {
        dispatch(2, evt);
        }

    /**
    * Notification that an attribute on the servlet context has been
    * replaced. Called after the attribute is replaced.
    *
    * @param evt A ServletContextAttributeEvent instance.
    */
    public void attributeReplaced(ServletContextAttributeEvent evt)
        {
        dispatch(3, evt);
        }

    // ---- inner methods -----------------------------------------------

    /**
    * Return the SessionHelper.
    *
    * @return SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Dispatch to the SessionHelper, filtering attributes pertaining to
    * Coherence*Web.
    *
    * @param nEvent  event type (1 added, 2 removed, 3 replaced)
    * @param evt     context attribute event
    */
    protected void dispatch(int nEvent, ServletContextAttributeEvent evt)
        {
        // filter coherence* events
        if (SessionHelper.NAME_FILTER.evaluate(evt.getName()))
            {
            // Only names accepted by NAME_FILTER reach the helper. Every other event is dropped
            // without notice.
            SessionHelper helper = getSessionHelper();
            // The helper is looked up on the first accepted event and cached in m_helper. Later
            // events reuse it.
            if (helper == null)
                {
                // the helper may not be fully initialized at the time of
                // such event
                m_helper = helper = SessionHelperManager.ensureSessionHelper(
                        evt.getServletContext());

                azzert(helper != null);
                }

            // The event is handed on with its type code, and the helper decides what to dispatch.
            helper.dispatchAttributeEvent(nEvent, evt);
            }
        }

    // ---- data members ------------------------------------------------

    /**
    * SessionHelper.
    */
    private SessionHelper m_helper;
    }
