package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpSession;

/**
* TraditionalHttpSessionCollection holds session models which are maintained
* in the ClusterCache, one model per entry within the cache.
*
* @see SplitHttpSessionCollection
*/
public class TraditionalHttpSessionCollection
        extends AbstractHttpSessionCollection
    {
    // ----- Object methods --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public String toString()
        {
        return "TraditionalHttpSessionCollection\n" +
               indentString(getDescription(), "  ");
        }


    // ----- session model management methods --------------------------------

    /**
    * Instantiate a session model.
    *
    * @param session  the wrapping session (never null)
    * @param sId      the session ID (never null)
    *
    * @return a new session model; never null
    */
    protected AbstractHttpSessionModel instantiateModel(HttpSession session, String sId)
        {
        // SplitHttpSessionCollection overrides this method, so the collection type decides which
        // model class and therefore which holder class is used.
        return new TraditionalHttpSessionModel(this, session, sId);
        }
    }
