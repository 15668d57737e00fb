package com.tangosol.coherence.servlet.api24;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.coherence.servlet.api23.HttpServletRequestWrapper;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.Base;
import com.tangosol.util.Listeners;

import java.util.EventListener;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
* The default ServletRequestListener implementation. This implementation
* re-dispatches each request event to the {@link ServletRequestListener}s
* configured for the application, using an event that carries the "wrapped"
* ServletContext and the "wrapped" ServletRequest. The requested session is
* entered for the duration of the dispatch.
*/
public class ServletRequestListenerImpl
        extends Base
        implements ServletRequestListener
    {
// ---- immutables -----------------------------------------------------------

    /**
    * The constant identifying the initialized event.
    */
    public static final int EVT_INITIALIZED = 1;

    /**
    * The constant identifying the destroyed event.
    */
    public static final int EVT_DESTROYED = 2;


// ---- ServletRequestListener interface -------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public void requestInitialized(ServletRequestEvent evt)
        {
        // EVT_INITIALIZED and EVT_DESTROYED are the only codes the switch in dispatch acts on.
        dispatch(EVT_INITIALIZED, evt);
        }

    /**
    * {@inheritDoc}
    */
    @Override
    public void requestDestroyed(ServletRequestEvent evt)
        {
        dispatch(EVT_DESTROYED, evt);
        }

// ---- accessors and mutators -----------------------------------------------

    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    protected ServletContext getServletContext()
        {
        return m_ctx;
        }

    protected Listeners getListeners()
        {
        return m_listeners;
        }

    /**
    * Initialize the accelerated event listener information on first use.
    *
    * @param evt  the request event object
    */
    protected void init(ServletRequestEvent evt)
        {
        // This is the same one-time set-up as the attribute listener. m_helper is written last and
        // acts as the marker.
        if (m_helper == null)
            {
            // create a session helper or obtain the existing instance
            ServletContext ctxOrig = evt.getServletContext();
            SessionHelper helper = SessionHelperManager.ensureSessionHelper(ctxOrig);

            // create a wrapped version of that ServletContext such that we can intercept other
            // related application usages on this ServletContext
            ServletContext ctx = SessionHelperManager.ensureWrappedServletContext(ctxOrig);

            Listeners listenersAll = helper.getListeners();
            EventListener[] alistenersAll = listenersAll.listeners();

            // The set of ServletRequestListeners is fixed at the first event. Listeners registered
            // with the helper later are not dispatched to.
            Listeners listeners = new Listeners();
            for (int i = 0, c = alistenersAll.length; i < c; i++)
                {
                EventListener listener = alistenersAll[i];

                if (listener instanceof ServletRequestListener)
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
    * @param evt     the ServletRequestEvent object
    */
    protected void dispatch(int nEvent, ServletRequestEvent evt)
        {
        // initialize
        init(evt);

        Listeners listeners = getListeners();
        // With no matching listeners, the request is not wrapped and no session is entered or
        // exited.
        if (!listeners.isEmpty())
            {
            SessionHelper helper = this.getSessionHelper();

            // A request event carries no response, so null is passed for it.
            ServletRequest req = helper.wrapServletRequest(evt.getServletRequest(), /*resp*/null);

            ServletContext ctx = this.getServletContext();
            evt = new ServletRequestEvent(ctx, req);

            // get the session ID and ask for the session to be mapped for the duration of the
            // servlet request
            if (req instanceof HttpServletRequest)
                {
                // getRequestedSessionId returns null when the client sent no session ID. That null
                // is passed to enterSession as is.
                String sId = ((HttpServletRequest) req).getRequestedSessionId();

                helper.enterSession(sId);
                }

            // The try begins only after the session has been entered. The release in finally
            // therefore covers every listener call, including a rethrown failure or an early stop.
            try
                {
                // Only the first RuntimeException is rethrown, after all listeners have run. It
                // propagates after the finally block has released the session.
                RuntimeException eFirst = null;
                for (EventListener listener : listeners.listeners())
                    {
                    ServletRequestListener srlisten = (ServletRequestListener) listener;

                    try
                        {
                        switch (nEvent)
                            {
                            case EVT_INITIALIZED:
                                srlisten.requestInitialized(evt);
                                break;
                            case EVT_DESTROYED:
                                srlisten.requestDestroyed(evt);
                                break;
                            }
                        }
                    catch (EventDeathException e)
                        {
                        // An EventDeathException ends delivery to the remaining listeners. The
                        // session is still released and any earlier failure is still rethrown.
                        break;
                        }
                    catch (RuntimeException e)
                        {
                        ctx.log(SessionHelper.PRODUCT_BANNER + ": " +
                                "ServletRequestListener encountered an exception while invoking an " +
                                "application listener: " + listener.getClass().getName(), e);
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
            finally
                {
                // release the session when the listeners have finished
                if (req instanceof HttpServletRequestWrapper)
                    {
                    // Release is driven by the session the wrapper holds now, not by the requested
                    // ID. Passing false for creation means no session is created just to be
                    // released.
                    HttpSession session = ((HttpServletRequestWrapper) req).getSession(/*create*/false, /*apiRetrieved*/false);

                    if (session != null)
                        {
                        // isNew is passed so the helper can tell whether this session was created
                        // during the request.
                        helper.exitSession(session.getId(), session.isNew());
                        }
                    }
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
