package com.tangosol.coherence.servlet;

/**
* A HttpSessionModel represents an SPI for a model that is the backing model
* of an HttpSession.
 */
public interface HttpSessionModel
    {
    // ----- attributes -----------------------------------------------------

    /**
    * Return an attribute value.
    *
    * @param sName  the attribute name
    *
    * @return an object that represents the attribute value
    */
    Object getAttribute(String sName);

    /**
    * Return a String array of attribute names.
    *
    * @return a String array of attribute names
    */
    String[] getAttributeNameArray();

    /**
    * Return the creation time of the HttpSession.
    *
    * @return the creation time of the HttpSession
    */
    long getCreationTime();

    /**
    * Return the session id associated with the HttpSession.
    *
    * @return the session id associated with the HttpSession
    */
    String getId();

    /**
    * Return the last access time of the HttpSession or the creation time if
    * the HttpSession has not been accessed.
    *
    * @return the last access time of the HttpSession
    */
    long getLastAccessedTime();

    /**
     * Return the count of how many times this session is in use.
     *
     * @return the count of how many times this session is in use
     */
    int getReferenceCount();

    /**
    * Return the maximum length of time (in seconds) for which this
    * HttpSession will be maintained by the servlet container.
    *
    * @return the maximum length of time (in seconds) for which this
    *         HttpSession will be maintained by the servlet container
    */
    int getMaxInactiveInterval();

    /**
    * Return true iff this session would be expired at the time of this call.
    *
    * @return true if this session should be considered expired
    */
    boolean isExpired();

    /**
    * Return true iff this HttpSession is new.
    *
    * @return true iff this HttpSession is new
    */
    boolean isNew();

    /**
    * Return true iff this session model can be used.
    *
    * @return true iff this session model can be used
    */
    boolean isUsable();

    /**
    * Return true iff the underlying HttpSession is valid.
    *
    * @return true iff the underlying HttpSession is valid
    */
    boolean isValid();

    /**
    * Clears the value of the named attribute previously added to the HttpSession.
    *
    * @param  sName  the name of the attribute to clear
    */
    void removeAttribute(String sName);

    /**
     * Notify the model that the session has been returned after a request
     * has finished using it.
     */
    void sessionReturned();

    /**
    * Sets the value of the named attribute that is associated with the
    * HttpSession.
    *
    * @param  sName  the name of the attribute to set
    * @param  value  the value of the attribute to set
    */
    void setAttribute(String sName, Object value);

    /**
    * Set the maximum time interval a session can be inactive before it is
    * invalidated.
    *
    * @param cSeconds  time in seconds before session expiry
    */
    void setMaxInactiveInterval(int cSeconds);

    /**
    * Update the timestamp to declare a most recent session access.
    */
    void touch();
    }
