package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpSession;

/**
* A MonolithicHttpSessionCollection is a session collection whose models
* are {@link MonolithicHttpSessionModel}s.
 */
public class MonolithicHttpSessionCollection
        extends AbstractHttpSessionCollection
    {
    /**
    * Default constructor.
    */
    public MonolithicHttpSessionCollection()
        {
        super();
        }


    // ----- AbstractHttpSessionCollection methods --------------------------

    /**
     * Return a detailed description of this MonolithicHttpSessionCollection.
     *
     * @return a detailed description of this MonolithicHttpSessionCollection
     */
    @Override
    public String toString()
        {
        // The description is indented by two spaces under a first line naming the class.
        return "MonolithicHttpSessionCollection\n"
            + indentString(getDescription(), "  ");
        }

    /**
    * Instantiate a new {@link MonolithicHttpSessionModel}.
    *
    * @param session  the {@link HttpSession}
    * @param id       the session id
    *
    * @return a {@link MonolithicHttpSessionModel}
    */
    @Override
    protected AbstractHttpSessionModel instantiateModel(HttpSession session,
            String id)
        {
        // Every model of this collection is monolithic: all its attributes are serialized together
        // into one byte array.
        return new MonolithicHttpSessionModel(this, session, id);
        }
    }
