package com.tangosol.coherence.servlet.api23;

import com.tangosol.coherence.servlet.AbstractHttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionCollection;
import com.tangosol.coherence.servlet.HttpSessionModel;
import com.tangosol.coherence.servlet.SessionHelper;
import com.tangosol.util.Base;
import com.tangosol.util.SimpleEnumerator;

import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
* HttpSession implementation for 2.3, all getters and setters are synchronized
* against the session model, unless explicitly noted that they are not.  Call
* {@link #enter} upon entry to the session aware servlet and resource call
* {@link #exit} while returning and both need to be guarded in a try-finally
* clause to gain the full access and protect against leaks.
*/
public class HttpSessionImpl
        extends Base
        implements HttpSession
    {
    /**
    * Constructor requires SessionHelper and HttpSessionCollection as
    * parameters; a new session model is created in the collection.
    *
    * @param  helper   SessionHelper
    * @param  coll     HttpSessionCollection (may be Local or Remote)
    */
    public HttpSessionImpl(SessionHelper helper, HttpSessionCollection coll)
        {
        m_helper      = helper;
        m_collection  = coll;
        // The collection creates the model, and this wrapper keeps only its id. Every later call
        // looks the model up again by that id.
        m_sId         = coll.create(this).getId();
        }

    /**
    * Constructor requires SessionHelper, HttpSessionCollection (may be Local
    * or Remote) and the session Id as parameters.
    *
    * @param  helper   SessionHelper
    * @param  coll     HttpSessionCollection (may be Local or Remote)
    * @param  sId      resident session Id
    */
    public HttpSessionImpl(SessionHelper helper,
            HttpSessionCollection coll, String sId)
        {
        m_helper      = helper;
        m_collection  = coll;
        // No model is created here. The id must already name a model in the collection, or every
        // guarded call throws IllegalStateException from ensureUsableModel.
        m_sId         = sId;
        }


    // ----- HttpSession methods -------------------------------------------

    /**
    * @see javax.servlet.http.HttpSession#getAttribute
    */
    public Object getAttribute(String sName)
        {
        // enter() is called before the try block. If enter itself throws, the paired exit() in
        // finally never runs.
        enter();
        try
            {
            return ensureActiveModel().getAttribute(sName);
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#getAttributeNames
    */
    public Enumeration getAttributeNames()
        {
        enter();
        try
            {
            // The name array is read from the model while the session is entered. The enumerator
            // is built over that array.
            return new SimpleEnumerator(
                    ensureActiveModel().getAttributeNameArray());
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#getCreationTime
    */
    public long getCreationTime()
        {
        enter();
        try
            {
            return ensureActiveModel().getCreationTime();
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#getId
    */
    public String getId()
        {
        // not synchronized (session id is immutable)
        return m_sId;
        }

    /**
    * @see javax.servlet.http.HttpSession#getLastAccessedTime
    */
    public long getLastAccessedTime()
        {
        enter();
        try
            {
            // ensureUsableModel is used here rather than ensureActiveModel. Reading the timestamp
            // therefore never loads listeners and attributes into the session.
            return ensureUsableModel().getLastAccessedTime();
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#getMaxInactiveInterval
    */
    public int getMaxInactiveInterval()
        {
        enter();
        try
            {
            // This reads the interval from a usable model without activating it, the same as
            // getLastAccessedTime.
            return ensureUsableModel().getMaxInactiveInterval();
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#getServletContext
    */
    public ServletContext getServletContext()
        {
        enter();
        try
            {
            // The context comes from the helper, not from the model. The enter/exit pair still
            // runs, so ownership is still requested for a session not owned here.
            return getSessionHelper().getServletContext();
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#getSessionContext
    */
    public HttpSessionContext getSessionContext()
        {
        enter();
        try
            {
            return getSessionHelper().getHttpSessionContext();
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#getValue
    */
    public Object getValue(String sName)
        {
        // This deprecated alias delegates, so it shares the same enter/exit bracketing as
        // getAttribute.
        return getAttribute(sName);
        }

    /**
    * @see javax.servlet.http.HttpSession#getValueNames
    */
    public String[] getValueNames()
        {
        enter();
        try
            {
            // Unlike getAttributeNames, this returns the model's name array directly rather than
            // wrapping it in an enumerator.
            return ensureActiveModel().getAttributeNameArray();
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#invalidate
    */
    public void invalidate()
        {
        // sId is declared outside the try so the log message in finally can name it. It stays null
        // if ensureActiveModel throws.
        String sId = null;
        enter();
        try
            {
            sId = ensureActiveModel().getId();
            // The model is destroyed before the helper drops its map entry. After destroy, exit()
            // can find the session no longer owned, and the catch below handles that case.
            getCollection().destroy(sId);
            m_helper.removeHttpSessionFromMap(sId);
            }
        finally
            {
            try
                {
                // An IllegalStateException from exit here is logged at FINEST and swallowed.
                // invalidate() then returns normally once the session is destroyed.
                exit();
                }
            catch (IllegalStateException e)
                {
                LOGGER.log(Level.FINEST,
                        "Warning: Attempt to exit session " + sId
                        + " when it was not owned during invalidation");
                }
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#isNew
    */
    public boolean isNew()
        {
        enter();
        try
            {
            // This reads isNew from a usable model without activation.
            return ensureUsableModel().isNew();
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#putValue
    */
    public void putValue(String sName, Object oValue)
        {
        setAttribute(sName, oValue);
        }

    /**
    * @see javax.servlet.http.HttpSession#removeAttribute
    */
    public void removeAttribute(String sName)
        {
        enter();
        try
            {
            ensureActiveModel().removeAttribute(sName);
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#removeValue
    */
    public void removeValue(String sName)
        {
        removeAttribute(sName);
        }

    /**
    * @see javax.servlet.http.HttpSession#setAttribute
    */
    public void setAttribute(String sName, Object oValue)
        {
        enter();
        try
            {
            // A null value removes the attribute, as the HttpSession contract defines for
            // setAttribute.
            if (oValue == null)
                {
                ensureActiveModel().removeAttribute(sName);
                }
            else
                {
                ensureActiveModel().setAttribute(sName, oValue);
                }
            }
        finally
            {
            exit();
            }
        }

    /**
    * @see javax.servlet.http.HttpSession#setMaxInactiveInterval
    */
    public void setMaxInactiveInterval(int cSeconds)
        {
        enter();
        try
            {
            // The interval is set on a usable model without loading its listeners and attributes.
            ensureUsableModel().setMaxInactiveInterval(cSeconds);
            }
        finally
            {
            exit();
            }
        }

    /**
    * Return a human-readable description of this component.
    *
    * @return a String description of this component
    */
    public String toString()
        {
        // not synchronized
        return "HttpSessionImpl (2.3)\n"
                + indentString(getDescription(), "  ");
        }

    /**
    * Get the internal description.
    *
    * @return a description
    */
    protected String getDescription()
        {
        // not synchronized
        StringBuilder sb = new StringBuilder();
        // This description never calls enter. The model is read straight from the collection, and
        // a missing one prints as "null".
        sb.append("SessionHelper")
            .append(getSessionHelper() == null ? "==null" : "!=null")
            .append("\nCollection")
            .append(getCollection() == null ? "==null" :
                    ("!=null " + getCollection().getClass().getName()))
            .append("\nId=")
            .append(getId())
            .append("\nModel=")
            .append(indentString(String.valueOf(getCollection().get(getId())),
                "  ", false));
        return sb.toString();
        }


    // ----- inner methods -------------------------------------------------

    /**
    * Ensure usable underlying HttpSessionModel.  If model does not exist or
    * is unusable throw an {@link java.lang.IllegalStateException}
    *
    * @return  session model
    */
    protected HttpSessionModel ensureUsableModel()
        {
        // obtain underlying session model (in session cache), we must exist
        // and we must be usable
        HttpSessionModel model = getCollection().get(getId());

        // A missing model and an unusable one both fail the same way. Callers still reach exit()
        // through their finally blocks.
        if (model == null || !model.isUsable())
            {
            throw new IllegalStateException("no usable session model for id="
                + getId());
            }
        return model;
        }

    /**
    * Ensure usable and active underlying HttpSessionModel.  If model does not
    * exist or is unusable throw an {@link java.lang.IllegalStateException}
    *
    * @return  session model
    */
    protected HttpSessionModel ensureActiveModel()
        {
        // obtain underlying session model (in session cache), we must exist
        // and we must be usable
        HttpSessionModel model = ensureUsableModel();

        // load listeners and attributes if model is not active
        String               sId  = model.getId();
        HttpSessionCollection coll = getCollection();

        // Activation runs only when the collection reports the id inactive. Repeated calls on an
        // active session cost one isActive check.
        if (!coll.isActive(sId))
            {
            // load listeners and attributes
            coll.activate(sId, this);
            }

        return model;
        }

    /**
    * Entry-point for external calls as well as callbacks (i.e calls a client
    * code may make back into framework) a call to enter() should be
    * symmetrically paired with a call to {@link #exit}, typically in a
    * try-finally block.  Implementation of this method must first check if
    * session is not owned on the calling member, in which case it requests
    * the ownership, and then call the collection's <code>enter</code>
    * method, which would potentially block in case of session being owned
    * by some other member.
    *
    * Note: this method expects the host session to exist (i.e. a call to
    * session's <code>getId</code> must return a valid id.
    *
    * Warning: callers should almost always be guarded by critical section
    * against the object's monitor.
    */
    protected void enter()
        {
        HttpSessionCollection coll   = getCollection();
        String                sId    = getId();
        boolean               fSticky = false;

        if (coll instanceof AbstractHttpSessionCollection)
            {
            AbstractHttpSessionCollection collAbs =
                    (AbstractHttpSessionCollection) coll;

            // Only AbstractHttpSessionCollection can report sticky ownership. Any other collection
            // is treated as non-sticky.
            fSticky = collAbs.isOwnershipSticky();
            }


        // Ownership is requested asynchronously only when the session is neither owned here nor
        // sticky.
        if (!coll.isOwned(sId) && !fSticky)
            {
            getSessionHelper().requestAsyncOwnership(sId);
            }

        // This call may block while another member owns the session, as the method comment notes.
        coll.enter(sId, true);
        }

    /**
    * Exit-point from external calls as well as callbacks (i.e calls a client
    * code may make back into framework) a call to {@link #enter} should be
    * symmetrically paired with a call to <code>exit</code>, typically in a
    * try-finally block.
    *
    * Note: this method expects the host session to exist (i.e. a call to
    * session's <code>getId</code> must return a valid id.
    *
    * Warning: callers should almost always be guarded by critical section
    * against the object's monitor.
    */
    protected void exit()
        {
        // no unnecessary check, just call exit which will perform all checks
        getCollection().exit(getId(), false);
        }

    /**
    * Return the SessionHelper.
    *
    * @return SessionHelper reference
    */
    protected SessionHelper getSessionHelper()
        {
        return m_helper;
        }

    /**
    * Return HttpSessionCollection.
    *
    * @return HttpSessionCollection reference
    */
    protected HttpSessionCollection getCollection()
        {
        return m_collection;
        }


    // ----- constants and statics -----------------------------------------

    private static final Logger LOGGER =
        Logger.getLogger(HttpSessionImpl.class.getName());

    // ----- data members --------------------------------------------------

    /**
    * HttpSessionModel Id for underlying session model.
    */
    private String m_sId;

    /**
    * HttpSessionCollection (local or remote) responsible for contained
    * HttpSessionModel.
    */
    private HttpSessionCollection m_collection;

    /**
    * SessionHelper.
    */
    private SessionHelper m_helper;
    }
