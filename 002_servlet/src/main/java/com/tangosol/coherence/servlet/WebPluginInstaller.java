package com.tangosol.coherence.servlet;

import com.tangosol.dev.assembler.Aload;
import com.tangosol.dev.assembler.Areturn;
import com.tangosol.dev.assembler.Avar;
import com.tangosol.dev.assembler.Begin;
import com.tangosol.dev.assembler.ClassFile;
import com.tangosol.dev.assembler.CodeAttribute;
import com.tangosol.dev.assembler.Constants;
import com.tangosol.dev.assembler.Dload;
import com.tangosol.dev.assembler.Dreturn;
import com.tangosol.dev.assembler.Dvar;
import com.tangosol.dev.assembler.End;
import com.tangosol.dev.assembler.Field;
import com.tangosol.dev.assembler.FieldConstant;
import com.tangosol.dev.assembler.Fload;
import com.tangosol.dev.assembler.Freturn;
import com.tangosol.dev.assembler.Fvar;
import com.tangosol.dev.assembler.Getfield;
import com.tangosol.dev.assembler.Iload;
import com.tangosol.dev.assembler.Invokespecial;
import com.tangosol.dev.assembler.Invokevirtual;
import com.tangosol.dev.assembler.Ireturn;
import com.tangosol.dev.assembler.Ivar;
import com.tangosol.dev.assembler.Lload;
import com.tangosol.dev.assembler.Lreturn;
import com.tangosol.dev.assembler.Lvar;
import com.tangosol.dev.assembler.Method;
import com.tangosol.dev.assembler.MethodConstant;
import com.tangosol.dev.assembler.Op;
import com.tangosol.dev.assembler.Putfield;
import com.tangosol.dev.assembler.Return;
import com.tangosol.engarde.ApplicationEntry;
import com.tangosol.engarde.ApplicationReader;
import com.tangosol.engarde.ApplicationWriter;
import com.tangosol.engarde.JarStorage;
import com.tangosol.run.xml.SimpleDocument;
import com.tangosol.run.xml.XmlDocument;
import com.tangosol.run.xml.XmlHelper;
import com.tangosol.util.Base;
import com.tangosol.util.ClassHelper;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
* Patches a web application server's classes to make them extendable.
*/
public abstract class WebPluginInstaller
        extends Base
    {
    public WebPluginInstaller()
        {
        }

    // ----- WebPluginInstaller methods -------------------------------------

    /**
    * Entry-point.
    * <p>
    *
    * @param  asArgs command-line arguments
    */
    public static void main(String[] asArgs)
        {
        // Exactly two arguments are expected: the installation directory, then the operation.
        if (asArgs.length != 2)
            {
            showInstructions();
            return;
            }

        String sDir = asArgs[0];
        if (sDir == null || sDir.length() == 0)
            {
            showInstructions();
            return;
            }

        String sOperation = asArgs[1];
        if (!sOperation.equals(OPT_INSTALL) && !sOperation.equals(OPT_UNINSTALL))
            {
            showInstructions();
            return;
            }

        File fileInst = new File(sDir);
        if (!fileInst.isDirectory())
            {
            out("The specified path (\"" + sDir + "\") is not a directory.");
            return;
            }

        ApplyPatch patch = null;
        // The order of EXT_CLASS_NAMES matters. The first patch whose init() returns without
        // throwing is used, and an exception from init() means the directory is not that
        // container's installation.
        for (String sExtClz : EXT_CLASS_NAMES)
            {
            try
                {
                patch = (ApplyPatch) Class.forName(sExtClz).newInstance();
                }
            catch (Exception e)
                {
                err("Unable to instantiate class \"" + sExtClz + "\":");
                err(e);
                continue;
                }

            try
                {
                patch.init(fileInst);
                break;
                }
            catch (Exception e)
                {
                // This is cleared so that if every candidate fails, patch is null after the loop
                // and the error below is reported.
                patch = null;
                }
            }
        if (patch == null)
            {
            err("Unable to find a supported web container installation under \""
                    + fileInst.getAbsolutePath() + '\"');
            return;
            }

        out("Detected an installation of " + patch.getContainerName() +
            " under \"" + fileInst.getAbsolutePath() + '\"');
        if (sOperation.equals(OPT_INSTALL))
            {
            patch.install();
            }
        else
            {
            patch.uninstall();
            }
        }

    /**
    * Output the application instructions.
    */
    public static void showInstructions()
        {
        out();
        out("Usage instructions:");
        out();
        out("    java " + WebPluginInstaller.class.getName()
                + " <install dir> -operation");
        out();
        out("where operations include:");
        out("    " + OPT_INSTALL + "      install Coherence*Web classes into the web container");
        out("    " + OPT_UNINSTALL + "    restore the web container installation to its original state");
        }


    // ----- inner class ApplyPatch -----------------------------------------

    /**
    * Base class for patches that process the library of a specific web
    * container.
    */
    public static abstract class ApplyPatch
            extends Base
            implements Constants
        {
        // ----- constructors -----------------------------------------------

        /**
        * Default constructor.
        */
        public ApplyPatch()
            {
            }

        // ----- abstract methods -------------------------------------------

        /**
        * Initialize the patch from the specified installation directory.
        *
        * @param fileInst  the location of the web container installation
        */
        public abstract void init(File fileInst);

        /**
        * Obtain the display name of the web container that the patch applies to.
        *
        * @return  the web container name
        */
        public abstract String getContainerName();

        /**
        * Obtain the name of the web container library that the patch applies to.
        *
        * @return  the library name
        */
        public abstract String getLibraryName();


        // ----- ApplyPatch generic implementation --------------------------

        /**
        * Install the patch files to the library.
        */
        public void install()
            {
            // Both install() and uninstall() require a non-empty library name and an existing
            // library file.
            String sLibrary = getLibraryName();
            File   fileLib  = getLibrary();
            azzert(sLibrary != null && sLibrary.length() > 0);
            azzert(fileLib != null && fileLib.exists() && fileLib.isFile());

            out("Processing \"" + fileLib.getAbsolutePath() + '\"');

            // The descriptor sits beside the library in the same directory. Its presence marks the
            // library as already processed, and uninstall() reads the backup name from it.
            File fileInst  = fileLib.getParentFile();
            File fileDescr = new File(fileInst, INSTALL_DESCRIPTOR);
            if (fileDescr.exists())
                {
                out("It appears that the library has already been processed.");
                out("Terminating (without making any changes)");
                return;
                }

            if (!fileLib.canRead() || !fileLib.canWrite())
                {
                out("The \"" + sLibrary + "\" file cannot be read from/written to.");
                return;
                }

            File fileBackup = null;
            // The first unused numbered name from 1 to 999 becomes the backup, so repeated
            // install/uninstall cycles never overwrite an earlier backup.
            for (int c = 1; c <= 999; ++c)
                {
                fileBackup = new File(fileInst, sLibrary + '.' + toDecString(c, 3));
                if (!fileBackup.exists())
                    {
                    break;
                    }
                }
            // The original library is moved aside, not copied. The rebuilt library is then written
            // at the original path. If the rename fails, nothing has been changed.
            if (!fileLib.renameTo(fileBackup))
                {
                out("Failed to back up \"" + sLibrary + "\" to \""
                        + fileBackup.getName() + '\"');
                out("(Make sure that \"" + fileLib
                        + "\" is not in use or in the current CLASSPATH)");
                out("Terminating (without making any changes)");
                return;
                }
            out("Backed up \"" + sLibrary + "\" to \""
                    + fileBackup.getName() + '\"');

            // process the zip entries
            ApplicationReader reader  = null;
            ApplicationWriter storage = null;
            try
                {
                // Entries are read from the backup, and the new library is written at the original
                // path with the backup's manifest.
                JarFile jarFile = new JarFile(fileBackup);
                reader  = new JarStorage(jarFile);
                storage = new JarStorage(fileLib, jarFile.getManifest());

                boolean fFirst = true;
                Enumeration enmrEntry = reader.entries();
                while (enmrEntry.hasMoreElements())
                    {
                    ApplicationEntry entry = (ApplicationEntry) enmrEntry.nextElement();
                    // The manifest was already handed to the writer, so the first entry with the
                    // manifest name is skipped to avoid writing it twice. The comparison ignores
                    // case.
                    if (fFirst && entry.getName().equalsIgnoreCase(MANIFEST_NAME))
                        {
                        fFirst = false;
                        continue;
                        }
                    // processEntry must write every entry that should survive. Nothing is copied
                    // automatically.
                    processEntry(entry, reader, storage);
                    }

                // write the xml descriptor
                XmlDocument xml = new SimpleDocument("coherence-web-plugin");
                xml.addAttribute("xmlns").setString("urn:tangosol:coherence:web:plugin");
                xml.addElement("server").setString(getContainerName());
                xml.addElement("backup-name").setString(fileBackup.getName());
                PrintWriter writerXml = new PrintWriter(new FileWriter(fileDescr));
                try
                    {
                    xml.writeXml(writerXml, true);
                    }
                finally
                    {
                    writerXml.close();
                    }

                out("Finished processing \"" + sLibrary + '\"');
                }
            catch (Exception e)
                {
                err("An unexpected exception occurred during processing:");
                err(e);
                // Both storages are closed before the files are deleted or renamed, since open
                // handles can block those operations. They are nulled so the finally block does
                // not close them again.
                if (reader != null)
                    {
                    reader.close();
                    reader = null;
                    }
                if (storage != null)
                    {
                    storage.close();
                    storage = null;
                    }
                // Deleting the descriptor keeps a later install from being refused as "already
                // processed".
                fileDescr.delete();
                // The partial library, if any, is removed and the backup is moved back to the
                // original name.
                if ((!fileLib.exists() || fileLib.delete()) && fileBackup.renameTo(fileLib))
                    {
                    err("Restored \"" + sLibrary + "\" from \"" + fileBackup.getName() + '\"');
                    }
                else
                    {
                    err("Failed to restore \"" + sLibrary + "\" from \"" + fileBackup.getName() + '\"');
                    }
                err("(Terminating)");
                }
            finally
                {
                if (reader != null)
                    {
                    reader.close();
                    }
                if (storage != null)
                    {
                    storage.close();
                    }
                }
            }

        /**
        * Uninstall the patch files from the library.
        */
        public void uninstall()
            {
            String sLibrary = getLibraryName();
            File   fileLib  = getLibrary();
            azzert(sLibrary != null && sLibrary.length() > 0);
            azzert(fileLib != null && fileLib.exists() && fileLib.isFile());

            out("Restoring \"" + fileLib.getAbsolutePath() + '\"');

            File fileInst  = fileLib.getParentFile();
            File fileDescr = new File(fileInst, INSTALL_DESCRIPTOR);
            if (!fileDescr.exists())
                {
                out("It appears that the library has not been processed.");
                out("Terminating (without making any changes)");
                return;
                }

            // load the xml descriptor to obtain the name of the backup library
            InputStream streamXml = null;
            try
                {
                streamXml = new FileInputStream(fileDescr);
                XmlDocument xml = XmlHelper.loadXml(streamXml);
                // A missing element and an empty one both yield an empty string, so one check
                // covers both.
                String      sBackup = xml.getSafeElement("backup-name").getString();
                if (sBackup.length() == 0)
                    {
                    out("The XML descriptor is corrupted.");
                    return;
                    }

                File fileBackup = new File(fileInst, sBackup);
                if (!fileBackup.exists() || !fileBackup.isFile())
                    {
                    out("Cannot restore backup file \"" + fileBackup + '\"');
                    return;
                    }

                // The library is deleted before the rename because File.renameTo may fail when the
                // target exists. If the rename below then fails, the library is gone but the
                // backup keeps its numbered name.
                if (!fileLib.delete())
                    {
                    out("Failed to delete \"" + sLibrary + '\"');
                    out("(Make sure that \"" + fileLib
                            + "\" is not in use or in the current CLASSPATH)");
                    out("Terminating (without making any changes)");
                    return;
                    }
                if (!fileBackup.renameTo(fileLib))
                    {
                    out("Failed to rename \"" + fileBackup + "\" to \""
                            + fileLib + '\"');
                    return;
                    }

                // The descriptor is removed only when the JVM exits.
                fileDescr.deleteOnExit();
                }
            catch (IOException e)
                {
                err("An unexpected exception occurred:");
                err(e);
                err("(Terminating)");
                }
            finally
                {
                try
                    {
                    streamXml.close();
                    }
                catch (Exception e)
                    {
                    }
                }
            }

        /**
        * Process the specified entry from the web library before adding it to
        * the updated library. The entries are <i>not</i> automatically
        * copied to the updated library, even if the entry is not altered by
        * this method.
        *
        * @param entry   the entry to discover and process
        * @param reader  the reader for the web library entries
        * @param writer  the writer for the updated library entries
        *
        * @throws IOException an I/O exception occurred
        */
        protected abstract void processEntry(ApplicationEntry entry,
                                             ApplicationReader reader,
                                             ApplicationWriter writer)
                throws IOException;


        // ----- helper methods -----------------------------------------

        /**
        * Convert a class name to an entry name.
        *
        * @param sClass  the class name
        *
        * @return the corresponding entry name
        */
        protected String convertClassToEntry(String sClass)
            {
            // For example, "com.foo.Bar" becomes "com/foo/Bar.class".
            return sClass.replace('.', '/') + ".class";
            }

        /**
        * Convert an entry name to a class name.
        *
        * @param sEntry  the entry name
        *
        * @return the corresponding class name
        */
        protected String convertEntryToClass(String sEntry)
            {
            // This strips the six characters of ".class". For example, "com/foo/Bar.class" becomes
            // "com.foo.Bar". The entry name is assumed to end in ".class".
            return sEntry.substring(0, sEntry.length() - 6).replace('/', '.');
            }

        /**
        * Read the specified attribute from the JAR manifest.
        *
        * @param fileJar  a JAR file
        * @param sName    the attribute to read from the manifest
        *
        * @return the String value of the attribute, or null if not found
        */
        protected String readManifestAttribute(File fileJar, String sName)
            {
            // Returns null when the manifest, the attribute or the file cannot be read.
            JarFile jarFile = null;
            try
                {
                jarFile = new JarFile(fileJar);
                Manifest   manifest   = jarFile.getManifest();
                if (manifest == null)
                    {
                    return null;
                    }
                Attributes attributes = manifest.getMainAttributes();
                return attributes.getValue(sName);
                }
            catch (IOException e)
                {
                return null;
                }
            finally
                {
                try
                    {
                    jarFile.close();
                    }
                catch (Exception e)
                    {
                    }
                }
            }

        /**
        * Read the specified entry from the reader, returning a byte array
        * containing the bytes of the entry data.
        *
        * @param entry   an entry from the specified reader
        * @param reader  the reader for entries
        *
        * @return a byte array containing the entry's data
        *
        * @throws IOException an I/O exception occurred
        */
        protected byte[] readEntry(ApplicationEntry entry,
                                   ApplicationReader reader)
                throws IOException
            {
            // The stream is closed even if reading fails.
            InputStream streamIn = reader.getInputStream(entry);
            try
                {
                return read(streamIn);
                }
            finally
                {
                streamIn.close();
                }
            }

        /**
        * Write the specified entry to the writer, using the specified byte
        * array for the entry data.
        *
        * @param entry   a new entry
        * @param writer  the writer for new entries
        * @param ab      the bytes for the new entry data
        *
        * @throws IOException an I/O exception occurred
        */
        protected void writeEntry(ApplicationEntry entry,
                                  ApplicationWriter writer,
                                  byte[] ab)
                throws IOException
            {
            // store the entry
            writer.createEntry(entry).setSize(ab.length);
            try
                {
                writer.writeEntryData(ab, 0, ab.length);
                }
            finally
                {
                writer.closeEntry();
                }
            }

        /**
        * Copy the specified entry from the reader to the writer.
        *
        * @param entry   an entry for the specified reader
        * @param reader  the reader for entries
        * @param writer  the writer for new entries
        *
        * @throws IOException an I/O exception occurred
        */
        protected void copyEntry(ApplicationEntry entry,
                                 ApplicationReader reader,
                                 ApplicationWriter writer)
                throws IOException
            {
            copyEntry(entry, reader.getInputStream(entry), writer);
            }

        /**
        * Copy the entry using the specified input stream as a source of the
        * entry's data.
        *
        * @param entry   an existing entry
        * @param in      an InputStream that yields the entry's data
        * @param writer  an ApplicationWriter
        *
        * @throws IOException an I/O exception occurred
        */
        protected void copyEntry(ApplicationEntry entry, InputStream in,
                                 ApplicationWriter writer)
                throws IOException
            {
            // If the entry cannot be created, the stream is closed here, because the finally block
            // below is not reached.
            try
                {
                writer.createEntry(entry);
                }
            catch (IOException e)
                {
                in.close();
                throw e;
                }
            try
                {
                // copy the entry's data
                long cbSize = 0L;
                // An EOFException is treated the same as read() returning -1.
                try
                    {
                    int cb;
                    while ((cb = in.read(BLOCK_BUF, 0, BLOCK_BUF.length)) >= 0)
                        {
                        writer.writeEntryData(BLOCK_BUF, 0, cb);
                        cbSize += cb;
                        }
                    }
                catch (EOFException e)
                    {
                    // treat as the end of the entry's data
                    }

                // a zero-length entry still gets a (empty) data write
                if (cbSize == 0L)
                    {
                    writer.writeEntryData(BLOCK_BUF, 0, 0);
                    }
                }
            finally
                {
                // The stream and the entry are closed on every path once the entry exists.
                in.close();
                writer.closeEntry();
                }
            }

        /**
        * Make the class in the specified entry extendable: remove its "final"
        * modifier, ensure a non-private no-argument constructor and remove
        * the "final" modifier from its non-private instance methods.
        *
        * @param entry   the current entry
        * @param reader  the reader for system entries
        * @param writer  the writer for new entries
        *
        * @throws IOException an I/O exception occurred
        */
        protected void extendEntry(ApplicationEntry entry,
                                   ApplicationReader reader,
                                   ApplicationWriter writer)
                throws IOException
            {
            byte[]    ab        = readEntry(entry, reader);
            ClassFile classfile = new ClassFile(ab);

            out("Processing " + entry.getName());

            // this class does not have to be final
            if (classfile.isFinal())
                {
                classfile.setFinal(false);
                }

            // there has to be a non-private constructor
            Method method = classfile.getMethod("<init>", "()V");
            // A subclass needs a constructor it can call, so one is added if missing. An existing
            // private one is opened up to protected.
            if (method == null)
                {
                // add a default public constructor
                method = classfile.addMethod("<init>", "()V");
                method.setPublic();
                CodeAttribute code = method.getCode();

                // begin L0
                code.add(new Begin());

                // this: ALoad this
                Avar avarThis = new Avar("this");
                code.add(avarThis);
                code.add(new Aload(avarThis));

                // invoke super's constructor
                MethodConstant methodConst = new MethodConstant(classfile.getSuper(), "<init>", "()V");
                // The added constructor calls the superclass's no-argument constructor, so the
                // superclass must have one that this class can reach.
                code.add(new Invokespecial(methodConst));

                // return
                code.add(new Return());

                // end L0
                code.add(new End());
                }
            else if (method.isPrivate())
                {
                method.setProtected();
                }

            // non-private instance methods must not be final
            Enumeration enmrMeth = classfile.getMethods();
            while (enmrMeth.hasMoreElements())
                {
                Method meth = (Method) enmrMeth.nextElement();
                // Private and static methods cannot be overridden, so their modifiers are left
                // alone.
                if (meth.isPrivate() || meth.isStatic())
                    {
                    continue;
                    }

                // remove the 'final' access modifier
                if (meth.isFinal())
                    {
                    meth.setFinal(false);

                    // make package-level methods protected
                    if (meth.isPackage())
                        {
                        meth.setProtected();
                        }
                    }
                }

            writeEntry(entry, writer, classfile.getBytes());
            }

        /**
        * Create a delegate (pattern) for the specified entry, and add it to
        * the writer.
        *
        * @param entry   the current entry
        * @param reader  the reader for system entries
        * @param writer  the writer for new entries
        *
        * @throws IOException an I/O exception occurred
        */
        protected void createDelegateEntry(ApplicationEntry   entry,
                                           ApplicationReader  reader,
                                           ApplicationWriter  writer)
                throws IOException
            {
            String sEntry    = entry.getName();
            String sClass    = convertEntryToClass(sEntry);
            String sClassSim = ClassHelper.getSimpleName(sClass);
            // For entry "com/foo/Bar.class": sClass is "com.foo.Bar", sClassSim is "Bar", and
            // sClassSig is "Lcom/foo/Bar;".
            String sClassSig = "L" + sClass.replace('.', '/') + ';';
            String sClassD   = ClassHelper.getPackageName(sClass) +
                               "Coherence" + sClassSim + "Delegate";
            String sEntryD   = convertClassToEntry(sClassD);

            ApplicationEntry entryD = writer.createEntry(sEntryD);
            out("Generating " + entryD.getName());

            // <classD> extends <class>
            ClassFile classfileD = new ClassFile(sClassD, sClass, false);
            classfileD.setPublic();

            // create the "<type>" m_delegate field
            Field field = classfileD.addField("m_delegate", sClassSig);
            field.setProtected();
            FieldConstant fieldconstD = classfileD.getFieldConstant("m_delegate");

            // create the <init>(<type>) constructor
            Method methodInit = classfileD.addMethod("<init>", '(' + sClassSig + ")V");
            methodInit.setPublic();
            CodeAttribute code = methodInit.getCode();

            // begin L0
            code.add(new Begin());

            // this: ALoad this; delegate: ALoad 1
            Avar avarThis = new Avar("this");
            Avar avarD    = new Avar("delegate");
            code.add(avarThis);
            code.add(avarD);
            code.add(new Aload(avarThis));

            // invoke super()
            MethodConstant methodConst = new MethodConstant(classfileD.getSuper(), "<init>", "()V");
            code.add(new Invokespecial(methodConst));

            // this.m_delegate = delegate
            code.add(new Aload(avarThis));
            code.add(new Aload(avarD));
            code.add(new Putfield(fieldconstD));

            // return
            code.add(new Return());

            // end L0
            code.add(new End());

            // create the <type> get<classSimple>() accessor method that
            // returns the delegate
            Method methodGet = classfileD.addMethod("get" + sClassSim, "()" + sClassSig);
            // Every delegate method reaches the wrapped instance through this accessor with
            // invokevirtual instead of reading the field. A subclass that overrides it therefore
            // redirects every delegated call.
            methodGet.setProtected();
            CodeAttribute codeGet = methodGet.getCode();

            // begin L0
            codeGet.add(new Begin());

            // this: ALoad this
            Avar avarThisGet = new Avar("this");
            codeGet.add(avarThisGet);
            codeGet.add(new Aload(avarThisGet));

            // Getfield this.m_delegate
            codeGet.add(new Getfield(fieldconstD));

            // return
            codeGet.add(new Areturn());

            // end L0
            codeGet.add(new End());

            // create the delegate-to-baseclass methods; each of these
            // routes through the get<classSimple>() accessor
            Map mapMethods = new HashMap();

            // first add the extended class's super methods
            byte[]    ab        = readEntry(entry, reader);
            ClassFile classfile = new ClassFile(ab);
            String    sClassSup = classfile.getSuper().replace('/', '.');
            // A superclass other than Object is read from the same library, so it has to be an
            // entry of that library.
            if (sClassSup != null && !sClassSup.equals(Object.class.getName()))
                {
                // read the extended class
                String sEntrySup = convertClassToEntry(sClassSup);
                ApplicationEntry entrySup = reader.getEntry(sEntrySup);
                byte[] abSup = readEntry(entrySup, reader);

                // add its methods
                ClassFile classfileSup = new ClassFile(abSup);
                Enumeration enmrMeth = classfileSup.getMethods();
                while (enmrMeth.hasMoreElements())
                    {
                    Method method = (Method) enmrMeth.nextElement();
                    // The key is name plus descriptor, so overloads stay separate. Superclass
                    // methods go in first so the class's own declarations below replace them. Only
                    // the direct superclass is read, so methods declared higher up get no
                    // delegate.
                    mapMethods.put(method.getName() + method.getType(),
                                   new Object[] {method, sClassSup});
                    }
                }

            // then add the class's methods (overriding any superclass methods)
            Enumeration enmrMeth = classfile.getMethods();
            while (enmrMeth.hasMoreElements())
                {
                Method method = (Method) enmrMeth.nextElement();
                // add/overwrite the map slot with the local method
                mapMethods.put(method.getName() + method.getType(),
                               new Object[] {method, sClass});
                }

            Iterator iterMeth = mapMethods.entrySet().iterator();
            while(iterMeth.hasNext())
                {
                Map.Entry mapEntry = (Map.Entry) iterMeth.next();
                Object[]  ao       = (Object[]) mapEntry.getValue();
                Method method = (Method) ao[0];
                // Constructors are never delegated. Private and static methods are skipped because
                // they are not dispatched virtually, and private ones could not be called from the
                // delegate.
                if (!method.getName().equals("<init>")
                        && !method.isPrivate() && !method.isStatic())
                    {
                    createDelegateMethod(classfileD, method, (String) ao[1], methodGet);
                    }
                }

            writeEntry(entryD, writer, classfileD.getBytes());
            }

        /**
        * Create the delegate-to-baseclass methods in the ClassFile for that
        * class.
        *
        * @param classfile  a ClassFile to add the delegate method to
        * @param method     a method to add to the ClassFile
        * @param sClass     the name of the class that the method is from
        * @param methodGet  the accessor method that returns the delegate
        *                   class
        */
        protected void createDelegateMethod(ClassFile classfile,
                                            Method    method,
                                            String    sClass,
                                            Method    methodGet)
            {
            // add the method to the ClassFile
            Method delegate = classfile.addMethod(method.getName(), method.getType());

            // fix the access modifiers for the delegate method
            int nAccess = method.getAccess();
            // An access value of 0 means package-private. It becomes protected so the delegate's
            // own subclasses outside the package can override it.
            if (nAccess == 0)
                {
                // package access becomes protected (0x0004)
                nAccess = 4;
                }
            else
                {
                // must not be private (0x0002)
                azzert(nAccess != 2);
                }
            // Any other flags from the original method are copied unchanged.
            delegate.setAccess(nAccess);

            CodeAttribute code = delegate.getCode();

            // begin
            code.add(new Begin());

            String[]  asTypes  = method.getTypes();
            int       cTypes   = asTypes.length;
            List      listLoad = new LinkedList();

            // this: ALoad this;
            Avar avarThis = new Avar("this");
            code.add(avarThis);

            // for each of the arguments, define a local variable of the
            // matching type and remember the matching load op
            for (int i = 1; i < cTypes; ++i)
                {
                // define the argument variable based on the type
                Op varOp;
                Op loadOp;
                // Local variable names only need to be distinct, so each gets a letter from its
                // index. The first argument (i = 1) is "b", the second "c", and so on.
                String sName = String.valueOf((char) ('a' + i));
                // Byte, char, short and boolean travel as int on the operand stack, so they share
                // the int variable and load. Long and double get their own variable kinds because
                // they are two-slot values. Arrays and object types fall to the reference default.
                switch (asTypes[i].charAt(0))
                    {
                    case 'B':
                    case 'C':
                    case 'I':
                    case 'S':
                    case 'Z':
                        varOp  = new Ivar(sName);
                        loadOp = new Iload((Ivar) varOp);
                        break;

                    case 'D':
                        varOp  = new Dvar(sName);
                        loadOp = new Dload((Dvar) varOp);
                        break;

                    case 'F':
                        varOp  = new Fvar(sName);
                        loadOp = new Fload((Fvar) varOp);
                        break;

                    case 'J':
                        varOp  = new Lvar(sName);
                        loadOp = new Lload((Lvar) varOp);
                        break;

                    default:
                        varOp  = new Avar(sName);
                        loadOp = new Aload((Avar) varOp);
                        break;
                    }

                code.add(varOp);
                listLoad.add(loadOp);
                }

            // go through delegate accessor
            MethodConstant methodConst = classfile.getMethodConstant(methodGet.getName() + methodGet.getType());
            // The accessor is called before any argument is loaded, so the delegate reference sits
            // below the arguments on the stack, where the invokevirtual below expects its
            // receiver.
            code.add(new Aload(avarThis));
            code.add(new Invokevirtual(methodConst));

            // load each local variable back out
            Iterator iterLoad = listLoad.iterator();
            while (iterLoad.hasNext())
                {
                code.add((Op) iterLoad.next());
                }

            // invoke the delegate-to method
            methodConst = new MethodConstant(sClass, method.getName(), method.getType());
            // The call targets the class that declared the method, either the base class or its
            // direct superclass, with the same name and descriptor. Virtual dispatch on the
            // delegate still reaches any override in its runtime class.
            code.add(new Invokevirtual(methodConst));

            // calculate the return type
            Op retOp;
            // The return opcode must match the descriptor's return type. The same int widening
            // applies here, and 'V' needs a plain return.
            switch (asTypes[0].charAt(0))
                {
                case 'B':
                case 'C':
                case 'I':
                case 'S':
                case 'Z':
                    retOp = new Ireturn();
                    break;

                case 'D':
                    retOp = new Dreturn();
                    break;

                case 'F':
                    retOp = new Freturn();
                    break;

                case 'J':
                    retOp = new Lreturn();
                    break;

                case 'V':
                    retOp = new Return();
                    break;

                default:
                    retOp = new Areturn();
                    break;
                }
            code.add(retOp);

            // end
            code.add(new End());
            }

        /**
        * Returns the web application server's runtime library file.
        * <p>
        *
        * @return the web application server's runtime library file
        */
        public File getLibrary()
            {
            return m_fileLib;
            }

        /**
        * Set the web application server's runtime library file.
        * <p>
        *
        * @param fileLib the web app server's runtime library file
        */
        protected void setLibrary(File fileLib)
            {
            m_fileLib = fileLib;
            }


        // ----- constants --------------------------------------------------

        /**
        * The name of the installation descriptor.
        */
        public static final String INSTALL_DESCRIPTOR = "coherence-web-plugin.xml";

        /**
        * Block size to use for IO buffers.
        */
        public static final int BLOCK_SIZE = 4096;

        /**
        * Shared buffer for IO.
        */
        public static final byte[] BLOCK_BUF = new byte[4096];

        /**
        * The name of the JAR manifest.
        */
        public static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";


        // ----- member variables -------------------------------------------

        /**
        * The web application server's runtime library file.
        */
        protected File m_fileLib;
        }


    // ----- constants ------------------------------------------------------

    /**
    * The command line option indicating that the product is to be installed.
    */
    public static final String OPT_INSTALL = "-install";

    /**
    * The command line option indicating that the product is to be uninstalled.
    */
    public static final String OPT_UNINSTALL = "-uninstall";

    /**
    * Class names of web app server installation patches.
    */
    protected static final String[] EXT_CLASS_NAMES =
        {
        "com.tangosol.coherence.servlet.oracle1012.ApplyPatch",
        "com.tangosol.coherence.servlet.resin30.ApplyPatch",
        "com.tangosol.coherence.servlet.resin31.ApplyPatch",
        "com.tangosol.coherence.servlet.weblogic103.ApplyPatch",
        };
    }
