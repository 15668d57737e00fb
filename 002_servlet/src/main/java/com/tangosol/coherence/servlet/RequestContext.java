package com.tangosol.coherence.servlet;

import com.tangosol.util.Base;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The (wrapped) request and response being serviced. Its reference count is
 * kept in the request attribute {@link SessionHelper#REQ_ATTR_COUNT}, so a
 * filter and a servlet that service the same request enter its session once.
 */
public class RequestContext
        extends Base
    {
    /**
     * Construct a RequestContext for the given request and response.
     */
    public RequestContext(SessionHelper sessionHelper, ServletRequest request, ServletResponse response)
        {
        m_helper   = sessionHelper;
        m_request  = request;
        m_response = response;
        }

    /**
     * @return the request
     */
    public ServletRequest getServletRequest()
        {
        return m_request;
        }

    /**
     * @return the response
     */
    public ServletResponse getServletResponse()
        {
        return m_response;
        }

    /**
     * @return the reference count after incrementing it
     */
    public int incReferenceCount()
        {
        int c = getReferenceCount() + 1;
        m_request.setAttribute(SessionHelper.REQ_ATTR_COUNT, Integer.valueOf(c));
        return c;
        }

    /**
     * @return the reference count after decrementing it
     */
    public int decReferenceCount()
        {
        int c = Math.max(0, getReferenceCount() - 1);
        if (c == 0)
            {
            m_request.removeAttribute(SessionHelper.REQ_ATTR_COUNT);
            }
        else
            {
            m_request.setAttribute(SessionHelper.REQ_ATTR_COUNT, Integer.valueOf(c));
            }
        return c;
        }

    /**
     * @return a description of this context
     */
    protected String getDescription()
        {
        return "ReferenceCount=" + getReferenceCount()
               + "\nServletRequest=" + indentString(String.valueOf(m_request), "  ", false)
               + "\nSessionHelper" + (m_helper == null ? "==null" : "!=null");
        }

    /**
     * {@inheritDoc}
     */
    public String toString()
        {
        return "RequestContext\n" + indentString(getDescription(), "  ");
        }

    private int getReferenceCount()
        {
        Object o = m_request.getAttribute(SessionHelper.REQ_ATTR_COUNT);
        return o instanceof Integer ? ((Integer) o).intValue() : 0;
        }

    private final SessionHelper   m_helper;
    private final ServletRequest  m_request;
    private final ServletResponse m_response;
    }
