package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;
import com.tangosol.util.IteratorEnumerator;
import com.tangosol.util.NullImplementation;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
* Servlet API-version specific implementation of the HttpSessionContext, for
* the Servlet 2.3+ API.
*/
public class HttpSessionContextImpl
        extends Base
        implements HttpSessionContext
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpSessionContext for the given SessionHelper.
    * 
    * @param helper   the SessionHelper that is wrapping this object
    * @param fStrict  true if HttpSessionContext should have empty enumeration
    */
    public HttpSessionContextImpl(SessionHelper helper, boolean fStrict)
        {
        // The DefaultFactory passes true whenever the helper has the session context disabled.
        // This assignment always replaces the field's default of true.
        m_helper = helper;
        m_fStrict = fStrict;
        }

    // ----- HttpSessionContext interface -----------------------------------

    /**
    * {@inheritDoc}
    */
    public Enumeration getIds()
        {
        // Strict mode returns an empty enumeration. Otherwise every id in the clustered collection
        // is listed, not just those seen by this request.
        return isStrict() ?
            NullImplementation.getEnumeration() :
            new IteratorEnumerator(getSessionHelper().getHttpSessionCollection()
                    .iterateIds());
        }

    /**
    * {@inheritDoc}
    */
    public HttpSession getSession(String sId)
        {
        // Strict mode returns null for every id. Otherwise the session is obtained through
        // ensureHttpSession for that id.
        return isStrict() ?
            null : getSessionHelper().ensureHttpSession(sId);
        }

    // ----- debugging ------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "HttpSessionContextImpl (2.3)\n" +
            Base.indentString(getDescription(), "  ");
        }

    /**
    * Provide a human readable portion of the description of the
    * HttpSessionContextImpl.
    *
    * @return a description of the HttpSessionContextImpl
    */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();

        // Reports whether the helper is set and whether strict mode is on.
        sb.append("SessionHelper").append(getSessionHelper() == null
                ? "==null"
                : "!=null")
          .append("\nStrict (disallows session enumeration)=").append(isStrict());

        return sb.toString();
        }

    // ----- helpers --------------------------------------------------------

    /**
    * Return the SessionHelper controlling this HttpSessionContext.
    *
    * @return the SessionHelper
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Return whether or not this HttpSessionContext has to disallow listing of
    * session keys.
    *
    * @return true if HttpSessionContext should have empty enumeration
    */
    protected boolean isStrict()
        {
        return m_fStrict;
        }

    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper controlling this HttpSessionContext.
    */
    private SessionHelper m_helper;

    /**
    * True if HttpSessionContext should have empty enumeration
    */
    private boolean  m_fStrict = true;
    }
