package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* An HttpRequestContext represents an SPI for HTTP request handling.
*/
public class HttpRequestContext
        extends RequestContext
    {
    /**
    * Construct an HttpRequestContext for the given request and response.
    */
    public HttpRequestContext(SessionHelper sessionHelper,
            HttpServletRequest request, HttpServletResponse response)
        {
        // The constructor accepts only HTTP request and response types, so the casts in the
        // getters below hold for the objects passed here.
        super(sessionHelper, request, response);
        }

    /**
    * Return the HttpServletRequest object.
    *
    * @return the HttpServletRequest object
    */
    public HttpServletRequest getHttpServletRequest()
        {
        return (HttpServletRequest) getServletRequest();
        }

    /**
    * Return the HttpServletResponse object.
    *
    * @return the HttpServletResponse object
    */
    public HttpServletResponse getHttpServletResponse()
        {
        return (HttpServletResponse) getServletResponse();
        }

    /**
    * Return a detailed description of this HttpRequestContext.
    *
    * @return a detailed description of this HttpRequestContext
    */
    @Override
    public String toString()
        {
        // The description is indented by two spaces under a first line naming the class.
        return "HttpRequestContext\n"
           + indentString(getDescription(), "  ");
        }
    }
