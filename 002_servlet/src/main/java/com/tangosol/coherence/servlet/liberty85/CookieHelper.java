package com.tangosol.coherence.servlet.liberty85;

import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.coherence.servlet.SessionHelperFactory;
import com.tangosol.net.cache.LocalCache;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* Extended SessionHelper that can split off a suffix from the incoming
* cookie value.
*/
public class CookieHelper
    extends SessionHelper
    {
    // ----- constructor ----------------------------------------------

    public CookieHelper(SessionHelperFactory factory, ServletContext ctx)
        {
        // The base constructor receives this factory and context; all Liberty prefix and suffix
        // settings are read later, in configure.
        super(factory, ctx);
        }

    // ----- SessionHelper interface ----------------------------------

    @Override
    protected void configure()
        {
        // Base configuration runs first; the prefix, separator and suffix fields below stay null
        // until configurePrefixAndSuffix runs, and every encode and decode method reads them.
        super.configure();
        configurePrefixAndSuffix();
        }

    /**
    * Get the session id from an incoming cookie.  Note: overridden
    * because Liberty incorporates a configurable prefix and also
    * combines the generated session id with the cloneId to provide
    * session affinity.
    *
    * @param req  the HttpServletRequest
    *
    * @return the session id from the cookie
    */
    public String decodeCookie(HttpServletRequest req)
        {
        String sSessionId = super.decodeCookie(req);

        // strip sessionIdPrefix
        int sessionIdPrefixLength = getSessionIdPrefix().length();
        // An id no longer than the prefix is returned unchanged, prefix and any suffix included.
        // The prefix is removed by length only; its characters are not compared.
        if (sSessionId != null &&
            sSessionId.length() > sessionIdPrefixLength)
            {
            sSessionId = sSessionId.substring(sessionIdPrefixLength);

            // With the defaults, a cookie of "0000abc:clone1" becomes "abc:clone1" here, then id
            // "abc" with suffix "clone1". The first separator found splits id from suffix.
            if(isAffinityConfigured())
                {
                // check for cloneId suffix if affinity is configured
                int ofSeparator = sSessionId.indexOf(getSuffixSeparator());
                if(ofSeparator >= 0)
                    {
                    String sServerSuffix = getAffinitySuffix();
                    String sSessionSuffix =
                        sSessionId.substring(ofSeparator+1);

                    // remove the suffix from the session id.
                    sSessionId = sSessionId.substring(0, ofSeparator);

                    // The flag is keyed by the bare id, so encodeCookie can find it when it is
                    // called with that same id.
                    if(!sSessionSuffix.equals(sServerSuffix))
                        {
                        // SessionSuffix != ServerSuffix, this means that the
                        // cookie suffix does not match the server, also known
                        // as a failover scenario, mark this session id as such.
                        m_cacheFailover.put(sSessionId, sSessionSuffix);
                        }
                    }
                }
            }

        return sSessionId;
        }

    /**
    * Encode the cookie value.  Overridden because Liberty needs to add
    * a prefix and a cloneId for session.
    *
    * @param req   the HttpServletRequest
    * @param resp  the HttpServletResponse
    * @param sId   the session id to encode
    * @param fNew  true if the cookie is to be treated as new
    */
    public void encodeCookie(HttpServletRequest  req,
                             HttpServletResponse resp,
                             String              sId,
                             boolean             fNew)
        {
        // the failover cache is keyed by the bare session id
        String sIdBare = sId;

        // add the sessionIdPrefix
        sId = getSessionIdPrefix() + sId;

        // The flag is checked and cleared only while affinity is configured; with affinity off,
        // flagged entries are left in place.
        if(isAffinityConfigured())
            {
            // add the cloneId if affinity is configured
            sId = sId + getSuffixSeparator() +
                    getAffinitySuffix();

            // Remove any flagged session id
            if(m_cacheFailover.remove(sIdBare) != null)
                {
                // this id was flagged as a failover event, so the
                // session id is set on the response again.
                fNew = true;
                }
            }

        // With the defaults, id "abc" is sent as "0000abc:clone1".
        super.encodeCookie(req, resp, sId, fNew);
        }

    /**
    * Decode the specified URI into a session ID.
    *
    * @param uri  the specified URI
    *
    * @return a session id specified by the encoded URI components or null
    */
    protected String decodeUri(String uri)
        {
        String sSessionId = super.decodeUri(uri);

        // strip sessionIdPrefix
        int sessionIdPrefixLength = getSessionIdPrefix().length();
        if (sSessionId != null &&
            sSessionId.length() > sessionIdPrefixLength)
            {
            sSessionId = sSessionId.substring(sessionIdPrefixLength);

            if(isAffinityConfigured())
                {
                // check for cloneId suffix if affinity is configured
                int ofSeparator = sSessionId.indexOf(getSuffixSeparator());
                // Unlike decodeCookie, a suffix in the URL that does not match this server is
                // dropped without being flagged for failover.
                if(ofSeparator >= 0)
                    {
                    // remove the suffix from the session id.
                    sSessionId = sSessionId.substring(0, ofSeparator);
                    }
                }
            }
        return sSessionId;
        }

    /**
    * Encode the URL with the session id.  Overridden because Liberty needs
    * to add a prefix and a cloneId to the session id.
    *
    * @param  sUrl  the outgoing URL
    * @param  sId   the session id to append
    *
    * @return the encoded URL
    */
    protected String encodeUrl(String sUrl, String sId)
        {
        // URLs carry the same prefix and suffix format as cookies, so decodeUri can take them
        // apart the same way.
        sId = getSessionIdPrefix() + sId;

        if(isAffinityConfigured())
            {
            // add the cloneId if affinity is configured
            sId = sId + getSuffixSeparator() +
                    getAffinitySuffix();
            }
        return super.encodeUrl(sUrl, sId);
        }

    // ----- helper methods -------------------------------------------

    /**
    * Get the configuration values for Liberty
    */
    protected void configurePrefixAndSuffix()
        {
        // An empty prefix makes the strip steps in decodeCookie and decodeUri a no-op.
        m_sSessionIdPrefix = System.getProperty(
                "coherence.web.liberty.sessionid.prefix", "0000");

        m_sSuffixSeparator = System.getProperty(
                "coherence.web.liberty.suffix.separator", ":");

        // The suffix falls back to the "cloneId" system property; if neither is set, it is null
        // and affinity is off.
        m_sAffinitySuffix = System.getProperty(
            "coherence.web.liberty.suffix",
            System.getProperty("cloneId"));

        // The separator always has a default, so affinity is on exactly when a suffix was found.
        m_fUseAffinity = m_sSuffixSeparator != null && m_sAffinitySuffix != null;
        }

    /**
    * Get the Liberty cloneId
    *
    * @return the Liberty affinity suffix
    */
    public String getAffinitySuffix()
        {
        return m_sAffinitySuffix;
        }

    /**
    * Get the String that is to separate the suffix from the session id.
    *
    * @return the suffix separator
    */
    public String getSuffixSeparator()
        {
        return m_sSuffixSeparator;
        }

    /**
    * Returns whether the Liberty session affinity is configured
    *
    * @return true if Liberty session affinity is configured
    */
    public boolean isAffinityConfigured()
        {
        return m_fUseAffinity;
        }

    /**
    * Return the value used as a prefix to the generated session id.
    *
    * @return the session id prefix String value
    */
    public String getSessionIdPrefix()
        {
        return m_sSessionIdPrefix;
        }

    // Holds the session id's that have been flagged as having the cloneId
    // out of sync with the server.  This value is provided so that the response
    // will return a new session id for the browser so that the next request will
    // contain the correct cloneId.
    private LocalCache m_cacheFailover = new LocalCache(128);
    private String m_sAffinitySuffix;
    private String m_sSuffixSeparator;
    private boolean m_fUseAffinity;
    private String m_sSessionIdPrefix;
    }
