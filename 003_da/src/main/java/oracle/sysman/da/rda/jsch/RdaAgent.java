package oracle.sysman.da.rda.jsch;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.sshd.agent.SshAgent;
import org.apache.sshd.agent.SshAgentKeyConstraint;
import org.apache.sshd.common.SshException;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

/**
 * Implementation of an SSH-compatible authentication agent. It acts as a
 * proxy forwarding the agent requests to an RDA authentication process
 * (rda.pl -XRemote authenticate), which is started on the first request.
 */
public class RdaAgent implements SshAgent {
      /** Vector with a list of the arguments to execute the agent. Built	from the <TT>setAgent()</TT> operation from a string. */
      private Vector<String> agentCommand = new Vector<String>();

      /** Trace level for the RDA agent messages. */
      private static byte _AGENT = 8; /* Trace data about the RDA Agent */

      /** Launched rda.pl -XRemote process agent. */
      private Process agentProcess = null;

      /** Tracing level. Individualizes the traces for this initialization session. */
      private byte traceLevel = 0;

      /** Prefix used for tracing. Should be unique for each different RDA trace. */
      private String prefix;

      /** Internal name identifying this class. */
      private String componentName = "RdaAgent";

      /** The input from the Agent comes here */
      private DataInputStream agentInput;

      /** The output to the Agent is sent through this stream */
      private DataOutputStream agentOutput;

      /** The trace option to pass to the RDA authentication process */
      private String traceOption = "";

      /**
       * RdaAgent constructor. Creates a new SSH authentication agent interface that serves to launch
       * an agent instance interface to rda.pl -XRemote agent.
       *
       * @param flt String to prefix all messages. This is usually the RDA task.
       * @param ltt byte level of tracing assigned to this instance.
       */
      public RdaAgent(String flt, byte ltt) {
          // Init stream instances
          agentInput = null;
          // Null streams mean the proxy is not running; startProxy tests agentOutput to decide
          // whether to launch it.
          agentOutput = null;

          // Store basic information from construction arguments
          prefix = flt;
          traceLevel = ltt;

          // Set a default agent command
          agentCommand.add("perl");
          // Used until setAgent replaces it; startProxy appends -XRemote authenticate to this
          // list.
          agentCommand.add("rda.pl");

          traceln(_AGENT, "New agent interface created");
      }

      /**
       * Adds a new identity to the agent.
       *
       * @param pair the new key pair identity to add.
       * @param comment a comment for this new identity.
       * @param constraints possible constraints applicable to this identity.
       */
      public void addIdentity(KeyPair pair, String comment, SshAgentKeyConstraint... constraints) {
          // Failures are only traced; the caller gets no sign that the identity was not added.
          traceln(_AGENT, "Request to add an identity");

          // Add identity request
          Buffer buffer = newRequest((byte) 17);
          buffer.putKeyPair(pair);
          buffer.putString(comment);

          // Must follow every put, since the length is taken from the current write position.
          buffer = writeLengthPrefix(buffer);

          // Get a buffer to store the result from rda.pl -XRemote authenticate session
          try {
              buffer = query(buffer);
              // 6: success
              if (buffer.getUByte() != 6) traceln(_AGENT, "Cannot add identity");
          } catch (RdaAgentException err) {
              traceln(_AGENT, "Cannot add identity");
          }
      }

      /**
       * Closing interface to the agent.
       */
      public void close() {
          end();
      }

      /**
       * Get the set of public identities available for this connection.
       *
       * @return A list of entries pairing public keys with their comments.
       */
      public Iterable<? extends Map.Entry<PublicKey, String>> getIdentities() {
          // Every failure returns an empty list, never null, so callers can iterate the result
          // directly.
          traceln(_AGENT, "Request the available identities");

          // Request identities
          Buffer buffer = newRequest((byte) 11);
          buffer = writeLengthPrefix(buffer);

          // Get a buffer to store the result from rda.pl -XRemote authenticate session
          try {
              buffer = query(buffer);  // Send the request to the authenticator process
              if (buffer.getUByte() != 12) {  // Not an identities answer
                  traceln(_AGENT, "Cannot get identities");
                  return new ArrayList<Map.Entry<PublicKey, String>>(0);
              }
          } catch (RdaAgentException err) {
              traceln(_AGENT, "Cannot get identities");
              return new ArrayList<Map.Entry<PublicKey, String>>(0);
          }

          // Analyze the response our request received
          int count = buffer.getInt();
          traceln(_AGENT, " => " + count + " identities found");

          // Bounds the count read from the process before it sizes the list, so a corrupt reply
          // cannot ask for a huge or negative capacity.
          if (count < 0 || count > 1024) {  // Report an error and leave
              traceln(_AGENT, "Cannot get identities");
              return new ArrayList<Map.Entry<PublicKey, String>>(0);
          }

          // Loop on the received identities
          List<Map.Entry<PublicKey, String>> keys = new ArrayList<Map.Entry<PublicKey, String>>(count);
          // One unparsable key discards all keys read so far.
          for (int i = 0; i < count; i++) {
              try {
                  keys.add(new AbstractMap.SimpleImmutableEntry<PublicKey, String>(buffer.getPublicKey(), buffer.getString()));
              } catch (SshException err) {
                  traceln(_AGENT, "Cannot get identities");
                  return new ArrayList<Map.Entry<PublicKey, String>>(0);
              }
          }

          return keys;
      }

      /**
       * Returns whether this interface is up.
       * 
       * @return True if the interface is up and the agent process is available; false otherwise.
       */
      public boolean isOpen() {
          if (agentProcess != null) {
              return true;
          } else {
              return false;
          }
      }

      /**
       * Removes all identities from the agent.
       */
      public void removeAllIdentities() {
          traceln(_AGENT, "Request to remove all identities");

          // Remove all identities request
          Buffer buffer = newRequest((byte) 19);
          buffer = writeLengthPrefix(buffer);

          // Get a buffer to store the result from rda.pl -XRemote authenticate session
          try {
              buffer = query(buffer);
              if (buffer.getUByte() != 6) traceln(_AGENT, "Cannot remove all identities");
          } catch (RdaAgentException err) {
              traceln(_AGENT, "Cannot remove all identities");
          }
      }

      /**
       * Removes an identity from the agent.
       *
       * @param key the identity to remove.
       */
      public void removeIdentity(PublicKey key) {
          traceln(_AGENT, "Request to remove an identity");

          // Remove identity request
          Buffer buffer = newRequest((byte) 18);
          buffer.putPublicKey(key);

          buffer = writeLengthPrefix(buffer);

          // Get a buffer to store the result from rda.pl -XRemote authenticate session
          try {
              buffer = query(buffer);
              if (buffer.getUByte() != 6) traceln(_AGENT, "Cannot remove identity");
          } catch (RdaAgentException err) {
              traceln(_AGENT, "Cannot remove identity");
          }
      }

      /**
       * Requests the agent to use a specific key to sign data.
       *
       * @param context the session context.
       * @param key the public key identifying the signing key.
       * @param algo the signature algorithm.
       * @param data the data to sign.
       * @return A map entry encoding the signature.
       */
      public Map.Entry<String, byte[]> sign(SessionContext context, PublicKey key, String algo, byte[] data) {
          // Returns null on any failure, unlike getIdentities.
          traceln(_AGENT, "Request signature");

          // Sign request
          Buffer buffer = newRequest((byte) 13);
          buffer.putPublicKey(key);
          buffer.putBytes(data);
          // Only the two rsa-sha2 names set a flag, 2 for SHA-256 and 4 for SHA-512; any other
          // algorithm sends 0.
          buffer.putInt("rsa-sha2-256".equals(algo) ? 2 : ("rsa-sha2-512".equals(algo) ? 4 : 0));    // Flags

          buffer = writeLengthPrefix(buffer);

          Map.Entry<String, byte[]> answer;
          Map<String, byte[]> answers = new HashMap<String, byte[]>();

          // Get a buffer to store the result from rda.pl -XRemote authenticate session
          answer = null;
          try {
              buffer = query(buffer);
              if (buffer.getUByte() != 14) {  // Not a sign response
                  traceln(_AGENT, "Cannot sign data");
                  return answer;
              }
          } catch (RdaAgentException err) {
              traceln(_AGENT, "Cannot sign data");
              return answer;
          }

          // Decode the response to the request
          Buffer sig = new ByteArrayBuffer(buffer.getBytes());

          // The blob holds the algorithm name followed by the signature; Java evaluates arguments
          // left to right, so getString reads before getBytes, matching that order.
          answers.put(sig.getString(), sig.getBytes());
          // The map holds exactly one entry here, so next() always has an element.
          answer = answers.entrySet().iterator().next();

          return answer;
      }

      //----------------------------------------------------------------------

      /**
       * Finalizes an agent operation buffer setting the 4-byte length header in network order to buf.
       * 
       * @param buf
       *          the operation buffer to prepend with a length header
       * 
       * @return The buffer after it was prepended with a length header.
       */
      private Buffer writeLengthPrefix(Buffer buf) {
          // Example: newRequest leaves wpos at 5, a 4-byte placeholder plus the opcode; with no
          // payload the header becomes 1, the body length not counting the header itself.
          int length = buf.wpos();
          // Go back to the reserved length header
          buf.wpos(0);
          // Write the length of the data following the header
          buf.putInt(length - Integer.SIZE / Byte.SIZE);
          // Put the original writing position back
          buf.wpos(length);
          return buf;
      }

      /**
       * Returns a new agent buffer initialized for a given request operation to be written to the agent.
       * 
       * @param request
       *          the operation code for this request to the agent
       * @return a new initialized agent buffer
       */
      private Buffer newRequest(byte request) {
          // The first four bytes are a placeholder that writeLengthPrefix fills once the body is
          // complete.
          Buffer buffer = new ByteArrayBuffer(20 * 1024, false);
          // Room for a length
          buffer.putInt(0);
          // The operation code
          buffer.putByte(request);
          return buffer;
      }

      /**
       * Closes the RDA agent interface.
       */
      public void end() {
          // Can be called repeatedly and from failure paths: each resource is released only if
          // present and its reference is nulled in finally, so the next send launches a new
          // process.
          traceln(_AGENT, "Close the RDA agent interface");

          // Close the output stream if it exists
          if (agentOutput != null) {
              traceln(_AGENT, "Close the output stream");
              try {
                  // Sends the EOI string
                  byte[] b = new byte[4];
                  // Written and flushed before the close; a failure here still nulls the stream.
                  b[0] = 0;
                  b[1] = 0;
                  b[2] = 0;
                  b[3] = 0;
                  agentOutput.write(b, 0, 4);
                  agentOutput.flush();

                  // Close the stream
                  agentOutput.close();

              } catch (IOException err) {
                  traceln(_AGENT, "Cannot close the output stream");
              } finally {
                  // Clean reference to the stream
                  agentOutput = null;
              }
          }

          // Close the input stream if it exists
          if (agentInput != null) {
              traceln(_AGENT, "Close the input stream");
              try {
                  // Close the stream
                  agentInput.close();

              } catch (IOException err) {
                  traceln(_AGENT, "Cannot close the input stream");
              } finally {
                  // Clean reference to the stream
                  agentInput = null;
              }
          }

          // Kill the RDA agent process if it exists
          if (agentProcess != null) {
              // Destroyed last, after both of its streams are closed.
              traceln(_AGENT, "Kill the RDA authentication process");
              try {
                  agentProcess.destroy();
              } finally {
                  // Clean reference to the process
                  agentProcess = null;
              }
          }
      }

      /**
       * Starts the RDA authentication process and opens the streams to it, unless already started.
      *
       * @exception RdaAgentException when the agent cannot be initialized.
       */
      private void startProxy() throws RdaAgentException {
          // Do session initialization just once and do nothing if already
          // started.
          if (agentOutput == null) {
              // Arguments are agentCommand, then -XRemote authenticate, then -t and the option
              // when one is set, e.g. perl rda.pl -XRemote authenticate.
              traceln(_AGENT, "Start an RDA proxy to the authentication agent");
              try {
                  int i;
                  Runtime rt = Runtime.getRuntime();
                  String sep = "";
                  String cmd = "";

                  int argc = agentCommand.size();
                  boolean hasTrace =  (traceOption.length() > 0);
                  
                  // Copy the agent command into arguments to be able to execute it
                  String[] args = new String[argc + ( hasTrace ? 4 : 2)];
                  // i ends at argc, where the fixed arguments continue.
                  for (i = 0; i < argc; i++)
                      args[i] = agentCommand.get(i);
                  
                  // Set the authentication interface setting
                  args[i++] = "-XRemote";
                  args[i++] = "authenticate";
                  
                  // Set the trace setting when exists
                  if (hasTrace) {
                      args[i++] = "-t";
                      args[i++] = traceOption;
                  }

                  // Launch the agent
                  agentProcess = rt.exec(args, null, null);

                  // Walks back from the last argument to build a comma-joined trace line, e.g.
                  // perl,rda.pl,-XRemote,authenticate.
                  while (i > 0) {
                    cmd = args[--i] + sep + cmd;
                    sep = ",";
                  }
                  traceln(_AGENT, "Using: " + cmd);
                  // Set communication streams
                  agentOutput = new DataOutputStream(agentProcess.getOutputStream());
                  // Requests go to the process standard input and replies come from its standard
                  // output.
                  agentInput = new DataInputStream(agentProcess.getInputStream());

              } catch (Exception err) {
                  traceln(_AGENT, "Cannot communicate with the agent: " + err);
                  // Tears down any partly created process or streams so the next call retries from
                  // scratch.
                  end();
                  // Report a error
                  RdaAgentException e = new RdaAgentException(err.toString());
                  throw e;
              }
          }
      }

      /**
       * Executes a query for the client agent. Sends the parameters buffer and
       * loads the response in the same buffer which is returned.
       * 
       * @param buffer  Arguments of the inquiry
       * @return Buffer with the response to the inquiry.
      *
       * @exception RdaAgentException Raised whenever an exception is detected.
       */
      public Buffer query(Buffer buffer) throws RdaAgentException {
          // For a non-empty reply the response overwrites the request buffer: the 4-byte length is
          // read at offset 0, then the body is read again from offset 0, so on return rpos is 0,
          // wpos is the body length and no header remains.
          traceln(_AGENT, " - Execute a query");

          // Send RDA agent parameters
          try {
              sendBytes(buffer.array(), 0, buffer.wpos());

              buffer.rpos(0);
              int size = Integer.SIZE / Byte.SIZE;
              int amount = readInto(buffer, 0, size);

              if (amount < size) {
                  throw new IOException(size + " bytes expected");
              }
              size = buffer.getInt();

              // Read the response body only when it is not empty
              if (size > 0) {

                  buffer.rpos(0);
                  amount = readInto(buffer, 0, size);
                  if (amount < size) {
                      throw new IOException(size + " bytes expected");
                  }
              }
              return buffer;

          } catch (IOException err) {
              traceln(_AGENT, "Cannot execute the query: " + err);
              // Any I/O failure ends the interface, so the next query launches a new process.
              end();
              // Report a error
              RdaAgentException e = new RdaAgentException(err.toString());
              throw e;
          }
      }

      /**
       * Internal receiving.
       */
      private int readInto(Buffer buffer, int off, int len) throws IOException {
          // Blocks until exactly len bytes arrive; end of stream before that throws instead of
          // returning a short count.
          int toRead = len;
          int at = off;
          // Bytes land at offset off in a scratch array and are copied into the buffer at write
          // position off.
          byte[] result = new byte[off + len];

          while (toRead > 0) {
              traceln(_AGENT, " - Reading " + toRead);
              int r = agentInput.read(result, at, toRead);
              if (r <= 0) {
                  throw new IOException("Agent stream broken");

              } else if (r > 0) {
                  // Record the current offset and the amount remaining
                  at += r;
                  toRead -= r;
              }
          }

          // Finally save the result to the return data
          buffer.wpos(off);
          buffer.putRawBytes(result, off, len);

          return len;
      }

      /**
       * Sets an RDA agent executable. By default, "perl rda.pl" is used so this method should
       * only be called to retarget this to a different location.
       * 
       * @param cmd Command line of the new authentication agent; double quotes group arguments
       */
      public void setAgent(String cmd) {
          // The list is cleared first, so a parse error leaves only the tokens added before it. A
          // running process keeps its old command until end() is called.
          agentCommand.removeAllElements();
          try {
              if (cmd.indexOf("\"") < 0) {
                  String[] params = cmd.trim().split("\\s+");
                  for (int i = 0; i < params.length; i++) {
                      agentCommand.add(params[i]);
                  }
              } else {
                  // A token starting with a quote runs to the next quote and the whitespace after
                  // it is dropped: "/opt/my perl" rda.pl gives /opt/my perl and rda.pl.
                  cmd = cmd.trim();
                  while (cmd.length() > 0) {
                      String[] pair;
                      if (cmd.startsWith("\"")) {
                          pair = cmd.substring(1).split("\"\\s*", 2);
                      } else {
                          pair = cmd.split("\\s+", 2);
                      }
                      agentCommand.add(pair[0]);
                      cmd = pair[1];
                  }
              }
          } catch (Exception ex) {
              traceln(_AGENT, "Cannot parse the RDA launch command: " + ex.toString());
          }
      }

      /**
       * Sets an RDA agent executable. By default, "perl rda.pl" is used so this method should only be called to retarget this
       * to a different location.
       *
       * @param command Arguments of the new authentication agent command
       */
      public void setAgent(Vector<String> command) {
          // Keeps the caller's Vector itself, so later changes to it alter the command; like the
          // String form, this leaves a running process untouched.
          agentCommand = command;
      }

      /**
       * Set the tracing level.
       * 
       * @param ltt Tracing levels to enable.
       */
      public void setLevel(byte ltt) {
          traceLevel = ltt;
      }

      /**
       * Set the tracing prefix.
       * 
       * @param flt Tracing prefix to set. Should be unique for this manager.
       */
      public void setPrefix(String flt) {
          prefix = flt;
      }

      /**
       * Set the tracing options for the RDA -XRemote authenticate process, passed with -t.
       * 
       * @param opt Tracing options; an empty string disables them.
       */
      public void setTrace(String opt) {
          traceOption = opt;
          // Ending the interface makes the next query relaunch the process with the new -t option.
          end(); // Close existing interface
      }

      //============================================================================

      /**
       * Sends a buffer with data to the receiver of the interface.
       * 
       * @param data   Buffer with the data to send
       * @param off    Starting position for data transfer
       * @param len    Length of data to send
       * 
       * @exception IOException when there is a problem sending the message
       */
      private void sendBytes(byte[] data, int off, int len) throws IOException, RdaAgentException {
          // Verify streams have already been initialized
          this.startProxy();

          // The first send is what launches the proxy.
          traceln(_AGENT, " - Writing " + len);

          // Finally save the data
          agentOutput.write(data, off, len);
          agentOutput.flush();
      }

      /**
       * Record tracing when urging to be traced.
       * 
       * @param ltt Level to check.
       * @param txt Tracing text to write.
       */
      public void traceln(byte ltt, String txt) {
          // Every bit of ltt must be set: with traceLevel 12, a call at level 8 prints but one at
          // level 9 does not.
          if ((traceLevel & ltt) == ltt) {
              System.out.println(prefix + "/" + componentName + "[" + ltt + "]: " + txt);
          }
      }
}
