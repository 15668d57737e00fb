package com.tangosol.coherence.servlet.resin30;

import com.tangosol.coherence.servlet.WebPluginInstaller;

import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;

import java.io.File;
import java.io.IOException;

import java.util.Arrays;
import java.util.List;

/**
* Patches the library of Caucho Resin 3.0: the session classes become
* extendable and the session class gets a Coherence*Web delegate.
*/
public class ApplyPatch
        extends WebPluginInstaller.ApplyPatch
    {
    // ----- ApplyPatch methods ---------------------------------------------

    /**
    * {@inheritDoc}
    * <p>
    * The installation is recognised by its "lib/resin.jar" library, whose
    * manifest carries an Implementation-Version of 3.0.x.
    */
    public void init(File fileInst)
        {
        File   fileLib  = new File(fileInst,
                "lib/resin.jar".replace('/', File.separatorChar));
        String sVersion = fileLib.isFile()
                ? readManifestAttribute(fileLib, "Implementation-Version") : null;
        if (sVersion == null || !sVersion.startsWith(getVersionPrefix()))
            {
            throw new IllegalArgumentException("No " + getContainerName()
                    + " library under " + fileInst);
            }
        setLibrary(fileLib);
        }

    /**
    * {@inheritDoc}
    */
    public String getContainerName()
        {
        return "Resin 3.0";
        }

    /**
    * {@inheritDoc}
    */
    public String getLibraryName()
        {
        return "resin.jar";
        }

    /**
    * The start of the Implementation-Version of the supported releases.
    */
    protected String getVersionPrefix()
        {
        return "3.0.";
        }

    /**
    * {@inheritDoc}
    * <p>
    * The session classes are made extendable; the session class also gets
    * its delegate; every other entry is copied as it is.
    */
    protected void processEntry(ApplicationEntry entry,
                                ApplicationReader reader,
                                ApplicationWriter writer)
            throws IOException
        {
        String sEntry = entry.getName();
        if (ENTRIES_EXTEND.contains(sEntry))
            {
            extendEntry(entry, reader, writer);
            }
        else if (ENTRIES_DELEGATE.contains(sEntry))
            {
            extendEntry(entry, reader, writer);
            createDelegateEntry(entry, reader, writer);
            }
        else
            {
            copyEntry(entry, reader, writer);
            }
        }


    // ----- constants ------------------------------------------------------

    /**
    * The entries of the session classes that are made extendable.
    */
    protected static final List ENTRIES_EXTEND = Arrays.asList(new String[]
        {
        "com/caucho/server/session/SessionManager.class",
        });

    /**
    * The entries of the session classes that are made extendable and get a
    * delegate.
    */
    protected static final List ENTRIES_DELEGATE = Arrays.asList(new String[]
        {
        "com/caucho/server/session/SessionImpl.class",
        });
    }
