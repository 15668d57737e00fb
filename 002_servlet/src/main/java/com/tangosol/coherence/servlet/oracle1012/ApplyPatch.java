package com.tangosol.coherence.servlet.oracle1012;

import com.tangosol.coherence.servlet.WebPluginInstaller;

import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;

import java.io.File;
import java.io.IOException;

import java.util.Arrays;
import java.util.List;

/**
* Patches the library of Oracle Application Server 10g Release 2 (10.1.2)
* OC4J: the session class becomes extendable and gets a Coherence*Web
* delegate.
*/
public class ApplyPatch
        extends WebPluginInstaller.ApplyPatch
    {
    // ----- ApplyPatch methods ---------------------------------------------

    /**
    * {@inheritDoc}
    * <p>
    * The installation is recognised by its "j2ee/home/oc4j.jar" library,
    * whose manifest carries an Implementation-Version of 10.1.2.x.
    */
    public void init(File fileInst)
        {
        File   fileLib  = new File(fileInst,
                "j2ee/home/oc4j.jar".replace('/', File.separatorChar));
        String sVersion = fileLib.isFile()
                ? readManifestAttribute(fileLib, "Implementation-Version") : null;
        if (sVersion == null || !sVersion.startsWith("10.1.2."))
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
        return "Oracle Application Server 10.1.2 (OC4J)";
        }

    /**
    * {@inheritDoc}
    */
    public String getLibraryName()
        {
        return "oc4j.jar";
        }

    /**
    * {@inheritDoc}
    * <p>
    * The session class is made extendable and gets its delegate; every
    * other entry is copied as it is.
    */
    protected void processEntry(ApplicationEntry entry,
                                ApplicationReader reader,
                                ApplicationWriter writer)
            throws IOException
        {
        String sEntry = entry.getName();
        if (ENTRIES_DELEGATE.contains(sEntry))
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
    * The entry of the session class that is made extendable and gets a
    * delegate.
    */
    protected static final List ENTRIES_DELEGATE = Arrays.asList(new String[]
        {
        "com/evermind/server/http/EvermindHttpSession.class",
        });
    }
