/*
 * Same as the Tomcat 5.5 factory but built on the api25 default factory. instantiateSessionHelper
 * creates a CookieHelper and stores the context and helper on this factory, and toString labels
 * the factory for the log.
 */
package com.tangosol.coherence.servlet.tomcat60;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.tomcat55.CookieHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
* Factory for the default (Tomcat 6.0 extensions) implementations of the 
* SessionHelper classes.
*/
public class DefaultFactory
        extends com.tangosol.coherence.servlet.api25.DefaultFactory
    {
    /**
     * {@inheritDoc}
     */
    @Override
    public SessionHelper instantiateSessionHelper(ServletContext ctx)
        {
        LOGGER.log(Level.INFO, toString() + ": creating SessionHelper");

        azzert(ctx != null);

        // store the ServletContext into the factory
        azzert(getServletContext() == null && getSessionHelper() == null);
        
        // The context attribute is read and cast even when the system property is set, because the
        // default argument is evaluated first, so a non-String attribute fails with
        // ClassCastException.
        String sJvmRoute = System.getProperty("jvmRoute", 
                (String) ctx.getAttribute("coherence-tomcat-jvmroute"));
        CookieHelper helper = new CookieHelper(this, ctx, sJvmRoute);
        setServletContext(ctx);
        setSessionHelper(helper);

        return helper;
        }

    // ----- Object interface ----- //
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
        {
        // The description is indented two spaces so that multi-line text sits under the version
        // header.
        return "DefaultFactory (Tomcat 6.0)\n" + indentString(getDescription(), "  ");
        }

    // log output facility
    private static final Logger LOGGER = 
            Logger.getLogger(DefaultFactory.class.getName());
    }
