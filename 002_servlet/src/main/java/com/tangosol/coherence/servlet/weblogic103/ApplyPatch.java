package com.tangosol.coherence.servlet.weblogic103;

import com.tangosol.coherence.servlet.WebPluginInstaller;

import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;

import java.io.File;
import java.io.IOException;

import java.util.Arrays;
import java.util.List;

/**
* Patches the library of Oracle WebLogic Server 10.3: the session classes
* become extendable and the concrete session class gets a Coherence*Web
* delegate.
*/
public class ApplyPatch
        extends WebPluginInstaller.ApplyPatch
    {
    // ----- ApplyPatch methods ---------------------------------------------

    /**
    * {@inheritDoc}
    * <p>
    * The installation is recognised by its "server/lib/weblogic.jar"
    * library, whose manifest carries an Implementation-Version of 10.3.x.
    */
    public void init(File fileInst)
        {
        File   fileLib  = new File(fileInst,
                "server/lib/weblogic.jar".replace('/', File.separatorChar));
        String sVersion = fileLib.isFile()
                ? readManifestAttribute(fileLib, "Implementation-Version") : null;
        if (sVersion == null || !sVersion.startsWith("10.3."))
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
        return "WebLogic Server 10.3";
        }

    /**
    * {@inheritDoc}
    */
    public String getLibraryName()
        {
        return "weblogic.jar";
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
        "weblogic/servlet/internal/session/SessionData.class",
        "weblogic/servlet/internal/session/MemorySessionContext.class",
        });

    /**
    * The entries of the session classes that are made extendable and get a
    * delegate.
    */
    protected static final List ENTRIES_DELEGATE = Arrays.asList(new String[]
        {
        "weblogic/servlet/internal/session/MemorySessionData.class",
        });
    }
