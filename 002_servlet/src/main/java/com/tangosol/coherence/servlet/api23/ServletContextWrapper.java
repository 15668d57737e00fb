package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperManager;
import com.tangosol.net.NamedCache;
import com.tangosol.util.Base;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.FilterEnumerator;
import com.tangosol.util.MapEvent;
import com.tangosol.util.MapListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextAttributeEvent;
import javax.servlet.ServletException;

/**
* The wrapped ServletContext provides the write-through attribute delivery
* mechanism for ServletContext attribute changes. When the context is
* clustered, attribute changes are published to a shared cache, and changes
* made by other nodes are delivered to the local context through a
* MapListener. To achieve its goal the ServletContextWrapper implements the
* ServletContext interface and wraps that of the underlying container.
*/
public class ServletContextWrapper
        implements ServletContext
    {
    // ----- constructors -------------------------------------------

    /**
    * Construct a ServletContextWrapper for the given SessionHelper and
    * container ServletContext.
    */
    public ServletContextWrapper(SessionHelper helper, ServletContext ctx)
        {
        // The versions and the clustered flag are read from the helper once, here, so later
        // changes in the helper are not seen by this wrapper.
        m_helper         = helper;
        m_ctx            = ctx;

        m_nVersionMajor  = helper.getServletContextMajorVersion();
        m_nVersionMinor  = helper.getServletContextMinorVersion();

        m_fClustered     = helper.isServletContextClustered();
        }

    // ----- interface  ---------------------------------------------

    /**
    * @see ServletContext#getAttribute
    *
    * Initializes the attribute cache during the first call to the servlet
    * context.
    *
    */
    public Object getAttribute(String sName)
        {
        // The first read opens the attribute cache and copies its entries into the container
        // context, so cluster-wide attributes are visible before the local lookup.
        ensureCluster();
        return getServletContext().getAttribute(sName);
        }

    /**
    * @see ServletContext#getAttributeNames
    */
    public Enumeration getAttributeNames()
        {
        ensureCluster();
        // Names rejected by NAME_FILTER are hidden from callers but stay in the container context.
        return new FilterEnumerator(getServletContext().getAttributeNames(), SessionHelper.NAME_FILTER);
        }

    /**
    * Retrieve a ServletContext for a particular context path.
    *
    * If the SessionHelper is strict, then this implementation will not allow
    * access to a Coherence*Web enabled ServletContext that has not been fully
    * initialized via SessionHelper; in that case null is returned. Otherwise
    * the uninitialized container ServletContext is returned and a warning is
    * logged.
    */
    public ServletContext getContext(String sUriPath)
        {
        SessionHelper  helper    = getSessionHelper();
        ServletContext ctxServer = getServletContext().getContext(sUriPath);
        ServletContext ctxWrapper;
        // A context already wrapped by SessionHelperManager is returned in preference to the raw
        // container context; null means the target has no wrapper yet.
        if ((ctxWrapper = SessionHelperManager.getWrappedServletContext(ctxServer)) == null)
            {
            // only a context configured with the coherence-sessioncollection-class
            // initialization parameter is considered to have Coherence*Web installed
            if (ctxServer != null &&
                ctxServer.getInitParameter("coherence-sessioncollection-class") != null)
                {
                // The message is only built when WARNING is loggable; otherwise sMsg stays null,
                // and every later append and the final log are skipped.
                String sMsg = LOGGER.isLoggable(Level.WARNING)
                            ? ("An attempt was made to retrieve the " +
                              "ServletContext with URI '" +
                              sUriPath + "'. " +
                              "It appears that this web application has Coherence*Web installed but has not been initialized. ")
                            : null;
                if (helper.isStrict())
                    {
                    if (sMsg != null)
                        {
                        sMsg += ("Access to this ServletContext will not be allowed until " +
                                 "it is fully initialized by the web container.");
                        }
                    // In strict mode an installed but uninitialized context is hidden by returning
                    // null instead of the container context.
                    ctxServer=null;
                    }
                else
                    {
                    if (sMsg != null)
                        {
                        sMsg += ("Any attempt to forward to or include resources in this " +
                                "application prior to its initialization may result in an exception being thrown. " +
                                "To prevent this from happening, modify the configuration of this web " +
                                "application so that it is initialized when it is loaded by the web container.");
                        }
                    }

                if (sMsg != null)
                    {
                    LOGGER.log(Level.WARNING, sMsg);
                    }
                }
            // This may be null, either from the container or from the strict branch above.
            return ctxServer;
            }
        return ctxWrapper;
        }

    /**
    * @see ServletContext
    */
    public String getInitParameter(String sName)
        {
        return getServletContext().getInitParameter(sName);
        }

    /**
    * @see ServletContext
    */
    public Enumeration getInitParameterNames()
        {
        //
        //  enumeration exclusion filter
        //
        return new FilterEnumerator(getServletContext().getInitParameterNames(), SessionHelper.NAME_FILTER);
        }

    /**
    * @see ServletContext
    */
    public int getMajorVersion()
        {
        // The version comes from the helper, not from the wrapped container context.
        return m_nVersionMajor;
        }

    /**
    * @see ServletContext
    */
    public String getMimeType(String sFile)
        {
        return getServletContext().getMimeType(sFile);
        }

    /**
    * @see ServletContext
    */
    public int getMinorVersion()
        {
        return m_nVersionMinor;
        }

    /**
    * @see ServletContext
    */
    public RequestDispatcher getNamedDispatcher(String sName)
        {
        return getServletContext().getNamedDispatcher(sName);
        }

    /**
    * @see ServletContext
    */
    public String getRealPath(String sPath)
        {
        return getServletContext().getRealPath(sPath);
        }

    /**
    * @see ServletContext
    */
    public RequestDispatcher getRequestDispatcher(String sPath)
        {
        // the cluster is intentionally not initialized here; request
        // dispatchers may be obtained before the cluster is fully operational
        return getServletContext().getRequestDispatcher(sPath);
        }

    /**
    * @see ServletContext
    */
    public URL getResource(String sPath)
            throws MalformedURLException
        {
        return getServletContext().getResource(sPath);
        }

    /**
    * @see ServletContext
    */
    public InputStream getResourceAsStream(String sPath)
        {
        return getServletContext().getResourceAsStream(sPath);
        }

    /**
    * @see ServletContext
    */
    public Set getResourcePaths(String sPath)
        {
        return getServletContext().getResourcePaths(sPath);
        }

    /**
    * @see ServletContext
    */
    public String getServerInfo()
        {
        String sInfo = getServletContext().getServerInfo();

        if (sInfo == null)
            {
            // A container that reports no server info yields, for example, "unknown 2.3".
            sInfo = "unknown " + getMajorVersion() + "." + getMinorVersion();
            }

        // reformat the info string so that the product banner is appended
        // to the parenthesized details, e.g.
        // Server/1.0 (Servlet 2.3; java 1.4)
        // becomes:
        // Server/1.0 (Servlet 2.3; java 1.4; <product banner>)
        int    ofParen  = sInfo.indexOf('(');
        String sServer  = ofParen < 0 ? sInfo :            sInfo.substring(0, ofParen);
        String sDetails = ofParen < 0 ? ""    : sInfo.substring(ofParen);

        // Only one trailing ")" is stripped, so the banner can be placed inside the closing
        // parenthesis.
        if (sDetails.endsWith(")"))
            {
            sDetails = sDetails.substring(0, sDetails.length() - 1);
            }

        // The separator is only added when there are details, so "Server/1.0" with no parentheses
        // becomes "Server/1.0 (<banner>)".
        String sSep     = sDetails.length() > 0 ? "; " : "";
        String sAppend  = SessionHelper.PRODUCT_BANNER;

        return sServer + " (" + sDetails + sSep + sAppend + ")";
        }

    /**
    * @see ServletContext
    */
    public Servlet getServlet(String sName)
            throws ServletException
        {
        return getServletContext().getServlet(sName);
        }

    /**
    * @see ServletContext
    */
    public String getServletContextName()
        {
        return getServletContext().getServletContextName();
        }

    /**
    * @see ServletContext
    */
    public Enumeration getServletNames()
        {
        return getServletContext().getServletNames();
        }

    /**
    * @see ServletContext
    */
    public Enumeration getServlets()
        {
        return getServletContext().getServlets();
        }

    /**
    * @see ServletContext
    */
    public void log(String sMsg)
        {
        getServletContext().log(sMsg);
        }

    /**
    * @see ServletContext
    */
    public void log(Exception e, String sMsg)
        {
        getServletContext().log(e, sMsg);
        }

    /**
    * @see ServletContext
    */
    public void log(String sMsg, Throwable e)
        {
        getServletContext().log(sMsg, e);
        }

    /**
    * @see ServletContext#removeAttribute
    */
    public void removeAttribute(String sName)
        {
        SessionHelper helper = getSessionHelper();
        // The name stays in the helper's ignore set for the local removal, the cache removal and
        // the event dispatch; finally clears it even when one of these throws.
        helper.addIgnoreAttributeName(sName);
        try
            {
            // getAttribute has already faulted in the cluster state; an absent attribute causes no
            // cache change and no event.
            Object oOrig = getAttribute(sName);
            if (oOrig != null)
                {
                ensureCluster();
                getServletContext().removeAttribute(sName);

                // if we are a clustered context, then we need to publish
                // the removal of this attribute to the attribute cache
                // so that attribute delivery to other nodes can occur
                if (isClustered())
                    {
                    // The local removal comes first, so when the cache reports this removal to the
                    // listener, entryDeleted finds nothing locally and does not remove it again.
                    getAttributeMap().remove(sName);
                    }

                // The removed event carries the value held before removal.
                ServletContextAttributeEvent evt = new ServletContextAttributeEvent(this, sName, oOrig);
                // event type 2: attribute removed
                helper.dispatchInternalAttributeEvent(2, evt);
                }
            }
        finally
            {
            helper.removeIgnoreAttributeName(sName);
            }
        }

    /**
    * @see ServletContext#setAttribute
    */
    public void setAttribute(String sName, Object oValue)
        {
        // A null value is handled as a removal, so it fires a removed event rather than an added
        // or replaced one.
        if (oValue == null)
            {
            // definitive convention from j2ee support on how to handle
            // setAttribute(name, null)
            removeAttribute(sName);
            return;
            }

        SessionHelper helper = getSessionHelper();
        helper.addIgnoreAttributeName(sName);
        try
            {
            // The old value is read before the set; it decides between the added and replaced
            // events.
            Object oOrig = getAttribute(sName);

            // attribute is not being removed; no need to check the
            // SessionHelper strictness
            ensureCluster();
            // The local set comes before the cache put, so the listener's equality check sees the
            // same value when the put is echoed back and skips a second set.
            getServletContext().setAttribute(sName, oValue);

            // if we are building a fault tolerant servlet context, then
            // we need to publish this attribute to the attribute cache
            // so that it can be delivered to other nodes. If IOError
            // faults occur, then eat them
            if (isClustered() && ExternalizableHelper.isSerializable(oValue))
                {
                // name filter all attributes published to grid
                if (SessionHelper.NAME_FILTER.evaluate(sName))
                    {
                    // Only serializable values whose names pass NAME_FILTER reach the cache; other
                    // values stay on this node, but their local events still fire.
                    try
                        {
                        getAttributeMap().put(sName, oValue);
                        }
                    catch (RuntimeException e)
                        {
                        // A failure caused by an IOException is swallowed, and the value remains
                        // only in the local context. Any other failure propagates after the local
                        // set has already happened.
                        if (!(Base.getOriginalException(e) instanceof IOException))
                            {
                            throw e;
                            }
                        }
                    }
                }

            // An attribute absent before the set gets an added event; an existing one gets a
            // replaced event.
            if (oOrig == null)
                {
                // use servlet API 2.3 event escalation; event type 1: attribute added
                ServletContextAttributeEvent evt = new ServletContextAttributeEvent(this, sName, oValue);
                helper.dispatchInternalAttributeEvent(1, evt);
                }
            else
                {
                // event type 3: attribute replaced
                ServletContextAttributeEvent evt = new ServletContextAttributeEvent(this, sName, oOrig);
                // The replaced event carries the previous value, not the new one.
                helper.dispatchInternalAttributeEvent(3, evt);
                }
            }
        finally
            {
            helper.removeIgnoreAttributeName(sName);
            }
        }

    // ----- Object API ---------------------------------------------

    /**
    * @return the wrapped ServletContext's hashcode
    */
    public int hashCode()
        {
        // hashCode and equals both delegate to the wrapped context, which keeps them consistent
        // with each other.
        return getServletContext().hashCode();
        }

    /**
    * Equality is defined by the wrapped ServletContext
    */
    public boolean equals(Object ctx)
        {
        // Only another wrapper can be equal; a bare container context is not equal even if it is
        // the one wrapped here.
        return ctx instanceof ServletContextWrapper &&
            this.getServletContext().equals(((ServletContextWrapper)ctx).getServletContext());
        }

    /**
    * @return a thorough description of this ServletContextWrapper
    */
    public String toString()
        {
        return "ServletContextWrapper (2.3)\n"
            + Base.indentString(getDescription(), "  ");
        }

    // ----- ServletContext 2.5 specific methods

    public String getContextPath() {
      return null;
    }

    // ----- ServletContextWrapper methods --------------------------

    /**
    * @return a description of the state of this ServletContextWrapper
    */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();
        sb.append("SessionHelper").append(getSessionHelper()   == null ? "==null" : "!=null")
          .append("\nMajorVersion=")      .append(getMajorVersion())
          .append("\nMinorVersion=")      .append(getMinorVersion())
          .append("\nClustered=")         .append(isClustered())

          .append("\nServletContext (wrapped)=")
                                          .append(Base.indentString(
                                              String.valueOf(getServletContext()),
                                              "  ", false))
          .append("\nAttributeMap=");

        // On a clustered context this opens the cache and faults it in, so even toString can touch
        // the cluster. The whole cache is then iterated.
        NamedCache cache = getAttributeMap();
        if (cache == null)
            {
            sb.append("null");
            }
        else
            {
            sb.append('(')
              .append(cache.getCacheName())
              .append(')');

            for (Iterator iter = cache.entrySet().iterator();
                iter.hasNext();)
                {
                Map.Entry entry = (Map.Entry) iter.next();
                sb.append('\n')
                  .append(Base.indentString(
                      String.valueOf(entry.getKey()),
                      "  ", true))
                  .append('=')
                  .append(Base.indentString(
                      String.valueOf(entry.getValue()),
                      "    ", false));
                }
            }

        sb.append("\n").append(SessionHelper.PRODUCT_BANNER);
        return sb.toString();
        }

    /**
    * @return the ServletContextWrapper SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * @return the wrapped ServletContext
    */
    protected ServletContext getServletContext()
        {
        return m_ctx;
        }

    /**
    * @return true iff the context is a clustered context
    */
    protected boolean isClustered()
        {
        return m_fClustered;
        }

    /**
    * Ensure that the ServletContext is "clustered". Once done, the
    * ServletContext is backed by the shared attribute cache.
    */
    protected synchronized void ensureCluster()
        {
        // Synchronized together with the null check, so the cache is opened and the listener
        // registered once per wrapper. The field is set last, so a non-null value means faulting
        // has finished.
        if (isClustered() && m_cacheAttributes == null)
            {
            // open the servlet context store (may activate it)
            NamedCache cache = getSessionHelper().getServletContextAttributeCache();

            // register a servlet context attribute listener that will allow
            // for attribute delivery from remote observers
            MapListener listener = instantiateServletContextMapListener();
            // The listener is registered before the copy, so changes made by other nodes during
            // faulting are not missed. Entries seen twice are screened by the listener's equality
            // and null checks.
            cache.addMapListener(listener);

            // accumulate the local state of the servlet context by
            // faulting in all of the existing attributes from the servlet
            // context store
            ServletContext ctx = getServletContext();
            for (Iterator iter = cache.entrySet().iterator();
                   iter.hasNext();)
                {
                Map.Entry entry = (Map.Entry) iter.next();
                String sKey     = (String) entry.getKey();
                Object oValue   = entry.getValue();

                // attributes that cannot be set are skipped
                try
                    {
                    // This sets on the container context directly, so faulted entries are not
                    // republished to the cache and no internal events are dispatched. A failing
                    // entry is skipped and the rest are still copied.
                    ctx.setAttribute(sKey, oValue);
                    }
                catch (Exception e)
                    {}
                }

            m_cacheAttributes = cache;
            }
        }

    /**
    * Return the observable map of servlet context attributes for this application.
    * This will be null for a servlet context that doesn't need to have
    * clustered servlet context support.
    *
    * @return the servlet context attributes cache
    */
    protected NamedCache getAttributeMap()
        {
        ensureCluster();
        // This is null when the context is not clustered.
        return m_cacheAttributes;
        }

    /**
    * Used to instantiate a MapListener for redistributing servlet context changes
    * as well as on a node local scope.
    *
    * @see ServletContextMapListener
    */
    protected MapListener instantiateServletContextMapListener()
        {
        // Subclasses can override this to supply a different listener; it is called once, from
        // ensureCluster.
        return new ServletContextMapListener();
        }

    /**
    * Provides write thru semantics on ServletContextAttributeEvent(s)
    *
    */
    public class ServletContextMapListener
            extends Base
            implements MapListener
        {
        /**
        * ServletContext modifications occur as a result of remote nodes publishing
        * their distributed attribute changes. Calling setAttribute on the context
        * will trigger local attribute listeners. Double transfer is avoided via
        * null or equals() checks
        */
        public void entryInserted(MapEvent evt)
            {
            ServletContext ctx = getServletContext();
            String         sName  = (String) evt.getKey();
            Object         oValue = evt.getNewValue();
            // When the local value already equals the new one, for example the echo of this node's
            // own put, nothing is set and local listeners do not fire again.
            if (!equals(ctx.getAttribute(sName), oValue))
                {
                ctx.setAttribute(sName, oValue);
                }
            }

        /**
        * @see MapListener::entryInserted
        */
        public void entryUpdated(MapEvent evt)
            {
            ServletContext ctx = getServletContext();
            String         sName  = (String) evt.getKey();
            Object         oValue = evt.getNewValue();
            if (!equals(ctx.getAttribute(sName), oValue))
                {
                ctx.setAttribute(sName, oValue);
                }
            }

        /**
        * @see MapListener::entryDeleted
        */
        public void entryDeleted(MapEvent evt)
            {
            ServletContext ctx = getServletContext();
            String         sName = (String) evt.getKey();

            // remote node has removed an attribute, we need to purge the
            // local copy to prevent double send. Null case prevents double
            // sends from occuring during cluster attribute faulting.
            if (ctx.getAttribute(sName) != null)
                {
                // The removal goes to the container context, not the wrapper, so it is not written
                // back to the cache.
                ctx.removeAttribute(sName);
                }
            }

        /**
        * @return the servlet context on this servlet node
        * @see ServletContextWrapper#getServletContext()
        */
        protected ServletContext getServletContext()
            {
            return m_ctx;
            }
        /**
         * The container context is captured once, when the listener is created.
         */
        private ServletContext m_ctx = ServletContextWrapper.this.getServletContext();
        }

    // ----- constants and variables --------------------------------

    /**
    * wrapped SessionHelper for this servlet context
    */
    private SessionHelper m_helper;

    /**
    * wrapped ServletContext
    */
    private ServletContext m_ctx;

    /**
    * SC major version
    */
    private int m_nVersionMajor;

    /**
    * SC minor version
    */
    private int m_nVersionMinor;

    /**
    * Whether this servlet context is clustered, as reported by the
    * SessionHelper.
    */
    private boolean m_fClustered;

    /**
    * Shared servlet context state.
    *
    * @see isClustered()
    * @see getAttributeMap()
    */
    private NamedCache                 m_cacheAttributes;

    /**
    * Static Logger
    */
    private final static Logger LOGGER = Logger.getLogger(ServletContextWrapper.class.getName());
    }
