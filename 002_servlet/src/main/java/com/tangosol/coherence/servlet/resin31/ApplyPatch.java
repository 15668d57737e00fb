package com.tangosol.coherence.servlet.resin31;

/**
* Patches the library of Caucho Resin 3.1 as that of Resin 3.0: the session
* classes become extendable and the session class gets a Coherence*Web
* delegate.
*/
public class ApplyPatch
        extends com.tangosol.coherence.servlet.resin30.ApplyPatch
    {
    // ----- ApplyPatch methods ---------------------------------------------

    /**
    * {@inheritDoc}
    */
    public String getContainerName()
        {
        return "Resin 3.1";
        }

    /**
    * {@inheritDoc}
    */
    protected String getVersionPrefix()
        {
        return "3.1.";
        }
    }
