package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.run.component.EventDeathException;
import com.tangosol.util.Base;
import com.tangosol.util.Listeners;

import java.util.EventListener;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
* ServletContextListener JavaEE interface implementation wrapper which takes
* care of exception handling and insures that servlet context is initialized
* properly as of the first event, dispatching to the application listeners
* configured in the "coherence-eventlisteners" context parameter.
*/
public class ServletContextListenerImpl
        extends Base
        implements ServletContextListener
    {
    // ---- ServletContextListener interface ----------------------------

    /**
    * Notification that the web application initialization process is
    * starting.
    *
    * @param evt  servlet context event
    */
    public void contextInitialized(ServletContextEvent evt)
        {
        // eFirst keeps the first exception from init. Later listener exceptions do not replace it,
        // and every listener still runs.
        Exception        eFirst = null;
        ServletContext   ctx    = getServletContext();

        // init runs only when m_ctx is unset, which is before the first event and after
        // contextDestroyed clears it.
        if (ctx == null)
            {
            eFirst = init(evt);
            ctx = getServletContext();
            azzert(ctx != null);
            }

        // allow the session helper to initialize first
        getSessionHelper().contextInitialized();

        // dispatch to actual user code
        Listeners listeners = getListeners();
        if (!listeners.isEmpty())
            {
            // Listeners receive a new event carrying the context wrapped in init, not the
            // container's own event.
            ServletContextEvent evtWrapped = new ServletContextEvent(ctx);
            EventListener[]     alisteners = listeners.listeners();
            int                 c          = alisteners.length;

            for (int i = 0; i < c; ++i)
                {
                ServletContextListener listener =
                        (ServletContextListener) alisteners[i];

                try
                    {
                    listener.contextInitialized(evtWrapped);
                    }
                catch (EventDeathException e)
                    {
                    // EventDeathException stops dispatch to the remaining listeners. It is neither
                    // recorded nor rethrown.
                    break;
                    }
                catch (RuntimeException e)
                    {
                    // Any other runtime exception is logged and dispatch continues. Only the first
                    // one recorded is thrown after the loop.
                    ctx.log(SessionHelper.PRODUCT_BANNER
                            + ": ServletContextListener encountered an "
                            + "exception while initializating an application "
                            + "listener: " + listener.getClass().getName(), e);

                    if (eFirst == null)
                        {
                        eFirst = e;
                        }
                    }
                }
            }

        if (eFirst != null)
            {
            // For example, if one class failed to instantiate and a listener later threw, the
            // instantiation exception is the one thrown.
            throw ensureRuntimeException(eFirst);
            }
        }

    /**
    * Notification that the servlet context is about to be shut down.
    *
    * @param evt  servlet context event
    */
    public void contextDestroyed(ServletContextEvent evt)
        {
        try
            {
            Exception        eFirst = null;
            ServletContext ctx = getServletContext();

            if (ctx == null)
                {
                eFirst = init(evt);
                ctx = getServletContext();

                azzert(ctx != null);
                }

            // dispatch to actual user code, in reverse order
            Listeners listeners = getListeners();
            if (!listeners.isEmpty())
                {
                ServletContextEvent evtWrapped = new ServletContextEvent(ctx);
                EventListener[]     alisteners = listeners.listeners();

                // Listeners are destroyed in reverse order, so the last one initialized is
                // destroyed first.
                for (int i = alisteners.length - 1; i >= 0; --i)
                    {
                    ServletContextListener listener =
                            (ServletContextListener) alisteners[i];

                    try
                        {
                        listener.contextDestroyed(evtWrapped);
                        }
                    catch (EventDeathException e)
                        {
                        break;
                        }
                    catch (RuntimeException e)
                        {
                        ctx.log(SessionHelper.PRODUCT_BANNER
                                + ": ServletContextListener encountered an "
                                + "exception while destroying an application "
                                + "listener: " + listener.getClass().getName(),
                                e);

                        if (eFirst == null)
                            {
                            eFirst = e;
                            }
                        }
                    }
                }

            // The helper shuts down after the user listeners. This mirrors startup, where it
            // initializes before them.
            getSessionHelper().contextDestroyed();

            if (eFirst != null)
                {
                throw ensureRuntimeException(eFirst);
                }
            }
        finally
            {
            // The fields are cleared even when an exception escapes. A later event therefore runs
            // init again from scratch.
            m_listeners = null;
            m_ctx       = null;
            m_helper    = null;
            }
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
    * Return ServletContext.
    *
    * @return ServletContext
    */
    protected ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
    * Return application listeners.
    *
    * @return Listeners
    */
    protected Listeners getListeners()
        {
        return m_listeners;
        }

    /**
    * Initialize context listener, instantiating the configured application
    * listeners and returning the first exception encountered.  Generally,
    * there are two use cases:
    * - contextInitialized event, where exception should be thrown as
    *   terminating;
    * - contextDestroyed event, where exception should only be logged since
    *   the context is destroyed anyway.
    *
    * @param evt  servlet context event
    *
    * @return the first exception encountered; null if there was none or
    *         the listener was already initialized
    */
    protected Exception init(ServletContextEvent evt)
        {
        // A second call returns null without instantiating anything, so instantiation errors are
        // reported only once.
        if (m_ctx != null)
            {
            return null;
            }

        Exception eFirst = null;

        azzert(evt != null);
        azzert(evt.getServletContext() != null);

        ServletContext ctx    = evt.getServletContext();
        SessionHelper  helper = SessionHelperManager.ensureSessionHelper(ctx);

        // this wraps the servlet context to make sure that exceptions for
        // unsupported methods are not thrown for servers with support for
        // later API releases than 23.
        ctx = SessionHelperManager.ensureWrappedServletContext(ctx);

        azzert(helper != null);
        azzert(ctx != null);

        // instantiate the configured application listener classes
        Listeners listeners = new Listeners();
        // The value is a comma-separated list of class names, each trimmed, with blank entries
        // skipped. For example, " a.B , ,c.D" yields two classes.
        String    sListeners = ctx.getInitParameter("coherence-eventlisteners");

        if (sListeners != null)
            {
            String[] asListener = parseDelimitedString(sListeners, ',');
            for (int i = 0, c = asListener.length; i < c; ++i)
                {
                String sListener = asListener[i].trim();

                if (sListener.length() > 0)
                    {
                    try
                        {
                        // Each class needs a public no-argument constructor. A class that fails,
                        // including one that is not an EventListener, is logged and skipped while
                        // the rest still load.
                        listeners.add((EventListener) Class.forName(
                                sListener).newInstance());
                        }
                    catch (Exception e)
                        {
                        ctx.log(SessionHelper.PRODUCT_BANNER
                                + ": ServletContextListener encountered an "
                                + "exception while instantiating application "
                                + "listener class: " + sListener, e);

                        if (eFirst == null)
                            {
                            eFirst = e;
                            }
                        }
                    }
                }
            }

        // The helper receives every configured listener, whatever its type. Only
        // ServletContextListener instances are kept for dispatch here.
        helper.setListeners(listeners);

        Listeners listenersCtx = new Listeners();
        EventListener[] alisteners = listeners.listeners();
        for (int i = 0, c = alisteners.length; i < c; ++i)
            {
            EventListener listener = alisteners[i];

            if (listener instanceof ServletContextListener)
                {
                listenersCtx.add(listener);
                }
            }

        // These fields are assigned last, so a non-null m_ctx means init completed. A failed
        // assertion above leaves the listener uninitialized.
        m_ctx       = ctx;
        m_listeners = listenersCtx;
        m_helper    = helper;

        return eFirst;
        }

    // ---- data members ------------------------------------------------

    /**
    * Our SessionHelper.
    */
    private SessionHelper m_helper;

    /**
    * ServletContext we are attached to.
    */
    private ServletContext m_ctx;

    /**
    * Listeners that this listener is dispatching events to.
    */
    private Listeners m_listeners;
    }
