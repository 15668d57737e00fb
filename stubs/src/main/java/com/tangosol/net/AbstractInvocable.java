/*
 * Stand-in for Oracle Coherence's com.tangosol.net.AbstractInvocable (not available
 * from any registry), written for this project.
 */
package com.tangosol.net;


/**
* A base Invocable keeping its result (stand-in).
*/
public abstract class AbstractInvocable
        implements Invocable
    {
    public void init(InvocationService service)
        {
        }

    public Object getResult()
        {
        return m_oResult;
        }

    protected void setResult(Object oResult)
        {
        m_oResult = oResult;
        }

    private Object m_oResult;
    }
