package oracle.sysman.da.rda.jsch;

import da.StreamPump;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.sshd.agent.local.LocalAgentFactory;
import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.config.hosts.HostConfigEntry;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClient.Attributes;
import org.apache.sshd.sftp.client.SftpClient.DirEntry;
import org.apache.sshd.sftp.client.impl.DefaultSftpClient;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;

/**
 *  RDA SSH instance class
 *
 */

public class RdaInstance
{

    // class variables
    private RdaAgent agent = null;
    private RdaCollector collector = null;
    private SshClient sshClient = null;
    private ClientSession session = null;
    /**
     * Holds the user and host of the current session; getSession compares each request against it
     * to decide whether to reconnect.
     */
    private HostConfigEntry hostConfig = null;
    private String errorMessage = null;
    /**
     * Reset whenever a session is created or replaced; set only after authentication succeeds.
     */
    private boolean authenticated = false;

    // trace variables
    private String prefix = "JSCH";
    private String tag = "RdaInstance";
    /**
     * Bit mask, starting at 0 so nothing is traced. Value 1 echoes EXEC commands and output lines,
     * value 2 traces processing steps, and bit 7 switches on the SSHD library logger (see
     * setLevel).
     */
    private byte traceLevel = 0 ;

    // default data
    private String host = "localhost";
    /**
     * Used for every connection; only DEFAULT (PRT) changes it.
     */
    private int port = 22;
    private String passphrase = "";
    /**
     * Used when a request omits PWD, and PPH likewise for the passphrase above. Only a non-empty
     * password is offered at authentication.
     */
    private String password = "";
    private String shell = "/bin/sh";
    /**
     * Defaults to the account running the JVM.
     */
    private String user = System.getProperty("user.name");

    /**
     * Constructor
     */
    public RdaInstance()
    {
        // The SSHD library logger is detached from the root handlers, routed to standard output
        // and silenced. setLevel turns it fully on only when bit 7 of the trace level is set.
        Logger logger = Logger.getLogger("org.apache.sshd");
        logger.setUseParentHandlers(false);
        logger.addHandler(new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        });
        logger.setLevel(Level.OFF);
    }

    /**
     * Constructor
     * @param agentInvolved A boolean indicating whether the SSH service includes an authentication agent
     */
    public RdaInstance(boolean agentInvolved)
    {
        Logger logger = Logger.getLogger("org.apache.sshd");
        logger.setUseParentHandlers(false);
        logger.addHandler(new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        });
        logger.setLevel(Level.OFF);
        if (agentInvolved)
        {
            traceln((byte)2,"Authentication agent in use");
            // The agent gets the prefix and trace level current at construction; setPrefix and
            // setLevel pass later changes on to it.
            agent = new RdaAgent(prefix, traceLevel);
        }
    }

    /**
     *  Create a new SSH session
     *  @return A SSH session
     *  @param user A String holding the user name
     *  @param host A String holding the host name
     *  @param port An integer holding the SSH port number
     */
    public ClientSession createSession(String user,String host, int port)
    {
        ClientSession sess = null;
        try {
            // The client is built and started once per instance and reused for every later
            // session. The file password provider and the agent factory are attached only at this
            // first creation.
            if (sshClient == null) {
	        sshClient = SshClient.setUpDefaultClient();
                sshClient.start();
                // getSession later casts the client's provider back to this type to set the
                // passphrase, so it must stay an RdaFilePasswordProvider.
                RdaFilePasswordProvider fpp = new RdaFilePasswordProvider();
                sshClient.setFilePasswordProvider(fpp);

                if (agent != null)
                {
                   traceln((byte)2,"Use the authentication agent");
                   final LocalAgentFactory agentFactory = new LocalAgentFactory(agent);
                   sshClient.setAgentFactory(agentFactory);
                 }
            }
            traceln((byte)2,"Create a new SSHD session");
            hostConfig = new HostConfigEntry();
            hostConfig.setHostName(host);
            hostConfig.setPort(port);
            hostConfig.setUsername(user);

            traceln((byte)2,"Create a session");
                // Waits at most 30 seconds for the connection. A timeout or refusal is caught
                // below, and the method returns null instead of throwing.
                sess = sshClient.connect(hostConfig).
                     verify(30000L).getSession();
        }
        catch (IOException ioe)
        {
            traceln((byte)2,"IO exception when establishing the session: " + ioe.getMessage());
        }
        catch (Exception e)
        {
            traceln((byte)2,"Exception when establishing the session: " + e.getMessage());
        }
        finally
        {
           // Runs on success and failure alike, so every new or failed session starts
           // unauthenticated and getSession must authenticate it before use.
           authenticated = false;
        }
        return sess;
    }

    /**
     *  Get a SSH session
     *  If no session exists, a new one is opened.
     *  Parameters are checked against any current session; if need be, a new session is opened.
     *  @return A SSH session
     *  @param parms A Hashtable holding the parameters:
     *     HST = Host name
     *     PPH = Private key passphrase
     *     PWD = Password
     *     USR = User name
     *     NEW = (if present) open a new connection
     */
    public ClientSession getSession(Hashtable parms)
    {
        return getSession(parms,false);
    }

    /**
     *  Get a SSH session
     *  @return A SSH session
     *  @param parms A Hashtable holding the parameters:
     *     HST = Host name
     *     PPH = Private key passphrase
     *     PWD = Password
     *     USR = User name
     *  @param checkCurrent A boolean indicating whether a new collector must be created
     */
    public ClientSession getSession(Hashtable parms, boolean checkCurrent)
    {

        // set the host
        String thisHost = (parms.containsKey("HST")) ? (String)parms.get("HST") : host;
        // set the passhphrase
        String thisPassphrase = (parms.containsKey("PPH")) ? (String)parms.get("PPH") : passphrase;
        // set the password
        String thisPassword = (parms.containsKey("PWD")) ? (String)parms.get("PWD") : password;
        // set the user
        String thisUser = (parms.containsKey("USR")) ? (String)parms.get("USR") : user;
        // set the new connection flag
        boolean newConnection = (parms.containsKey("NEW")) ? true : false;

        traceln((byte)2," - Host: " + thisHost);
        // The port always comes from the instance default set by DEFAULT; the parameters given
        // here do not override it.
        traceln((byte)2," - Port: " + port);
        traceln((byte)2," - User: " + thisUser);
        // Secrets are never traced, only whether they are set.
        if (thisPassword.length() > 0) traceln((byte)2," - Password: ***");
        if (thisPassphrase.length() > 0) traceln((byte)2," - Passphrase: ***");
        if (newConnection) traceln((byte)2," - New connection");

        // ensure the session does exist
        if (session == null)
        {
            // create the session
            session = createSession(thisUser, thisHost, port);
        }
        // compare user and host
        else if (newConnection || (!thisUser.equals(hostConfig.getUsername())) || (!thisHost.equals(hostConfig.getHostName())) || !session.isOpen() )
        {
            // close the current collector
            if (collector != null)
            {
                // The collector is ended before the session it was used with is closed, so no
                // collector carries over to the new user or host.
                collector.end();
                collector = null;
            }
            // end the current session
            if (session.isOpen()) {
                session.close(false);
            }
            authenticated = false;
            // create the session
            session = createSession(thisUser, thisHost, port);
        }
        // ensure the session is authenticated
        if (session != null && !authenticated)
        {
            try
            {
                traceln((byte)2,"Set the user information and authenticate");
                if (thisPassword.length() > 0) {
                   session.addPasswordIdentity(thisPassword);
                }
                // The provider is shared by the whole client, so the passphrase is overwritten at
                // every authentication. Setting it to "" when none is given clears a passphrase
                // left by an earlier call.
                RdaFilePasswordProvider fpp = (RdaFilePasswordProvider)sshClient.getFilePasswordProvider();
                if (thisPassphrase.length() > 0) {
                   fpp.setPassphrase(thisPassphrase);
                }
                else {
                   fpp.setPassphrase("");
                }
                // Waits at most 30 seconds for authentication; failure or timeout raises an
                // IOException handled below.
                session.auth().verify(30000L);
                authenticated = true;
            }
            catch (IOException ioe)
            {
                // On failure the session is closed and dropped so the next call builds a new one.
                // The reason stays in errorMessage for the callers that report a null session.
                errorMessage = ioe.getMessage();
                session.close(false);
                session = null;
                traceln((byte)2,"Cannot authenticate the session: " + errorMessage);
            }
        }
        else if (session == null)
        {
            // Reached only when createSession returned null; the callers report this text.
            errorMessage = "Cannot create a session for " + thisUser + "@" + thisHost;
        }

        // OPEN passes true. Any current collector is ended and replaced with one for the resolved
        // user and password, even if a collector for them already existed.
        if (checkCurrent)
        {
            if (collector != null) collector.end();
            collector = new RdaCollector(thisUser, thisPassword, prefix, traceLevel);
        }
        return session;
    }

    /**
     *  Process a CHOOSE command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters:
     *     STA = Status report
     */
    public boolean doChoose(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        // Error convention for the command handlers: with a status report requested, problems are
        // written to the status flow as "Error: ..." and the method returns false so the agent
        // keeps running. Without one, an exception is fatal and returns true.
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));
        try {
            traceln((byte)2,"Treat a CHOOSE request");
            // choose a module
            if ((session != null) && session.isOpen()) {
                // CHOOSE needs both an open session and a collector created by OPEN. A missing one
                // is reported but is not fatal.
                if (collector == null) {
                    traceln((byte)2,"Missing collector");
                    // status report
                    if (statusReport) statusFlow.println("Error: Missing collector");
                }
                else {
                    // process the module chosen
                    collector.choose(session,outFlow,statusFlow,parms);
                    // status report
                    if (statusReport) statusFlow.println("Exit:0");
                }
            }
            else {
                traceln((byte)2,"No session available");
                // status report
                if (statusReport) statusFlow.println("Error: No session available");
            }
        }
        catch (Exception e)
        {
            if (!statusReport)
            {
                traceln((byte)2,"CHOOSE exception: " + e.toString());
                return true;
            }
            else statusFlow.println("Error: " + e.getMessage());
        }
        // default
        return false;
    }

    /**
     *  Process a CLOSE command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters
     *     STA = Status report
     */
    public boolean doClose(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));
        try {
            traceln((byte)2,"Treat a CLOSE request");
            // end the current collector
            if (collector != null)
            {
                // Only the collector is ended; the SSH session stays open for later requests.
                collector.end();
                collector = null;
            }
            // status report
            if (statusReport) statusFlow.println("Exit:0");
        }
        catch (Exception e)
        {
            if (!statusReport)
            {
                traceln((byte)2,"CLOSE exception: " + e.toString());
                return true;
            }
            else statusFlow.println("Error: " + e.getMessage());
        }
        // default
        return false;
    }

    /**
     *  Process a COLLECT command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters
     *     STA = Status report
     */
    public boolean doCollect(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));
        try {
            traceln((byte)2,"Treat a COLLECT request");
            // collect
            if ((session != null) && session.isOpen()) {
                // Unlike CHOOSE and LOGIN, the collector is not handed the session here, though an
                // open session is still required.
                if (collector == null) {
                    traceln((byte)2,"Missing collector");
                    // status report
                    if (statusReport) statusFlow.println("Error: Missing collector");
                }
                else {
                    // process the collect request
                    collector.collect(outFlow,statusFlow,parms);
                    // status report
                    if (statusReport) statusFlow.println("Exit:0");
                }
            }
            else {
                traceln((byte)2,"No session available");
                // status report
                if (statusReport) statusFlow.println("Error: No session available");
            }
        }
        catch (Exception e)
        {
            if (!statusReport)
            {
                traceln((byte)2,"COLLECT exception: " + e.toString());
                return true;
            }
            else statusFlow.println("Error: " + e.getMessage());
        }
        // default
        return false;
    }

    /**
     *  Process a DEFAULT command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters
     *  AGT = Authentication trace
     *  CMD = Shell program to use
     *  HST = Default host name
     *  PPH = Private key passphrase
     *  PRE = Prefix
     *  RDA = Authentication identity (absolute path)
     *  RDA# = Authentication identity count
     *  RDA<I> = Authentication identity # I
     *  PWD = Password
     *  PRT = Port number
     *  TRC = Trace level
     *  USR = User name
     */
    public boolean doDefault(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        // currentParm names the key being processed so an error can be reported against it. Keys
        // are applied in the order below; the first failing key stops the rest, and keys applied
        // before it stay set.
        String currentParm = null;
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));
        try {
            traceln((byte)2,"Treat a DEFAULT request");
            // authentication trace
            currentParm = "AGT";
            // The authentication trace and identities apply only when the instance was built with
            // an agent; otherwise those keys are ignored.
            if (parms.containsKey("AGT") && (agent != null))
                agent.setTrace(new String((String)parms.get("AGT")));
            // default shell
            currentParm = "CMD";
            if (parms.containsKey("CMD"))
                shell = new String((String)parms.get("CMD"));
            // default host
            currentParm = "HST";
            // The new default host takes effect at the next request, which reconnects if the
            // resolved host differs from the current session's.
            if (parms.containsKey("HST"))
                host = new String((String)parms.get("HST"));
            // set the prefix
            currentParm = "PRE";
            // Goes through setPrefix so the agent and collector pick up the new prefix too.
            if (parms.containsKey("PRE"))
                setPrefix(new String((String)parms.get("PRE")));
            // default port
            currentParm = "PRT";
            // The port must be a decimal integer; anything else throws NumberFormatException,
            // reported against PRT.
            if (parms.containsKey("PRT"))
                port = new Integer((String)parms.get("PRT")).intValue();
            // private key passphrase
            currentParm = "PPH";
            if (parms.containsKey("PPH")) {
                passphrase = new String((String)parms.get("PPH"));
            }
            // authentication identities
            if (agent != null)
            {
                // RDA# takes precedence: when present, RDA1 through RDA<n> are passed as a list
                // and a lone RDA key is ignored. For RDA#=2 the list holds the values of RDA1 and
                // RDA2; an absent key adds null.
                currentParm = "RDA#";
                if (parms.containsKey("RDA#")) {
                  Vector agentKeyFiles = new Vector();
                  Integer agentIdentityCount = new Integer((String)parms.get(currentParm));
                  for (int i=1; i<=agentIdentityCount.intValue(); i++)
                  {
                     try {
                         agentKeyFiles.add((String)parms.get("RDA"+i));
                     }
                     catch (Exception e) {
                         throw new Exception("Cannot set RDA"+i);
                     }
                  }
                  agent.setAgent(agentKeyFiles);
                }
                else {
                  currentParm = "RDA";
                  if (parms.containsKey("RDA"))
                      agent.setAgent(new String((String)parms.get("RDA")));
                }
            }
            // default password
            currentParm = "PWD";
            // A new default password does not re-authenticate an open session; it is used at the
            // next authentication.
            if (parms.containsKey("PWD"))
                password = new String((String)parms.get("PWD"));
            // trace level
            currentParm = "TRC";
            if (parms.containsKey("TRC"))
                setLevel((byte)new Integer((String)parms.get("TRC")).intValue());
            // default user
            currentParm = "USR";
            if (parms.containsKey("USR"))
                user = new String((String)parms.get("USR"));
            // status report
            if (statusReport) statusFlow.println("Exit:0");
        }
        catch (Exception e)
        {
            if (currentParm == null)
            {
                traceln((byte)2,"DEFAULT exception: " + e.toString());
                return true;
            }
            // A bad value is reported but is not fatal; DEFAULT returns false.
            traceln((byte)2,"Error when treating " + currentParm + ":\n " + e.toString());
            if (statusReport) statusFlow.println("Error: " + currentParm + "|" + e.toString());
        }
        // default
        return false;
    }

    /**
     *  Process an EXEC command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param commandInput A String holding the command input
     *  @param parms A Hashtable holding the parameters
     *  HST = Host name
     *  CMD = Command to execute
     *  PPH = Private key passphrase
     *  PWD = Password
     *  USR = User name
     *  STA = Status report
     */
    public boolean doExec(PrintStream outFlow,PrintStream statusFlow,String commandInput,Hashtable parms)
    {
        // declarations
        String currentLine = null;
        String currentParm = null;
        String commandString = null;
        BufferedReader inRdr = null;
        ChannelExec shellChannel = null;
        OutputStream inputFlow = null;
        // Bit 0 of the trace level turns on echoing of the command, its input and every output
        // line. These echoes use level 1, so traceln applies the same bit.
        int traceIO = (traceLevel & 1);
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));
        // process the EXEC command
        try {
            traceln((byte)2,"Treat an EXEC request");
            // get a session
            ClientSession thisSession = getSession(parms);
            // A connection or authentication failure is reported but not fatal; errorMessage holds
            // the reason from getSession.
            if (thisSession == null)
            {
                traceln((byte)2,"Connection error: " + errorMessage);
                if (statusReport) statusFlow.println("Error: " + errorMessage);
                return false;
            }
            // set the command string
            currentParm = "CMD";
            // Without CMD the default shell (/bin/sh unless DEFAULT changed it) runs with the
            // command input as its standard input.
            if (parms.containsKey(currentParm))
                commandString = new String((String)parms.get(currentParm));
            else
                commandString = shell;
            // trace the command
            if (traceIO != 0)
                traceln((byte)1,prefix+"< Command: " + commandString + "\n" + prefix + "< Input:\n" + commandInput);
            // create the channel
            traceln((byte)2,"Create the channel");
            shellChannel = thisSession.createExecChannel(commandString);
            // link the error flow
            if (statusFlow != null && !statusReport) {
                shellChannel.setErr(statusFlow);
            }
            // execute
            traceln((byte)2,"Open the channel");
            // Waits at most 10 seconds for the channel to open.
            shellChannel.open().verify(10000L);
            traceln((byte)2,"Send the command input");
            inputFlow = shellChannel.getInvertedIn();
            if (commandInput.length() > 0)
            {
                // The input is encoded with the platform default charset.
                inputFlow.write(commandInput.getBytes());
                inputFlow.flush();
            }
            // Closing the remote standard input sends end-of-file. A command that reads its input
            // until EOF, such as the shell, would otherwise never finish, and the read loop below
            // would never end.
            inputFlow.close();
            traceln((byte)2,"Read the command results");
            inRdr = new BufferedReader(new InputStreamReader(shellChannel.getInvertedOut()));
            // Reads until the remote side closes its output, one line at a time; println rewrites
            // the line endings.
            while ((currentLine = inRdr.readLine()) != null)
            {
                outFlow.println(currentLine);
                if (traceIO != 0)
                    traceln((byte)1,prefix+"> " + currentLine);
            }
            // A short pause after the output ends gives the exit status time to arrive.
            // getExitStatus returns null until it has, which would print as "Exit:null".
            Thread.sleep(250L);
            // status report
            traceln((byte)2,"Report the execution status");
            if (statusReport)
                statusFlow.println("Exit:" + shellChannel.getExitStatus());
            // close the channel
            traceln((byte)2,"Close the channel");
            shellChannel.close(false);
        }
        catch (Exception e)
        {
            // Unlike the other handlers, any EXEC exception is fatal even when a status report was
            // requested. The channel is closed immediately rather than gracefully.
            traceln((byte)2,"EXEC exception: " + e.toString());
            if (statusReport)
                statusFlow.println("Error: " + e.toString());
            if (shellChannel != null && shellChannel.isOpen()) shellChannel.close(true);
            return true;
        }

        // default
        return false;
    }

    /**
     *  Process a GET command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters:
     *     DIR = Remote directory to download
     *     DST = Local destination directory
     *     FIL = Remote file to download
     *     FLG = Process directories (similar to tar -r)
     *     HST = Host name
     *     PAT = File pattern
     *     PPH = Private key passphrase
     *     PWD = Password
     *     USR = User name
     *     STA = Status report
     */
    public boolean doGet(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        // declarations
        SftpClient sftpChannel = null;
        String currentParm = null;

        // Matches any string containing ? or *. A pattern without either is a literal name:
        // "alert.log" must exist, while "*.log" may match nothing.
        String wildcard = new String(".*[?*].*");
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));
        boolean recurse = ((parms.containsKey("FLG")) ? true : false);

        // treat the GET request
        try {
            traceln((byte)2,"Treat a GET request");
            // destination
            currentParm = "DST";
            // Without DST the request is ignored: nothing is transferred and no status line is
            // written.
            if (! parms.containsKey(currentParm)) return false;
            String dst = (String)parms.get(currentParm);
            // get a session
            ClientSession thisSession = getSession(parms);
            if (thisSession != null)
            {
                // open the SFTP channel
                traceln((byte)2,"Create the SFTP client");
                // One SFTP client serves the whole request and is closed on both the success and
                // the error path.
                sftpChannel = new DefaultSftpClient(thisSession, null, null);
                // check the object type to download
                if (parms.containsKey("FIL"))
                {
                    // FIL takes precedence over DIR. With neither key nothing is transferred, but
                    // Exit:0 is still reported.
                    downloadFile(sftpChannel, dst, (String)parms.get("FIL"));
                }
                else if (parms.containsKey("DIR"))
                {
                    String dir = (String)parms.get("DIR");
                    // stat throws if the remote path does not exist; either way the request fails.
                    if (! sftpChannel.stat(dir).isDirectory()) {
                        throw new SftpException(SftpConstants.SSH_FX_NOT_A_DIRECTORY, dir + " is not a directory");
                    }
                    // With PAT, only matching entries of DIR are fetched, and FLG decides whether
                    // matching subdirectories are. Without PAT, the whole tree is downloaded
                    // whatever FLG says.
                    if (parms.containsKey("PAT"))
                    {
                        // The destination is created with all missing parents here, while
                        // downloadDirectory creates only one level at a time.
                        File dstDir = new File(dst);
                        // check the directory
                        if ((dstDir.exists() || dstDir.mkdirs())
                            && dstDir.isDirectory())
                        {
                            // scan the remote directory list
                            String filePattern = (String)parms.get("PAT");
                            traceln((byte)2,"Get files matching " + dir +"/" + filePattern);
                            boolean filesToGet = false;
                            Iterator<DirEntry> entryIte = sftpChannel.readDir(dir).iterator();
                            while (entryIte.hasNext())
                            {
                                DirEntry current = entryIte.next();
                                String objName = current.getFilename();
                                // Matched case-sensitively, with * and ? as wildcards, against
                                // each remote entry name.
                                if (FilenameUtils.wildcardMatch(objName,filePattern))
                                {
                                    filesToGet = true;
                                    // check the object
                                    if (! current.getAttributes().isDirectory())
                                    {
                                        // download the file
                                        downloadFile(sftpChannel, dst, dir+"/"+objName);
                                    }
                                    else
                                    {
                                        // The . and .. entries are never followed, since that
                                        // would recurse into the same or the parent directory.
                                        // Other subdirectories are fetched only when FLG is given.
                                        if ((! ".".equals(objName)) && (! "..".equals(objName))
                                            && recurse)
                                        {
                                            // download the directory
                                            downloadDirectory(sftpChannel, dst+"/"+objName, dir+"/"+objName);
                                        } else {
                                            // skip the directory
                                            traceln((byte)2,"Skipping directory: " + dir+"/"+objName);
                                        }
                                    }
                                }
                            }
                            // raise an error if no files
                            if (!filesToGet && (filePattern.length() > 0) && (!filePattern.matches(wildcard)))
                            {
                                // Raised only for a non-empty, literal pattern that matched
                                // nothing. An empty pattern, or one with wildcards that matches
                                // nothing, still succeeds.
                                throw new SftpException(SftpConstants.SSH_FX_NO_SUCH_FILE, dir+"/"+filePattern);
                            }
                        } else {
                            // raise an exception
                            throw new FileNotFoundException("Missing or invalid directory "+dst);
                        }
                    } else {
                        // download the directory
                        downloadDirectory(sftpChannel, dst, dir);
                    }
                }
                // close the channel
                traceln((byte)2,"Close the SFTP client");
                sftpChannel.close();
                traceln((byte)2,"Transfer complete");
                // status report
                if (statusReport) statusFlow.println("Exit:0");
            } else {
                traceln((byte)2,"Connection error: " + errorMessage);
                if (statusReport) statusFlow.println("Error: " + errorMessage);
                return false;
            }
        }
        catch (Exception e)
        {
            // With a status report the error is reported and the method returns false; without one
            // it is fatal. Closing the client here is best effort, and a failure to close is
            // ignored.
            if (statusReport)
                statusFlow.println("Error: " + e.toString());
            else
                traceln((byte)2,"GET exception: " + e.toString());
            // close the channel
            try {
               if (sftpChannel != null && sftpChannel.isOpen()) {
                  traceln((byte)2,"Close the SFTP client");
                  sftpChannel.close();
               }
            } catch (IOException ioe) {}
            if (!statusReport)
            {
                return true;
            }
        }
        // default
        return false;
    }

    /**
     *  Process a LOCAL command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param outWork A FileOutputStream handle to the standard output work file
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param errWork A FileOutputStream handle to the error output work file
     *  @param parms A Hashtable holding the parameters
     *     CMD# = Command argument count
     *     CMD<I> = Command argument # I
     *     LCK = Lock file indicating caller is active
     *     MSG = Message target; its .sig file requests the exit
     *     STA = Status report
     *  @param outWorkFile A File handle to the standard output work file
     *  @param outWorkName The name of the standard output work file
     */
    public boolean doLocal(PrintStream outFlow, FileOutputStream outWork, PrintStream statusFlow, FileOutputStream errWork, Hashtable parms, File outWorkFile, String outWorkName) throws IOException
    {
        // declarations
        Process shellChannel = null;
        InputStream inFlow = null;
        InputStream errFlow = null;
        OutputStream inputFlow = null;
        boolean active = true;
        // System.in carries the caller's input for the child process. It is polled with
        // available() so the loop never blocks and can keep checking the stop conditions.
        DataInputStream sysin = new DataInputStream(System.in);
        boolean lockUsed = ((parms.containsKey("LCK"))? true : false);
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null)) ? true : false;
        // process the LOCAL command
        try {
            traceln((byte)2,"Treat a LOCAL request");
            // collect the command input (This is a mandatory parameter)
            String cmdName = "CMD#";
            if (!parms.containsKey(cmdName)) {
                traceln((byte)2,"Missing command");
                throw new Exception("Missing command");
            }
            // CMD# gives the argument count and CMD1 through CMD<n> the arguments in order. The
            // array is filled from the last index down, which gives the same result. A missing
            // CMD<i> leaves a null entry, which makes the exec below fail.
            int cmdCount = (new Integer((String)parms.get(cmdName))).intValue();
            String[] cmdStrings = new String[cmdCount];
            try {
                for (int i=cmdCount; i>0; i--) {
                    cmdStrings[i-1] = (String)parms.get("CMD"+i);
                }
            } catch (Exception e) {
                throw new Exception("Cannot set the command");
            }
            try {
                System.out.println("Starting local command");
                // The array is passed as the program and its arguments, with no shell to expand
                // wildcards or variables. The child inherits this process's environment and
                // working directory.
                shellChannel = Runtime.getRuntime().exec(cmdStrings,null,null);
                inputFlow = shellChannel.getOutputStream();
                inFlow = shellChannel.getInputStream();
                errFlow = shellChannel.getErrorStream();
            } catch (Exception e) {
                // A failure to start the child is rethrown as RdaAgentException and handled by the
                // outer catch like any other error before the handoff.
                if (shellChannel != null) shellChannel.destroy();
		e.printStackTrace();
                traceln((byte)2,"Cannot communicate with the local agent");
                throw new RdaAgentException(e.getMessage());
            }
            String msgTarget = "";
            if (parms.containsKey("MSG")) {
                msgTarget = (String)parms.get("MSG");
            }
            // Stopping is requested by creating this file. With no MSG it resolves to ".sig" in
            // the working directory.
            File FileSig = new File(msgTarget+".sig");
            // With MSG, the child's output goes through a StreamPump to the message target.
            // Without it, output and error are relayed by two RdaAsyncTransfer threads.
            if (msgTarget.length() > 0) {
                traceln((byte)2,"Local active (message processing)");
                // create the output flow processor
                traceln((byte)2,"Start output flow treatment");
                StreamPump fp = new StreamPump(inFlow,msgTarget);
                fp.setLevel(traceLevel);
                fp.setPrefix(prefix);
                Thread errthd1 = new Thread(fp);
                // A daemon thread, so the pump alone cannot keep the JVM running.
                errthd1.setDaemon(true);
                errthd1.start();
                // error flow
                traceln((byte)2,"Start error flow treatment");
                RdaAsyncTransfer errFlowThd = new RdaAsyncTransfer(errFlow,false);
                Thread errthd2 = new Thread(errFlowThd);
                errthd2.start();
                // start the agent monitoring service
                RdaAgentMonitor monitor = null;
                Thread monitorthd = null;
                if (lockUsed) {
                    traceln((byte)2,"Start parent agent monitoring");
                    monitor = new RdaAgentMonitor((String)parms.get("LCK"),traceLevel);
                    monitorthd = new Thread(monitor);
                    monitorthd.start();
                }
                // status report
                if (statusReport) statusFlow.println("Exit:0");
                // end of command streams
                outFlow.close();
                outWork.close();
                // rename the work file
                String finalName = outWorkName.replaceAll("tmp$","txt");
                // Only a trailing "tmp" is replaced: "job.tmp" becomes "job.txt", and a name
                // without that ending maps to itself. A failed rename is reported but does not
                // stop the command.
                if (! outWorkFile.renameTo(new File(finalName))) {
                    System.err.println("Cannot rename the work file");
                }
                if (statusFlow != null) statusFlow.close();
                if (errWork != null) errWork.close();
                // From here the caller's status flow is closed, so later errors must not be
                // written to it. active = false marks the handoff; after it the method ends with
                // IOException("Local ended") instead of returning, even when the relay loop
                // throws.
                statusReport = false;
                active = false;
                traceln((byte)2,"Start input flow");
                // variables for buffering
                int avail = 0;
                byte[] inFlowBuffer;
                // Input is forwarded in chunks of at most 32678 bytes per pass; a larger backlog
                // is drained over several passes.
                int inFlowSize = 32678;
                inFlowBuffer = new byte[inFlowSize];
                // start the special monitoring algorithm
                while (true) {
                    // check if we have data to transfer
                    avail = sysin.available();
                    if (avail > 0) {
                        // available() is only an estimate, so read may return fewer bytes. Only
                        // the count actually read is forwarded.
                        int bytesToProcess = (avail < inFlowSize)? avail : inFlowSize;
                        avail = sysin.read(inFlowBuffer,0,bytesToProcess);
                        // transfer data
                        if (avail > 0) {
                            // notify the pump of the input activity
                            fp.notifyInput();
                            // Exactly the bytes just read are copied out, so stale data from an
                            // earlier, longer chunk is never sent.
                            byte[] outBuf = new byte[avail];
                            System.arraycopy(inFlowBuffer,0,outBuf,0,avail);
                            inputFlow.write(outBuf);
                            // Flushed at once so the child sees each chunk without waiting for a
                            // buffer to fill.
                            inputFlow.flush();
                        }
                    }
                    // break if the input flow is closed
                    if (avail < 0) break;
                    // check if stop requested by a signaling file
                    if (FileSig.exists()) {
                        // The stop checks run in a fixed order on every pass: signal file, parent
                        // lock monitor, child exit, then the two relay errors. The first one that
                        // holds stops the threads and ends the loop.
                        traceln((byte)2,"Local exiting (signaling)");
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // check if we can stop
                    if (lockUsed && !monitorthd.isAlive()) {
                        // monitorthd is always set when a lock file is used, so this check never
                        // meets a null thread.
                        traceln((byte)2,"Parent agent exited");
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // check if process exited
                    if (hasExited(shellChannel)) {
                        traceln((byte)2,"Child agent exited");
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // check if the pump terminated
                    if (fp.error != null) {
                        traceln((byte)2,"Output transfer exception: " + fp.error.getMessage());
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // check if the pump terminated
                    if (errFlowThd.err != null) {
                        traceln((byte)2,"Error transfer exception: " + errFlowThd.err.getMessage());
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // reduce cpu usage
                    Thread.sleep(250L);
                }
            }

            else {
                // Bidirectional mode keeps the same handoff and stop conditions, combined into one
                // check, and polls every 25 ms instead of 250 ms. No trace level is passed to the
                // monitor here.
                traceln((byte)2,"Local active (bi-directional communication)");
                RdaAsyncTransfer inFlowThd = new RdaAsyncTransfer(inFlow,false);
                Thread errthd1 = new Thread(inFlowThd);
                errthd1.start();
                // error flow
                RdaAsyncTransfer errFlowThd = new RdaAsyncTransfer(errFlow,true);
                Thread errthd2 = new Thread(errFlowThd);
                errthd2.start();
                // start the agent monitoring service
                RdaAgentMonitor monitor = null;
                Thread monitorthd = null;
                if (lockUsed) {
                    monitor = new RdaAgentMonitor((String)parms.get("LCK"));
                    monitorthd = new Thread(monitor);
                    monitorthd.start();
                }
                // status report
                if (statusReport) statusFlow.println("Exit:0");
                // end of command streams
                outFlow.close();
                outWork.close();
                // rename the work file
                String finalName = outWorkName.replaceAll("tmp$","txt");
                if (! outWorkFile.renameTo(new File(finalName))) {
                    System.err.println("Cannot rename the work file");
                }
                if (statusFlow != null) statusFlow.close();
                if (errWork != null) errWork.close();
                statusReport = false;
                active = false;
                // variables for buffering
                int avail = 0;
                byte[] inFlowBuffer;
                int inFlowSize = 32678;
                inFlowBuffer = new byte[inFlowSize];
                // start the special monitoring algorithm
                while (true) {
                    // check if we have data to transfer
                    avail = sysin.available();
                    if (avail > 0) {
                        int bytesToProcess = (avail < inFlowSize)? avail : inFlowSize;
                        avail = sysin.read(inFlowBuffer,0,bytesToProcess);
                        // transfer data
                        if (avail > 0) {
                            byte[] outBuf = new byte[avail];
                            System.arraycopy(inFlowBuffer,0,outBuf,0,avail);
                            inputFlow.write(outBuf);
                            inputFlow.flush();
                        }
                    }
                    // break if the input flow is closed
                    if (avail < 0) break;
                    // stop on signaling file, parent exit, child exit or pump termination
                    if (FileSig.exists() || lockUsed && !monitorthd.isAlive() || hasExited(shellChannel)
                        || inFlowThd.err != null || errFlowThd.err != null) {
                        stopBidirectional(inFlowThd,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // reduce cpu usage
                    Thread.sleep(25L);
                }
            }
        }
        catch (Exception e)
        {
            // Before the handoff an error is either written to the status flow (and the method
            // goes on to return false) or, with no status report, fatal. After the handoff
            // statusReport and active are both false, so the exception falls through to the
            // IOException below.
            if (statusReport)
                statusFlow.println("Error: " + e.toString());
            else if (active)
            {
                traceln((byte)2,"LOCAL exception: " + e.getMessage());
                return true;
            }
        }
        // Throwing is the only way a LOCAL that reached the handoff ends. A request that failed
        // before the handoff returns normally.
        if (! active) {
            throw new IOException("Local ended");
        } else {
            traceln((byte)2,"Ending local");
        }
        // default
        return false;
    }

    /**
     *  Process a LOGIN command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters:
     *     STA = Status report
     */
    public boolean doLogin(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));
        try {
            traceln((byte)2,"Treat a LOGIN request");
            // login
            if ((session != null) && session.isOpen()) {
                if (collector == null) {
                    traceln((byte)2,"Missing collector");
                    // status report
                    if (statusReport) statusFlow.println("Error: Missing collector");
                }
                else {
                    // Needs the open session and the collector set up by OPEN.
                    collector.login(session,outFlow,statusFlow,parms);
                    // status report
                    if (statusReport) statusFlow.println("Exit:0");
                }
            }
            else {
                traceln((byte)2,"No session available");
                // status report
                if (statusReport) statusFlow.println("Error: No session available");
            }
        }
        catch (Exception e)
        {
            if (!statusReport)
            {
                traceln((byte)2,"LOGIN exception: " + e.toString());
                return true;
            }
            else statusFlow.println("Error: " + e.getMessage());
        }
        // default
        return false;
    }

    /**
     *  Process a LOGOUT command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters
     *     STA = Status report
     */
    public boolean doLogout(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));
        try {
            traceln((byte)2,"Treat a LOGOUT request");
            // end the current collector
            if (collector != null)
            {
                // As with CLOSE, only the collector ends and the session stays open.
                collector.end();
                collector = null;
            }
            // status report
            if (statusReport) statusFlow.println("Exit:0");
        }
        catch (Exception e)
        {
            if (!statusReport)
            {
                traceln((byte)2,"LOGOUT exception: " + e.toString());
                return true;
            }
            else statusFlow.println("Error: " + e.getMessage());
        }
        // default
        return false;
    }

    /**
     *  Process an OPEN command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters
     *     STA = Status report
     */
    public boolean doOpen(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));
        try {
            // OPEN is the only request that creates the collector that CHOOSE, COLLECT and LOGIN
            // need.
            traceln((byte)2,"Treat an OPEN request");
            // open a collector
            session = getSession(parms,true);
            if (session == null)
            {
                traceln((byte)2,"Connection error: " + errorMessage);
                if (statusReport) statusFlow.println("Error: " + errorMessage);
                return false;
            }
            // status report
            if (statusReport) statusFlow.println("Exit:0");
        }
        catch (Exception e)
        {
            if (!statusReport)
            {
                traceln((byte)2,"OPEN exception: " + e.toString());
                return true;
            }
            else statusFlow.println("Error: " + e.getMessage());
        }
        // default
        return false;
    }

    /**
     *  Process a PUT command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters:
     *     FLG = Process directories (similar to tar -r)
     *     HST = Host name
     *     PWD = Password
     *     RDR = Remote directory
     *     RNM = Remote file name
     *     SRC = Source (single object)
     *     SRC# = Source (multiple objects)
     *     SRC<I> = Source object (indice)
     *     PPH = Private key passphrase
     *     USR = User name
     *     STA = Status report
     */
    public boolean doPut(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        // declarations
        int i;

        SftpClient sftpChannel = null;
        String currentParm = null;
        String wildcard = new String(".*[?*].*");
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null));

        // treat the PUT request
        try {
            traceln((byte)2,"Treat a PUT request");
            // remote directory
            currentParm = "RDR";
            // Without RDR the request is ignored, with no status line.
            if (! parms.containsKey(currentParm)) return false;
            // get a session
            ClientSession thisSession = getSession(parms);
            if (thisSession != null)
            {
                // open the SFTP channel
                traceln((byte)2,"Create the SFTP client");
                // One SFTP client serves the whole request. Right after it opens, RDR is created
                // if missing (one level only), so that directory exists even when nothing ends up
                // uploaded.
                sftpChannel = new DefaultSftpClient(thisSession, null, null);
                // create the remote directory if don't exist
                String remoteDir = ensureRemoteDir(sftpChannel,(String)parms.get(currentParm));
                // get the remote name
                String remoteName = null;
                if (parms.containsKey("RNM")) remoteName = (String)parms.get("RNM");
                else remoteName = new String("");

                // A remote name is a literal target and may not contain ? or *.
                if (remoteName.length() > 0 && remoteName.matches(wildcard))
                {
                    throw new SftpException(SftpConstants.SSH_FX_INVALID_FILENAME, remoteName);
                }

                // check the object type to upload
                if (parms.containsKey("SRC"))
                {
                    // get the item name and path
                    String item = (String)parms.get("SRC");
                    String file = FilenameUtils.getName(item);
                    String path = FilenameUtils.getFullPath(item);
                    if (path.length() == 0) path = new String("./");
                    File wkdir = new File(path);
                    // The directory part must exist locally; otherwise the request fails as a
                    // missing directory.
                    if (wkdir.isDirectory())
                    {
                        // treat the file patterns
                        if (wkdir.canRead())
                        {
                            // Names are compared with the platform's case rules (case-insensitive
                            // on Windows). The listing order is not defined, so neither is the
                            // upload order.
                            File[] fileList = wkdir.listFiles();
                            boolean observables = false;
                            for (i=0; i<fileList.length; i++)
                            {
                                // check that the directory can be observed
                                File currentFile = fileList[i];
                                String currentName = currentFile.getName();
                                // Naming a subdirectory exactly is an error, while a wildcard that
                                // happens to match a subdirectory only skips it.
                                if (currentFile.isDirectory() && FilenameUtils.equalsOnSystem(currentName,file)) {
                                    throw new FileNotFoundException(item + " (Is a directory)");
                                }
                                if (FilenameUtils.wildcardMatchOnSystem(currentName,file))
                                {
                                    observables = true;
                                    // check the object
                                    if (FilenameUtils.wildcardMatchOnSystem(currentName,file) && currentFile.isDirectory())
                                    {
                                        traceln((byte)2,"Skipping directory " + (path.equals("./") ? currentName : path+currentName));
                                    } else {
                                        // RNM renames only an exact single-file match. Any other
                                        // match found through a wildcard while RNM is set fails
                                        // the request.
                                        if ((remoteName.length() > 0) && !FilenameUtils.equalsOnSystem(currentName,file))
                                        {
                                            throw new SftpException(SftpConstants.SSH_FX_INVALID_FILENAME, "Remote filename not permitted here");
                                        }
                                        else if (FilenameUtils.equalsOnSystem(currentName,file))
                                        {
                                            // upload the file
                                            uploadFile(sftpChannel, remoteName.length() > 0 ? remoteDir + "/" + remoteName : remoteDir + "/" + file, path.equals("./") ? currentName : path+currentName);
                                            // An exact match names one file, so the scan stops
                                            // after uploading it.
                                            break;
                                        }
                                        else
                                        {
                                            // upload the file
                                            uploadFile(sftpChannel, remoteName.length() > 0 ? remoteDir + "/" + remoteName : remoteDir + "/" + currentName, path.equals("./") ? currentName : path+currentName);
                                        }
                                    }
                                }
                            }
                            // raise an exception
                            if (!observables && (item.length() > 0) && !item.matches(wildcard))
                            {
                                // Same rule as GET: only a non-empty, literal name that matched
                                // nothing is an error.
                                throw new FileNotFoundException(item +" (No such file)");
                            }
                        }
                        else {
                            // upload the file
                            File upFile = new File(item);
                            // When the directory cannot be listed, the item is uploaded directly
                            // if it is a readable regular file; the error message names the
                            // directory.
                            if (upFile.isDirectory())
                            {
                                throw new FileNotFoundException(item + " (Is a directory)");
                            }
                            else if (upFile.isFile() && upFile.canRead())
                            {
                                // upload the file
                                uploadFile(sftpChannel, remoteName.length() > 0 ? remoteDir + "/" + remoteName : remoteDir + "/" + file, item);
                            }
                            else
                            {
                                // raise an exception
                                throw new FileNotFoundException(path +" (Permission denied)");
                            }
                        }
                    }
                    else
                    {
                        // raise an exception
                        throw new FileNotFoundException("Missing or invalid directory " + path);
                    }
                }
                else if (parms.containsKey("SRC#"))
                {
                    // In the multi-source form, FLG allows directories, each uploaded under RDR
                    // with its own name. RNM is not applied in this branch.
                    boolean recursive = (parms.containsKey("FLG") ? true : false);
                    Integer fileCount = new Integer((String)parms.get("SRC#"));
                    for (i=1; i<=fileCount.intValue(); i++)
                    {
                        String item = (String)parms.get("SRC"+i);
                        // A source that is itself a directory is handled as a whole, without
                        // pattern matching.
                        File currentFile = new File(item);
                        if (currentFile.isDirectory()) {
                            if (!recursive) {
                               traceln((byte)2,"Skipping directory " + FilenameUtils.normalize(currentFile.getAbsolutePath()));
                            } else {
                               if (currentFile.canRead())
                               {
                                  // upload the directory
                                  uploadDirectory(sftpChannel, ensureRemoteDir(sftpChannel,remoteDir+"/"+currentFile.getName()), FilenameUtils.normalize(currentFile.getAbsolutePath()));
                               } else {
                                  // raise an exception
                                  throw new FileNotFoundException(FilenameUtils.normalize(currentFile.getAbsolutePath())+" (Permission denied)");
                               }
                            }
                        }
                        else {
                            String file = FilenameUtils.getName(item);
                            String path = FilenameUtils.getFullPath(item);
                            if (path.length() == 0) path = new String("./");
                            File wkdir = new File(path);
                            if (wkdir.isDirectory())
                            {
                                // treat the file patterns
                                if (wkdir.canRead())
                                {
                                    // check that the directory can be observed
                                    File[] fileList = wkdir.listFiles();
                                    boolean observables = false;
                                    for (int j=0; j<fileList.length; j++)
                                    {
                                        File listedFile = fileList[j];
                                        String currentName = listedFile.getName();
                                        // Same pattern rules as the single-source form, except
                                        // that a matching subdirectory is uploaded when FLG is
                                        // set.
                                        if (FilenameUtils.wildcardMatchOnSystem(currentName,file))
                                        {
                                            observables = true;
                                            // check the object
                                            if (FilenameUtils.wildcardMatchOnSystem(currentName,file) && listedFile.isDirectory())
                                            {
                                                if (!recursive)
                                                {
                                                    traceln((byte)2,"Skipping directory " + FilenameUtils.normalize(listedFile.getAbsolutePath()));
                                                } else {
                                                    if (listedFile.canRead())
                                                    {
                                                        // upload the directory
                                                        uploadDirectory(sftpChannel, ensureRemoteDir(sftpChannel,remoteDir+"/"+currentName), FilenameUtils.normalize(listedFile.getAbsolutePath()));
                                                    } else {
                                                        // raise an exception
                                                        throw new FileNotFoundException(FilenameUtils.normalize(listedFile.getAbsolutePath())+" (Permission denied)");
                                                    }
                                                }
                                            } else {
                                                if (FilenameUtils.equalsOnSystem(currentName,file))
                                                {
                                                    // upload the file
                                                    uploadFile(sftpChannel, remoteDir + "/" + file, FilenameUtils.normalize(listedFile.getAbsolutePath()));
                                                    break;
                                                } else {
                                                    // upload the file
                                                    uploadFile(sftpChannel, remoteDir + "/" + currentName, FilenameUtils.normalize(listedFile.getAbsolutePath()));
                                                }
                                            }
                                        }
                                    }
                                    // raise an exception
                                    if (!observables && (item.length() > 0) && !item.matches(wildcard))
                                    {
                                        // The error names the absolute path of the item as given.
                                        throw new FileNotFoundException(FilenameUtils.normalize(currentFile.getAbsolutePath())+" (No such file)");
                                    }
                                }
                                else {
                                    // upload the file
                                    if (currentFile.isFile() && currentFile.canRead())
                                    {
                                        // upload the file
                                        uploadFile(sftpChannel, remoteDir + "/" + file, FilenameUtils.normalize(currentFile.getAbsolutePath()));
                                    }
                                    else
                                    {
                                        // raise an exception
                                        throw new FileNotFoundException(FilenameUtils.normalize(wkdir.getAbsolutePath())+" (Permission denied)");
                                    }
                                }
                            }
                            else
                            {
                                // raise an exception
                                throw new FileNotFoundException("Missing or invalid directory " + FilenameUtils.normalize(wkdir.getAbsolutePath()));
                            }
                        }
                    }
                }
                // close the channel
                traceln((byte)2,"Close the SFTP client");
                sftpChannel.close();
                traceln((byte)2,"Transfer complete");
                // status report
                if (statusReport) statusFlow.println("Exit:0");
            } else {
                traceln((byte)2,"Connection error: " + errorMessage);
                if (statusReport) statusFlow.println("Error: " + errorMessage);
                return false;
            }
        }
        catch (Exception e)
        {
            if (statusReport)
                statusFlow.println("Error: " + e.toString());
            else
                traceln((byte)2,"PUT exception: " + e.toString());
            // close the channel
            try {
               if (sftpChannel != null && sftpChannel.isOpen()) {
                  traceln((byte)2,"Close the SFTP client");
                  sftpChannel.close();
               }
            } catch (IOException ioe) {}
            if (!statusReport)
            {
                return true;
            }
        }
        // default
        return false;
    }

    /**
     *  Process an SHADOW command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param outWork A FileOutputStream handle to the standard output work file
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param errWork A FileOutputStream handle to the error output work file
     *  @param parms A Hashtable holding the parameters:
     *     CMD = Shadow command to execute
     *     LCK = Lock file indicating caller is active
     *     PPH = Private key passphrase
     *     PWD = Password
     *     USR = User name
     *     STA = Status report
     *  @param outWorkFile A File handle to the standard output work file
     *  @param outWorkName The name of the standard output work file
     */
    public boolean doShadow(PrintStream outFlow, FileOutputStream outWork, PrintStream statusFlow, FileOutputStream errWork, Hashtable parms, File outWorkFile, String outWorkName) throws IOException
    {
        // declarations
        ChannelExec shadowChannel = null;
        String commandString = null;
        InputStream inFlow = null;
        InputStream errFlow = null;
        OutputStream inputFlow = null;
        boolean active = true;
        boolean lockUsed = ((parms.containsKey("LCK"))? true : false);
        boolean statusReport = ((parms.containsKey("STA")) && (statusFlow != null)) ? true : false;
        // process the SHADOW command
        try {
            traceln((byte)2,"Treat SHADOW request");
            // get a session
            ClientSession thisSession = getSession(parms);
            // A connection or authentication failure is reported but not fatal.
            if (thisSession == null)
            {
                traceln((byte)2,"Connection error: " + errorMessage);
                if (statusReport) statusFlow.println("Error: " + errorMessage);
                return false;
            }
            // set the command string
            if (parms.containsKey("CMD"))
                commandString = (String)parms.get("CMD");
            else
                commandString = shell;
            traceln((byte)2,"Remote agent command: " + commandString);
            // create the channel
            traceln((byte)2,"Create the remote agent channel");
            // Unlike LOCAL, the command is one string handed to the remote server, defaulting to
            // the instance shell.
            shadowChannel = thisSession.createExecChannel(commandString);
            // Same stderr routing as EXEC.
            if (statusFlow != null && !statusReport) {
                shadowChannel.setErr(statusFlow);
            }
            // execute
            traceln((byte)2,"Open the channel");
            // Waits at most 10 seconds for the channel to open.
            shadowChannel.open().verify(10000L);
            String msgTarget = "";
            if (parms.containsKey("MSG")) {
                msgTarget = (String)parms.get("MSG");
            }
            File FileSig = new File(msgTarget+".sig");
            if (msgTarget.length() > 0) {
                traceln((byte)2,"Shadow active (message processing)");
                traceln((byte)2,"Start output flow treatment");
                inFlow = shadowChannel.getInvertedOut();
                StreamPump fp = new StreamPump(inFlow,msgTarget);
                fp.setLevel(traceLevel);
                fp.setPrefix(prefix);
                Thread errthd1 = new Thread(fp);
                errthd1.start();
                // error flow
                traceln((byte)2,"Start error flow treatment");
                errFlow = shadowChannel.getInvertedErr();
                RdaAsyncTransfer errFlowThd = new RdaAsyncTransfer(errFlow,false);
                Thread errthd2 = new Thread(errFlowThd);
                errthd2.start();
                // start the agent monitoring service
                RdaAgentMonitor monitor = null;
                Thread monitorthd = null;
                if (lockUsed) {
                    traceln((byte)2,"Start parent agent monitoring");
                    monitor = new RdaAgentMonitor((String)parms.get("LCK"),traceLevel);
                    monitorthd = new Thread(monitor);
                    monitorthd.start();
                }
                // status report
                if (statusReport) statusFlow.println("Exit:0");
                // end of command streams
                outFlow.close();
                outWork.close();
                // rename the work file
                String finalName = outWorkName.replaceAll("tmp$","txt");
                if (! outWorkFile.renameTo(new File(finalName))) {
                    System.err.println("Cannot rename the work file");
                }
                if (statusFlow != null) statusFlow.close();
                if (errWork != null) errWork.close();
                statusReport = false;
                active = false;
                traceln((byte)2,"Start input flow");
                // The remote input stream is taken only after the handoff. Data from System.in is
                // written to it until a stop condition or end of input.
                inputFlow = shadowChannel.getInvertedIn();
                DataInputStream sysin = new DataInputStream(System.in);
                // variables for buffering
                int avail = 0;
                byte[] inFlowBuffer;
                int inFlowSize = 32678;
                inFlowBuffer = new byte[inFlowSize];
                // start the special monitoring algorithm
                while (true) {
                    // check if we have data to transfer
                    avail = sysin.available();
                    if (avail > 0) {
                        int bytesToProcess = (avail < inFlowSize)? avail : inFlowSize;
                        avail = sysin.read(inFlowBuffer,0,bytesToProcess);
                        // transfer data
                        if (avail > 0) {
                            // notify the pump of the input activity
                            fp.notifyInput();
                            byte[] outBuf = new byte[avail];
                            System.arraycopy(inFlowBuffer,0,outBuf,0,avail);
                            inputFlow.write(outBuf);
                            inputFlow.flush();
                        }
                    }
                    // break if the input flow is closed
                    if (avail < 0) break;
                    // check if stop requested by a signaling file
                    if (FileSig.exists()) {
                        traceln((byte)2,"Shadow exiting (signaling)");
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // check if we can stop
                    if (lockUsed && !monitorthd.isAlive()) {
                        traceln((byte)2,"Parent agent exited");
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // check if the channel is closed
                    if (! shadowChannel.isOpen()) {
                        // A closed channel plays the part of the child-exit check used by LOCAL.
                        traceln((byte)2,"Shadow exiting (channel lost)");
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // check if the pump terminated
                    if (fp.error != null) {
                        traceln((byte)2,"Output transfer exception: " + fp.error.getMessage());
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // check if the pump terminated
                    if (errFlowThd.err != null) {
                        traceln((byte)2,"Error transfer exception: " + errFlowThd.err.getMessage());
                        stopPumped(fp,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // reduce cpu usage
                    Thread.sleep(250L);
                }
            }

            else {
                traceln((byte)2,"Shadow active (bi-directional communication)");
                inFlow = shadowChannel.getInvertedOut();
                RdaAsyncTransfer outFlowThd = new RdaAsyncTransfer(inFlow,false);
                Thread errthd1 = new Thread(outFlowThd);
                errthd1.start();
                // error flow
                errFlow = shadowChannel.getInvertedErr();
                RdaAsyncTransfer errFlowThd = new RdaAsyncTransfer(errFlow,true);
                Thread errthd2 = new Thread(errFlowThd);
                errthd2.start();
                // start the agent monitoring service
                RdaAgentMonitor monitor = null;
                Thread monitorthd = null;
                if (lockUsed) {
                    monitor = new RdaAgentMonitor((String)parms.get("LCK"));
                    monitorthd = new Thread(monitor);
                    monitorthd.start();
                }
                // status report
                if (statusReport) statusFlow.println("Exit:0");
                // end of command streams
                outFlow.close();
                outWork.close();
                // rename the work file
                String finalName = outWorkName.replaceAll("tmp$","txt");
                if (! outWorkFile.renameTo(new File(finalName))) {
                    System.err.println("Cannot rename the work file");
                }
                if (statusFlow != null) statusFlow.close();
                if (errWork != null) errWork.close();
                statusReport = false;
                active = false;
                inputFlow = shadowChannel.getInvertedIn();
                DataInputStream sysin = new DataInputStream(System.in);
                // variables for buffering
                int avail = 0;
                byte[] inFlowBuffer;
                int inFlowSize = 32678;
                inFlowBuffer = new byte[inFlowSize];
                // start the special monitoring algorithm
                while (true) {
                    // check if we have data to transfer
                    avail = sysin.available();
                    if (avail > 0) {
                        int bytesToProcess = (avail < inFlowSize)? avail : inFlowSize;
                        avail = sysin.read(inFlowBuffer,0,bytesToProcess);
                        // transfer data
                        if (avail > 0) {
                            byte[] outBuf = new byte[avail];
                            System.arraycopy(inFlowBuffer,0,outBuf,0,avail);
                            inputFlow.write(outBuf);
                            inputFlow.flush();
                        }
                    }
                    // break if the input flow is closed
                    if (avail < 0) break;
                    // stop on signaling file, parent exit, channel loss or pump termination
                    if (FileSig.exists() || lockUsed && !monitorthd.isAlive() || !shadowChannel.isOpen()
                        || outFlowThd.err != null || errFlowThd.err != null) {
                        stopBidirectional(outFlowThd,errthd1,errFlowThd,errthd2,monitor,monitorthd);
                        break;
                    }
                    // reduce cpu usage
                    Thread.sleep(25L);
                }
            }
        }
        catch (Exception e)
        {
            // Same outcome rules as LOCAL, except that a fatal error before the handoff also
            // closes the channel immediately.
            if (statusReport)
                statusFlow.println("Error: " + e.toString());
            else if (active)
            {
                traceln((byte)2,"SHADOW exception: " + e.getMessage());
                if (shadowChannel != null && shadowChannel.isOpen()) shadowChannel.close(true);
                return true;
            }
        }
        // close the channel
        if (shadowChannel != null && shadowChannel.isOpen()) {
            // close the channel
            traceln((byte)2,"Close the channel");
            // Reached after a stop condition, end of input, or a reported error. The channel is
            // closed gracefully if it is still open.
            shadowChannel.close(false);
        }
        // end or go to background
        if (! active) {
            // As in LOCAL, a shadow that reached the handoff ends with this exception.
            throw new IOException("Shadow ended");
        } else {
            traceln((byte)2,"Ending shadow");
        }
        // default
        return false;
    }

    /**
     *  Process a TEST command
     *  @return A boolean value; true indicates an error was detected and the RDA agent has to stop
     *  @param outFlow A PrintStream handle to the standard output flow
     *  @param statusFlow A PrintStream handle to the status output flow
     *  @param parms A Hashtable holding the parameters:
     *     HST = Host name
     *     PRT = Port number
     *     USR = Identity to test
     */
    public boolean doTest(PrintStream outFlow,PrintStream statusFlow,Hashtable parms)
    {
        traceln((byte)2,"Treat a TEST request");
        try {
           // got a session?
           ClientSession theSession = getSession(parms);
           // The result goes to the output flow, not the status flow. A failed connection is a
           // normal answer, not an error.
           if (theSession == null) {
              outFlow.println("Error: " + errorMessage);
           } else {
              outFlow.println("OK Connect");
           }
        } catch (Exception e) {
           traceln((byte)2,"TEST exception: " + e.toString());
           return true;
        }
        return false;
     }

    /**
     *  End the SSH instance
     */
    public void end()
    {
        // The collector ends before the session it used is closed, and the client, which created
        // the session, is stopped last.
        traceln((byte)2,"End the SSH instance");
        if (collector != null) collector.end();
        if ((session != null) && (session.isOpen())) {
           session.close(false);
        }
        if (agent != null) agent.end();
        if (sshClient != null) sshClient.stop();
    }

    /**
     *  Set the trace level
     *  @param traceLevel A byte indicating the trace level
     */
    public void setLevel(byte traceLevel)
    {
        // Passes the level to the agent and any current collector; a collector created later
        // receives the level when it is built.
        this.traceLevel = traceLevel;
        if (agent != null) agent.setLevel(traceLevel);
        if (collector != null) collector.setLevel(traceLevel);
        Logger logger = Logger.getLogger("org.apache.sshd");
        // the high bit of the trace level enables the SSHD core trace
        if ((traceLevel & ~0x7f) == -128) {
           logger.setLevel(Level.ALL);
        } else {
           logger.setLevel(Level.OFF);
        } 
    }

    /**
     *  Set the trace prefix
     *  @param prefix A String holding the prefix to use
     */
    public void setPrefix(String prefix)
    {
        // Passes the prefix to the agent and any current collector; a collector created later
        // receives it when it is built.
        this.prefix = prefix;
        if (agent != null) agent.setPrefix(prefix);
        if (collector != null) collector.setPrefix(prefix);
    }

    /**
     *  Trace a message
     *  Trace is effective if the message level is included in the current trace level;
     *  @param level A byte indicating the trace level
     *  @param message A String holding the message to trace
     */
    public void trace(byte level,String message)
    {
        // Same bit test as traceln, but without prefix, tag or line end; used for the progress
        // dots.
        if ((traceLevel & level) == level)
            System.out.print(message);
    }

    /**
     *  Trace a message and end the line
     *  Trace is effective if the message level is included in the current trace level
     *  @param level A byte indicating the trace level
     *  @param message A String holding the message to trace
     */
    public void traceln(byte level,String message)
    {
        // A message prints only when every bit of its level is set in the trace level. With a
        // trace level of 3, levels 1 and 2 both print (3 & 2 == 2); with a trace level of 1, level
        // 2 is dropped.
        if ((traceLevel & level) == level)
            System.out.println(prefix + '/' + tag + '[' + level + "]: " + message);
    }

    /**
     * exitValue() throws IllegalThreadStateException while the process is still running. Any other
     * exception is also taken as exited, so the relay loop cannot keep polling a process it can no
     * longer query.
     */
    private boolean hasExited(Process shellChannel) {
        boolean hasExited = false;
        try {
           shellChannel.exitValue();
           hasExited = true;
        } catch (IllegalThreadStateException iste) {
           hasExited = false;
        } catch (Exception e) {
           hasExited = true;
        }
        return hasExited;
    }

    /**
     * Asks the pump, the error relay and, if one was started, the lock monitor to stop. It then
     * waits for the pump and error threads, polling every 2.5 seconds and printing a dot per wait
     * at trace level 2. The monitor thread is not waited for.
     */
    private void stopPumped(StreamPump pump, Thread pumpThd, RdaAsyncTransfer xferError, Thread errThd, RdaAgentMonitor monitor, Thread monitorThd)
        throws Exception
    {

        // initiate stopping
        pump.endTransfer();
        xferError.endTransfer();
        if (monitorThd != null) monitor.endTransfer();
        // wait for the effective thread stopping
        while (pumpThd.isAlive() || errThd.isAlive())
        {
            Thread.sleep(2500L);
            // write a message on the console
    	    trace((byte)2,".");
        }
    	trace((byte)2,"\n");
        // end processing
        traceln((byte)2,"Shadow or local exit completed");
    }

    /**
     * Same stop sequence for the bidirectional mode, without the progress dots or the final trace.
     */
    private void stopBidirectional(RdaAsyncTransfer outXfer, Thread outThd, RdaAsyncTransfer errXfer, Thread errThd, RdaAgentMonitor monitor, Thread monitorThd)
        throws Exception
    {

        // initiate stopping
        outXfer.endTransfer();
        errXfer.endTransfer();
        if (monitorThd != null) monitor.endTransfer();
        // wait for the effective thread stopping
        while (outThd.isAlive() || errThd.isAlive())
        {
            Thread.sleep(2500L);
        }
    }

    /**
     * dst may be a directory, in which case the file keeps its remote base name inside it, or a
     * file path written directly. An existing local file is overwritten.
     */
    private void downloadFile(SftpClient sftpChannel, String dst, String item) throws IOException
    {
        traceln((byte)2," "+item+" -> "+dst);

        // Remote directories are rejected before any local file is created.
        if (sftpChannel.stat(item).isDirectory()) {
            throw new SftpException(SftpConstants.SSH_FX_FILE_IS_A_DIRECTORY, item + " is not a file");
        }

        InputStream inFlow = sftpChannel.read(item);
        FileOutputStream outFile = null;
        // The base name of the remote path, for example "alert.log" from "/logs/alert.log".
        String targetFileName = FilenameUtils.getName(item);  

        // check if dst is a directory
        File dstDir = new File(dst);
        if (!dstDir.isDirectory()) {
            outFile = new FileOutputStream(dst); 
        } else {
            outFile = new FileOutputStream(dst+"/"+targetFileName); 
        }
        
        IOUtils.copy(inFlow,outFile);
        outFile.close();
        inFlow.close();
    }

    /**
     * Recurses into every subdirectory except . and ... dst is created with mkdir, so its parent
     * must already exist; for the recursive calls it does, because the parent level is created
     * first.
     */
    private void downloadDirectory(SftpClient sftpChannel, String dst, String dirName)
        throws IOException
    {
        traceln((byte)2,"Treating directory: " + dirName);
        // check/create the local directory
        File dstDir = new File(dst);
        if ((dstDir.exists() || dstDir.mkdir())
            && dstDir.isDirectory())
        {
            // scan the remote directory list
            Iterator<DirEntry> li = sftpChannel.readDir(dirName).iterator();
            while (li.hasNext())
            {
                DirEntry current = li.next();
                String objName = current.getFilename();
                if (! current.getAttributes().isDirectory())
                {
                    // download the file
                    downloadFile(sftpChannel, dst, dirName + "/" + objName);
                }
                else
                    // download the directory
                    if ((! ".".equals(objName)) && (! "..".equals(objName)))
                    {
                        // download the directory
                        downloadDirectory(sftpChannel, dst+"/"+objName, dirName+"/"+objName);
                    } else {
                        // skip the directory
                        traceln((byte)2,"Skipping directory: " + dirName+"/"+objName);
                    }
            }
        } else {
            // raise an exception
            throw new FileNotFoundException("Missing or invalid directory "+dst);
        }

    }

    /**
     * Any stat failure is taken to mean the directory is missing, and one level is created; if
     * mkdir fails, its exception propagates. A path that exists but is not a directory is
     * rejected. Returns dirName unchanged so callers can use it inline.
     */
    private String ensureRemoteDir(SftpClient sftpChannel, String dirName) throws IOException
    {
        // check if the directory exists
        Attributes attrs;
        try {
            attrs = sftpChannel.stat(dirName);
        } catch (IOException ioe) {
            // create the directory
            sftpChannel.mkdir(dirName);
            attrs = sftpChannel.stat(dirName);
        }

        // check if we now have the directory
        if (attrs.isDirectory()) return dirName;
	else throw new SftpException(SftpConstants.SSH_FX_NOT_A_DIRECTORY, "Missing or invalid remote directory "+dirName);
    }

    /**
     * Copies every file and recurses into subdirectories, creating each remote subdirectory first.
     * The remote dirName must already exist.
     */
    private void uploadDirectory(SftpClient sftpChannel, String dirName, String src) throws IOException
    {
        // open the local directory
        File wkDir = new File(src);
        if (wkDir.canRead())
        {
            // check that the directory can be observed
            File[] fileList = wkDir.listFiles();
            for (int i=0; i<fileList.length; i++)
            {
                File currentFile = fileList[i];
                String currentName = currentFile.getName();
                if (!currentFile.isDirectory())
                {
                    // upload the file
                    uploadFile(sftpChannel, dirName + "/" + currentName, currentFile.getAbsolutePath());
                }
                else if ((! ".".equals(currentName)) && (! "..".equals(currentName)))
                {
                    // upload the directory
                    uploadDirectory(sftpChannel, ensureRemoteDir(sftpChannel,dirName+"/"+currentName), currentFile.getAbsolutePath());
                } else {
                    // skip the directory
                    traceln((byte)2,"Skipping directory: " + currentFile.getAbsolutePath());
                }
            }
        } else {
            // raise an exception
            throw new FileNotFoundException(src +" (Permission denied)");
        }
    }

    /**
     * item is the full remote path and src the local one. The local file is opened first, so a
     * missing source fails before the remote file is opened.
     */
    private void uploadFile(SftpClient sftpChannel, String item, String src) throws IOException
    {
        traceln((byte)2," "+src+" -> "+item);
        FileInputStream inFile = new FileInputStream(src);
        OutputStream outFlow = sftpChannel.write(item);
        IOUtils.copy(inFile,outFlow);
        outFlow.close();
        inFile.close();
    }


}
