package com.tangosol.coherence.servlet;

import java.util.Map;
import java.util.WeakHashMap;
import javax.servlet.ServletContext;

/**
 * Keeps one {@link SessionHelper} per web application (servlet context),
 * made by the factory named in the context parameter coherence-factory-class.
 */
public abstract class SessionHelperManager
    {
    /**
     * Return the SessionHelper of the context, making and configuring it on
     * first use.
     */
    public static SessionHelper ensureSessionHelper(ServletContext ctx)
        {
        synchronized (s_mapHelper)
            {
            SessionHelper helper = s_mapHelper.get(ctx);
            if (helper == null)
                {
                SessionHelperFactory factory = instantiateFactory(ctx);
                helper = factory.instantiateSessionHelper(ctx);
                helper.configure();
                s_mapHelper.put(ctx, helper);
                }
            return helper;
            }
        }

    /**
     * @return the Coherence*Web wrapper of the context
     */
    public static ServletContext ensureWrappedServletContext(ServletContext ctx)
        {
        return ensureSessionHelper(ctx).getServletContext();
        }

    /**
     * @return the Coherence*Web wrapper of the context, or null if it has none
     */
    public static ServletContext getWrappedServletContext(ServletContext ctx)
        {
        return ctx == null ? null : (ServletContext) ctx.getAttribute(SessionHelper.CTX_ATTR_CONTEXT);
        }

    /**
     * Instantiate the configured factory; by default the one for the
     * context's Servlet API version.
     */
    protected static SessionHelperFactory instantiateFactory(ServletContext ctx)
        {
        String sClass = ConfigurationImpl.getStringValue(SessionHelper.CTX_INIT_FACTORY);
        if (sClass == null)
            {
            sClass = ctx.getInitParameter(SessionHelper.CTX_INIT_FACTORY);
            }
        if (sClass == null || sClass.trim().length() == 0)
            {
            int nVersion = ctx.getMajorVersion() * 10 + ctx.getMinorVersion();
            sClass = nVersion >= 25 ? "com.tangosol.coherence.servlet.api25.DefaultFactory"
                   : nVersion == 24 ? "com.tangosol.coherence.servlet.api24.DefaultFactory"
                   : "com.tangosol.coherence.servlet.api23.DefaultFactory";
            }
        try
            {
            return (SessionHelperFactory) Class.forName(sClass.trim()).getDeclaredConstructor().newInstance();
            }
        catch (Exception e)
            {
            throw new IllegalStateException("Unable to instantiate the factory " + sClass + ": " + e, e);
            }
        }

    /**
     * The SessionHelper of each context.
     */
    private static final Map<ServletContext, SessionHelper> s_mapHelper =
            new WeakHashMap<ServletContext, SessionHelper>();
    }
