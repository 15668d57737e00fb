package com.tangosol.coherence.servlet;

import com.tangosol.io.ByteArrayWriteBuffer;
import com.tangosol.io.ClassLoaderAware;
import com.tangosol.io.Serializer;
import com.tangosol.util.Base;
import com.tangosol.util.Binary;
import com.tangosol.util.ExternalizableHelper;
import com.tangosol.util.NullImplementation;
import com.tangosol.util.SimpleEnumerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
* A MonolithicHttpSessionModel contains the state information for a
* HttpSession.
 */
public class MonolithicHttpSessionModel
        extends AbstractHttpSessionModel
    {
    // ----- constructors ---------------------------------------------------

    /**
    * Default constructor.
    */
    public MonolithicHttpSessionModel()
        {
        super();
        }

    /**
    * Construct the HttpSessionModel based upon an HttpSession
    *
    * @param collection  the collection this model belongs to
    * @param session     the HttpSession for which to create this model
    * @param id          the session id
    */
    public MonolithicHttpSessionModel(MonolithicHttpSessionCollection collection,
            HttpSession session, String id)
        {
        super(collection, session, id);
        }


    // ----- AbstractHttpSessionModel methods -------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    protected void readAttributes(DataInput in)
            throws IOException
        {
        // deserialize session attributes lazily
        m_binAttributes = new Binary(ExternalizableHelper.read(in));
        }

    /**
    * {@inheritDoc}
    */
    @Override
    protected void writeAttributes(DataOutput out)
            throws IOException
        {
        // signal to ignore the use of the local attribute cache when this
        // session is serialized
        enterWriteAttributes();
        // enterWriteAttributes runs before the try, so if its assertion fails,
        // leaveWriteAttributes is not run against a flag that was never set.
        try
            {
            // if there is a serialization failure, the failing attributes
            // are logged and handled, and the serialization is retried once
            byte[] abAttributes = null;
            int    cbAttributes = 0;
            boolean fSuccess = false;
            boolean fFirstTime = true;
            // The loop runs at most twice: a first failure finds and handles the failing
            // attributes and retries, and a second failure is rethrown.
            do
                {
                try
                    {
                    // A fresh buffer on each attempt keeps bytes from a failed first attempt out
                    // of the result; 1024 is only the starting capacity.
                    ByteArrayWriteBuffer bbBuffer =
                            new ByteArrayWriteBuffer(1024);
                    ObjectOutput streamObj =
                            ExternalizableHelper.getObjectOutput(
                                    bbBuffer.getBufferOutput());
                    super.writeAttributes(streamObj);
                    streamObj.close();
                    // The raw array can be longer than the data written, so only the first
                    // cbAttributes bytes are copied out below.
                    abAttributes = bbBuffer.getRawByteArray();
                    cbAttributes = bbBuffer.length();
                    fSuccess = true;
                    }
                catch (IOException e)
                    {
                    // if the failure was already addressed, escape out now
                    // (retrying won't help)
                    if (!fFirstTime)
                        {
                        throw e;
                        }
                    fFirstTime = false;

                    // find the failing attributes by serializing each one
                    // to a null output
                    ObjectOutput streamObj = null;
                    // Each holder is serialized alone to a null output to single out the failing
                    // ones; logAttributeSerializationFailure then marks each failing holder local
                    // or moves it out of the attribute map before the retry.
                    Iterator iter = new SimpleEnumerator(
                            getActualAttributeMap().values());
                    while (iter.hasNext())
                        {
                        if (streamObj == null)
                            {
                            streamObj = ExternalizableHelper.getObjectOutput(
                                    NullImplementation.getDataOutput());
                            }
                        AttributeHolder holder = (AttributeHolder) iter.next();
                        try
                            {
                            holder.writeExternal(streamObj);
                            }
                        catch (IOException eTest)
                            {
                            logAttributeSerializationFailure(holder, eTest);
                            // A stream that failed mid-write is dropped and a new one is made for
                            // the next holder.
                            streamObj = null;
                            }
                        }
                    }
                }
            while(!fSuccess);
            out.write(abAttributes, 0, cbAttributes);
            }
        finally
            {
            // no longer ignoring the attribute cache
            leaveWriteAttributes();
            }
        }

    // ---- helpers ---------------------------------------------------------
    
    /**
     * Indicate that attributes are being persisted and that the attribute
     * cache is not to be used despite the fact that this session may be
     * deemed local.
     */
    protected void enterWriteAttributes()
        {
        // Nested writes are not allowed; the flag must be clear on entry.
        azzert(!m_fWritingAttr);
        m_fWritingAttr = true;
        }

    /**
     * Indicate that attributes are no longer being persisted.
     */
    protected void leaveWriteAttributes()
        {
        azzert(m_fWritingAttr);

        // put any attributes that failed serialization during the write
        // attributes logic back into the attribute map
        Map mapFailures = getAttributeSerializationFailureMap();
        if (mapFailures != null)
            {
            if (!mapFailures.isEmpty())
                {
                // Attributes moved aside during the write go back into the map, so the live
                // session still holds them even though the written form lacks them.
                getAttributeMap().putAll(mapFailures);
                }
            // Clearing the map needs the flag still set, because the setter asserts
            // isWritingAttributes; that is why the flag is reset last.
            setAttributeSerializationFailureMap(null);
            }

        m_fWritingAttr = false;
        }

    /**
     * Return true iff attributes are being persisted and that the attribute
     * cache is not to be used despite the fact that this session may be
     * deemed local.
     */
    protected boolean isWritingAttributes()
        {
        return m_fWritingAttr;
        }

    /**
     * Return the failed serialization map.
     *
     * @return the map used to exclude problematic attributes
     */
    protected Map getAttributeSerializationFailureMap()
        {
        return m_mapFailedAttr;
        }

    /**
     * Set the failed serialization map.
     *
     * @param map  the map used to exclude problematic attributes
     */
    protected void setAttributeSerializationFailureMap(Map map)
        {
        // Only valid between enterWriteAttributes and leaveWriteAttributes.
        azzert(isWritingAttributes());
        m_mapFailedAttr = map;
        }

    /**
     * Return the failed serialization map. If this method is invoked outside
     * of an enter write attributes/leave write attributes block, an assertion
     * will result.
     *
     * @return the map used to exclude problematic attributes
     */
    protected Map ensureAttributeSerializationFailureMap()
        {
        azzert(isWritingAttributes());

        Map mapFailures = getAttributeSerializationFailureMap();
        if (mapFailures == null)
            {
            // Created on first failure only, so a write without failures leaves the map null and
            // leaveWriteAttributes has nothing to restore.
            mapFailures = new HashMap<>();
            setAttributeSerializationFailureMap(mapFailures);
            }
        return mapFailures;
        }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void logAttributeSerializationFailure(
            AttributeHolder attrInfo, Throwable e)
        {
        super.logAttributeSerializationFailure(attrInfo, e);
        // Outside a write, failures are only logged by the superclass.
        if (isWritingAttributes())
            {
            // attempt to store the attribute in the local attribute cache
            if (!attrInfo.isLocal() && getCollection().isAllowLocalAttributes())
                {
                // The attribute stays in the session but is marked local, so it no longer goes
                // into the serialized form.
                attrInfo.setLocal(true);
                getAttributeMap().put(attrInfo.getName(), attrInfo);
                }
            else
                {
                // keep the attribute out of the attribute map until the
                // attributes have been written
                getAttributeMap().remove(attrInfo.getName());
                // Kept here until leaveWriteAttributes puts it back into the attribute map.
                ensureAttributeSerializationFailureMap().put(
                        attrInfo.getName(), attrInfo);
                }
            }
        }


    // ----- session access -------------------------------------------------

    @Override
    protected void enter()
        {
        super.enter();
            
        // lazily needs to deserialize attributes on first access
        Binary binAttributes = m_binAttributes;
        // Null means the attributes have already been deserialized, or none were read, so there is
        // nothing to do.
        if (binAttributes == null)
            {
            return;
            }

        Serializer serializer = getCollection().getSerializer();

        // The serializer's class loader is used to resolve attribute classes when it exposes one;
        // otherwise null is passed.
        ClassLoader loader = serializer instanceof ClassLoaderAware
                ? ((ClassLoaderAware) serializer).getContextClassLoader() : null;

        try (ObjectInput inAttributes =
                ExternalizableHelper.getNewObjectInput(binAttributes.getBufferInput(), loader))
            {
            super.readAttributes(inAttributes);
            
            // Cleared only after a successful read, so a failed read leaves the binary in place
            // for the next enter to try again.
            m_binAttributes = null;
            }
        catch (IOException e)
            {
            // enter declares no checked exceptions, so the IOException is rethrown unchecked.
            throw Base.ensureRuntimeException(e);
            }
        }


    // ----- data members ---------------------------------------------------

    /**
    * Set to true for the scope of the {@link #writeAttributes(DataOutput)}
    * method.
    */
    private transient boolean m_fWritingAttr;

    /**
     * Map into which failed serialization attributes are put.
     */
    private transient Map m_mapFailedAttr;

    
    /**
     * The serialised form of attributes.
     */
    private transient Binary m_binAttributes;
    }
