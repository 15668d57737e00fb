package com.tangosol.coherence.servlet;

import javax.servlet.http.HttpSession;

/**
* TraditionalHttpSessionModel represents a single HttpSession that is managed
* by the TraditionalHttpSessionCollection.<p>
*
* The unique identifier, SessionId, is simply the key that this model is
* stored on within the ClusterCache, and specifies this HttpSession uniquely
* within the HttpSessionCollection.<p>
*
* All attributes are held in OptimizedHolder instances.<p>
*
* @see TraditionalHttpSessionCollection
* @see SplitHttpSessionModel
*/
public class TraditionalHttpSessionModel
        extends AbstractHttpSessionModel
    {
    // ----- constructors ----------------------------------------------------

    /**
    * Construct a new HttpSessionModel object.
    */
    public TraditionalHttpSessionModel()
        {
        super();
        }

    /**
    * Construct a HttpSessionModel object for the specified wrapper and
    * session ID.
    *
    * @param hsc      the collection
    * @param session  the wrapping session (never null)
    * @param sId      the session ID (never null)
    */
    public TraditionalHttpSessionModel(TraditionalHttpSessionCollection hsc, HttpSession session, String sId)
        {
        super(hsc, session, sId);
        }


    // ----- HttpSessionModel methods ----------------------------------------

    /**
    * Instantiate an attribute holder.
    *
    * @return  the instantiated attribute holder
    */
    protected AttributeHolder instantiateAttributeHolder()
        {
        // Every attribute uses OptimizedHolder; SplitHttpSessionModel overrides both factory
        // methods with SplittableHolder, and the two overloads must stay in step.
        return new OptimizedHolder(this);
        }

    /**
    * Instantiate an attribute holder with the specified values.
    *
    * @param sName  the attribute name
    * @param oValue the attribute value
    *
    * @return  the instantiated attribute holder
    */
    protected AttributeHolder instantiateAttributeHolder(String sName, Object oValue)
        {
        // This overload builds a holder for a specific name and value, and it creates the same
        // holder type as the no-argument factory.
        return new OptimizedHolder(sName, oValue, this);
        }


    // ----- Object methods --------------------------------------------------

    /**
    * {@inheritDoc}
    */
    @Override
    public String toString()
        {
        return "TraditionalHttpSessionModel\n" +
               indentString(getDescription(), "  ");
        }
    }
