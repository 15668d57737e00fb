package com.tangosol.coherence.servlet.api24;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.Base;
import com.tangosol.util.Listeners;

import java.util.EventListener;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestAttributeEvent;
import javax.servlet.ServletRequestAttributeListener;

/**
* The default ServletRequestAttributeListener implementation. This
* implementation re-dispatches each request attribute event to the
* application's ServletRequestAttributeListeners, using an event that
* carries the "wrapped" ServletContext and the "wrapped" ServletRequest.
*/
public class ServletRequestAttributeListenerImpl
        extends Base
        implements ServletRequestAttributeListener
    {
// ---- ServletRequestAttributeListener interface ----------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public void attributeAdded(ServletRequestAttributeEvent evt)
        {
        // The codes 1, 2 and 3 select attributeAdded, attributeRemoved and attributeReplaced in
        // the switch in dispatch. Keep the two in step, because any other code reaches no
        // listener.
        dispatch(1, evt);
        }

    /**
    * {@inheritDoc}
    */
    @Override
    public void attributeRemoved(ServletRequestAttributeEvent evt)
        {
        dispatch(2, evt);
        }

    /**
    * {@inheritDoc}
    */
    @Override
    public void attributeReplaced(ServletRequestAttributeEvent evt)
        {
        dispatch(3, evt);
        }


// ---- cascading attributes -------------------------------------------------

    /**
    * Return a cached reference to the SessionHelper.
    *
    * @return the SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Return a cached reference to the "wrapped" ServletContext instance.
    *
    * @return the "wrapped" ServletContext
    */
    protected ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
    * Return a cached reference to the application listeners.
    *
    * @return the application listeners
    */
    protected Listeners getListeners()
        {
        return m_listeners;
        }

    /**
    * Initialize the accelerated event listener information on first use.
    *
    * @param evt  the request attribute event object
    */
    protected void init(ServletRequestAttributeEvent evt)
        {
        // m_helper is the "initialized" marker and is assigned only after m_listeners and m_ctx.
        // Its being non-null therefore implies the other two were set.
        if (m_helper == null)
            {
            // create a session helper or obtain the existing instance
            ServletContext ctxOrig = evt.getServletContext();
            SessionHelper  helper  = SessionHelperManager.ensureSessionHelper(ctxOrig);

            // wrap the ServletContext
            ServletContext ctx = SessionHelperManager.ensureWrappedServletContext(ctxOrig);

            // iterate through the listeners and keep only the
            // ServletRequestAttributeListeners
            Listeners listenersAll = helper.getListeners();
            EventListener[] alistenersAll = listenersAll.listeners();

            // The filtered set is built once and then cached. A listener added to the helper after
            // the first event is never dispatched to by this instance.
            Listeners listeners = new Listeners();
            for (int i = 0, c = alistenersAll.length; i < c; i++)
                {
                EventListener listener = alistenersAll[i];

                if (listener instanceof ServletRequestAttributeListener)
                    {
                    listeners.add(listener);
                    }
                }

            m_listeners = listeners;
            m_ctx       = ctx;
            m_helper    = helper;
            }
        }

    /**
    * Dispatch to the listeners of a particular type. Any exception that occurs
    * while invoking those listeners will be propagated at the end of the
    * dispatch run.
    *
    * @param nEvent  the event number
    * @param evt     the ServletRequestAttributeEvent object
    */
    protected void dispatch(int nEvent, ServletRequestAttributeEvent evt)
        {
        // initialize
        init(evt);

        Listeners listeners = getListeners();
        // With no matching listeners, the request is not wrapped and no event is built.
        if (!listeners.isEmpty())
            {
            // wrap the ServletRequest
            SessionHelper helper = this.getSessionHelper();
            // An attribute event carries no response, so null is passed for it.
            ServletRequest req = helper.wrapServletRequest(evt.getServletRequest(), null);

            ServletContext ctx = getServletContext();

            // The new event keeps the original attribute name and value. Only the context and the
            // request are replaced by their wrapped forms.
            evt = new ServletRequestAttributeEvent(ctx, req, evt.getName(), evt.getValue());

            // Only the first failure is kept. Every listener still runs, later failures are only
            // logged, and the first one is rethrown after the loop.
            RuntimeException eFirst = null;
            for (EventListener listener : listeners.listeners())
                {
                ServletRequestAttributeListener srcevlisten = (ServletRequestAttributeListener) listener;
                try
                    {
                    switch (nEvent)
                        {
                        case 1:
                            srcevlisten.attributeAdded(evt);
                            break;
                        case 2:
                            srcevlisten.attributeRemoved(evt);
                            break;
                        case 3:
                            srcevlisten.attributeReplaced(evt);
                            break;
                        }
                    }
                catch (EventDeathException e)
                    {
                    // An EventDeathException stops delivery to the remaining listeners without
                    // logging. An earlier RuntimeException is still rethrown below.
                    break;
                    }
                catch (RuntimeException e)
                    {
                    ctx.log(SessionHelper.PRODUCT_BANNER + ": " +
                            "ServletRequestAttributeListener encountered an " +
                            "exception while invoking an application listener: " + listener.getClass().getName(), e);
                    if (eFirst == null)
                        {
                        eFirst = e;
                        }
                    }
                }
            if (eFirst != null)
                {
                throw eFirst;
                }
           }
        }


// ---- data members ---------------------------------------------------------

    /**
    * The {@link SessionHelper} referenced by this listener.
    */
    private SessionHelper m_helper;

    /**
    * The "wrapped" ServletContext.
    */
    private ServletContext m_ctx;

    /**
    * The accelerated application listener collection.
    */
    private Listeners m_listeners;
    }
