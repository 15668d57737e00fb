/*
* Stand-in for Coherence's com.tangosol.engarde.JarStorage (not Oracle's
* code): a JAR read through java.util.jar.JarFile or written through
* java.util.jar.JarOutputStream; only the members Coherence*Web's
* WebPluginInstaller calls.
*/
package com.tangosol.engarde;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
* A JAR file as an ApplicationReader (opened on a JarFile) or as an
* ApplicationWriter (created on a File).
*/
public class JarStorage
        implements ApplicationReader, ApplicationWriter
    {
    /**
    * Read the entries of the given JAR.
    *
    * @param jar  the JAR to read
    */
    public JarStorage(JarFile jar)
        {
        m_jar = jar;
        }

    /**
    * Create (or overwrite) a JAR file for writing.
    *
    * @param file      the JAR file to write
    * @param manifest  the manifest to write first, or null for none
    *
    * @throws IOException an I/O exception occurred
    */
    public JarStorage(File file, Manifest manifest)
            throws IOException
        {
        FileOutputStream stream = new FileOutputStream(file);
        m_out = manifest == null ? new JarOutputStream(stream)
                                 : new JarOutputStream(stream, manifest);
        }

    // ----- ApplicationReader interface ------------------------------------

    public Enumeration entries()
        {
        final Enumeration enmr = m_jar.entries();
        return new Enumeration()
            {
            public boolean hasMoreElements()
                {
                return enmr.hasMoreElements();
                }

            public Object nextElement()
                {
                return new Entry((JarEntry) enmr.nextElement());
                }
            };
        }

    public ApplicationEntry getEntry(String sName)
        {
        JarEntry entry = m_jar.getJarEntry(sName);
        return entry == null ? null : new Entry(entry);
        }

    public InputStream getInputStream(ApplicationEntry entry)
            throws IOException
        {
        JarEntry jarEntry = m_jar.getJarEntry(entry.getName());
        if (jarEntry == null)
            {
            throw new IOException("No entry " + entry.getName() + " in " + m_jar.getName());
            }
        return m_jar.getInputStream(jarEntry);
        }

    // ----- ApplicationWriter interface ------------------------------------

    public ApplicationEntry createEntry(ApplicationEntry entry)
            throws IOException
        {
        // a fresh JarEntry: sizes and CRC are taken from the data written
        Entry entryNew = new Entry(new JarEntry(entry.getName()));
        if (entry instanceof Entry)
            {
            long lTime = ((Entry) entry).m_entry.getTime();
            if (lTime != -1L)
                {
                entryNew.m_entry.setTime(lTime);
                }
            }
        m_out.putNextEntry(entryNew.m_entry);
        return entryNew;
        }

    public ApplicationEntry createEntry(String sName)
        {
        return new Entry(new JarEntry(sName));
        }

    public void writeEntryData(byte[] ab, int of, int cb)
            throws IOException
        {
        m_out.write(ab, of, cb);
        }

    public void closeEntry()
            throws IOException
        {
        m_out.closeEntry();
        }

    // ----- ApplicationReader and ApplicationWriter ------------------------

    public void close()
        {
        try
            {
            if (m_jar != null)
                {
                m_jar.close();
                }
            if (m_out != null)
                {
                m_out.close();
                }
            }
        catch (IOException e)
            {
            throw new RuntimeException(e);
            }
        }

    // ----- inner class Entry ----------------------------------------------

    /**
    * An ApplicationEntry over a JarEntry.
    */
    protected static class Entry
            implements ApplicationEntry
        {
        protected Entry(JarEntry entry)
            {
            m_entry = entry;
            }

        public String getName()
            {
            return m_entry.getName();
            }

        public void setSize(long lSize)
            {
            m_entry.setSize(lSize);
            }

        protected final JarEntry m_entry;
        }

    // ----- data members ---------------------------------------------------

    /**
    * The JAR being read, or null.
    */
    protected JarFile m_jar;

    /**
    * The JAR being written, or null.
    */
    protected JarOutputStream m_out;
    }
