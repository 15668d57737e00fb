package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Servlet API-version specific implementation of the wrapped
* HttpServletResponse, for the Servlet 2.3+ API.
*/
public class HttpServletResponseWrapper
        extends javax.servlet.http.HttpServletResponseWrapper
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Construct an HttpServletResponse for the given SessionHelper.
    *
    * @param helper  the SessionHelper that is wrapping this object
    * @param req     the HttpServletRequest for this response
    * @param res     the wrapped HttpServletResponse
    */
    public HttpServletResponseWrapper(SessionHelper helper,
            HttpServletRequest req, HttpServletResponse res)
        {
        // The container's response becomes getResponse(); methods not overridden here delegate to
        // it.
        super(res);
        m_helper = helper;
        // The request is kept only so the helper's encodeUrl can see it.
        m_req    = req;
        }

    // ----- HttpServletResponse interface ----------------------------------

    /**
    * {@inheritDoc}
    * <p>
    * Applies the session id encoding used by the SessionHelper to the
    * provided URL.
    */
    public String encodeRedirectURL(String sUrl)
        {
        SessionHelper helper = getSessionHelper();

        // With encoding disabled the URL is returned unchanged. No session id is added, either by
        // the container or by the helper.
        if (helper.isSessionIdEncodingEnabled())
            {
            // Exactly one encoder runs: either the wrapped response's or the helper's, never both.
            if (helper.isUseDefaultSessionIdEncoding())
                {
                // defer encoding to wrapped response
                sUrl = getHttpServletResponse().encodeRedirectURL(sUrl);
                }
            else
                {
                // perform encoding with the SessionHelper
                sUrl = helper.encodeUrl(sUrl,
                    getHttpServletRequest());
                }
            }

        return sUrl;
        }

    /**
    * Alias (pre-dated spec) version of encodeRedirectURL().
    */
    public String encodeRedirectUrl(String sUrl)
        {
        // The old-named alias routes to encodeRedirectURL, so only the spec-named method decides
        // the encoding.
        return encodeRedirectURL(sUrl);
        }

    /**
    * {@inheritDoc}
    *
    * @see #encodeRedirectURL
    */
    public String encodeURL(String sUrl)
        {
        SessionHelper helper = getSessionHelper();

        // Same rules as encodeRedirectURL. With helper encoding, plain and redirect URLs go
        // through the same helper.encodeUrl call.
        if (helper.isSessionIdEncodingEnabled())
            {
            if (helper.isUseDefaultSessionIdEncoding())
                {
                // defer encoding to wrapped response
                sUrl = getHttpServletResponse().encodeURL(sUrl);
                }
            else
                {
                // perform encoding with the SessionHelper
                sUrl = helper.encodeUrl(sUrl,
                    getHttpServletRequest());
                }
            }

        return sUrl;
        }

    /**
    * Alias (pre-dated spec) version of encodeURL().
    */
    public String encodeUrl(String sUrl)
        {
        // The old-named alias routes to encodeURL, so only the spec-named method decides the
        // encoding.
        return encodeURL(sUrl);
        }

    // ----- debugging ------------------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String toString()
        {
        return "HttpServletResponseWrapper (2.3)\n" +
            Base.indentString(getDescription(), "  ");
        }

    /**
    * Provide a human readable portion of the description of the
    * HttpServletResponseWrapper.
    *
    * @return a description of the HttpServletResponseWrapper
    */
    protected String getDescription()
        {
        StringBuilder sb = new StringBuilder();

        sb.append("HttpServletResponse=").append(Base.indentString(
            String.valueOf(getHttpServletResponse()), "  ", false));

        return sb.toString();
        }
    
    // ----- helpers --------------------------------------------------------

    /**
    * Return the SessionHelper controlling this HttpServletResponse.
    *
    * @return the SessionHelper
    */
    public SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Return the corresponding HttpServletRequest for this HttpServletResponse.
    *
    * @return the HttpServletRequest
    */
    public HttpServletRequest getHttpServletRequest()
        {
        // The request given at construction, used only for the helper's encoding.
        return m_req;
        }

    /**
    * Return the wrapped HttpServletResponse.
    *
    * @return the wrapped HttpServletResponse
    */
    public HttpServletResponse getHttpServletResponse()
        {
        return (HttpServletResponse) getResponse();
        }

    // ----- data members ---------------------------------------------------

    /**
    * The SessionHelper controlling this HttpServletResponse.
    */
    private SessionHelper m_helper;

    /**
    * The corresponding HttpServletRequest for this HttpServletResponse.
    */
    private HttpServletRequest m_req;
    }
