package com.tangosol.coherence.servlet;

import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Makes the SessionHelper of a web application and the wrappers it hands to
 * the application; named by the context parameter coherence-factory-class.
 */
public interface SessionHelperFactory
    {
    SessionHelper instantiateSessionHelper(ServletContext ctx);

    ServletContext instantiateServletContext();

    HttpSessionContext instantiateHttpSessionContext();

    FilterConfig instantiateFilterConfig(FilterConfig cfg);

    ServletConfig instantiateServletConfig(ServletConfig cfg);

    HttpServletRequest instantiateHttpServletRequest(HttpServletRequest req,
            HttpServletResponse res, String sSessionId, boolean fCookie, boolean fUrl);

    HttpServletResponse instantiateHttpServletResponse(HttpServletRequest req, HttpServletResponse res);

    HttpSession instantiateHttpSession(HttpSessionCollection collection);

    HttpSession instantiateHttpSession(HttpSessionCollection collection, String sId);
    }
