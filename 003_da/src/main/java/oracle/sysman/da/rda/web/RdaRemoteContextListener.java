/*
 * Starts and stops a pool of remote workers as the web application's servlet context comes up and
 * goes down. On start it records the context path and a State attribute. For any context other
 * than /rdaviewer, it then runs a discovery command located from where this class was deployed and
 * stores the application root as approot. It then builds the pool from a command under that root.
 * Settings and the pool are shared through servlet context attributes such as rdapool, cmd, v_cmd,
 * cwd, pool_min and pool_max. One sweeper thread per pool item periodically asks its client for
 * expired hashes and removes them, and context shutdown destroys the workers and returns State to
 * INITED.
 */
package oracle.sysman.da.rda.web;

import da.DaCommandClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public  class RdaRemoteContextListener implements ServletContextListener {

	

	  String loggerName = "RdaRemoteContextListener";
	  static Logger logger  = Logger.getLogger("RdaRemoteContextListener");
	  /**
	   * Receives this instance once the servlet context has been stored.
	   */
	  private RdaRemoteCustomSingleton listenerHolder =new RdaRemoteCustomSingleton();
	  /**
	   * Created once by initPool and set back to null by reset, which allows a later initPool call
	   * to build a fresh pool.
	   */
	  RdaRemotePool pool = null;
	  private Properties properties;
	  private int rdaBufferTimeOut;
	  private int poolMin;
	  private int poolMax;
	  private ServletContext servletContext;
	  /**
	   * Exit code of the discovery command, or -5 when launching or reading it throws; the initial
	   * 2 stays only when discovery is skipped for /rdaviewer.
	   */
	  private int daStatus = 2;
	  /**
	   * Platform separator; runDiscovery uses it to choose between the shell script and the cmd /C
	   * form.
	   */
	  private String fileSeparator =  System.getProperty("file.separator");
	  /**
	   * These strings are written to the State context attribute, read back by getState and
	   * compared by getStatus.
	   */
	  private static String STATE_INITED = "INITED";
	  private static String STATE_STARTING = "STARTING";
	  private static String STATE_RUNNING = "RUNNING";
	  private static String STATE_VOID = "VOID";
	  public String contextPath = "";
	  private static boolean debugEnabled = true;
	  
	  
	  static {
		  // Runs at class load, so the shared logger passes every level until contextInitialized
		  // lowers it to FINER.
		  if(RdaRemoteContextListener.debugEnabled) {
			  logger.setLevel(Level.ALL);
			  logger.info("Logger level (static method) set to " + logger.getLevel());
	          logger.finest("Logger level (static method2) set to " + logger.getLevel());
		  }
	  }
	  
	  /**
	      * @see ServletContextListener
	      * @param event
	      */
	     public void contextDestroyed(ServletContextEvent event) {

	      // Relies on servletContext having been set by contextInitialized, because setState
	      // writes through it.
	      reset();
	     }
	 	  
	  /**
	   * @see ServletContextListener
	   * @param event
	   */
	  public void contextInitialized(ServletContextEvent event) {
		 // From here FINEST messages, including most of those in init and the sweepers, are
		 // dropped because the level is FINER.
		 logger.setLevel(Level.FINER);
		 logger.finest("Event receiced: " + event);
		 try {
			 
			// The context must be stored before setState, which writes the State attribute through
			// it.
			servletContext = event.getServletContext();
			contextPath = servletContext.getContextPath();
		    logger.info("Context Path:" + contextPath);
		    servletContext.setAttribute("CTX_PATH", contextPath);
		   	listenerHolder.set(this);
		    this.setState(this.STATE_INITED); 
		    // Discovery and the pool are not started for the /rdaviewer context
		    if (contextPath.equals("/rdaviewer")) return;
		    this.setState(this.STATE_STARTING);
			// Discovery sets the approot attribute read below, so it has to run first.
			this.daStatus = this.runDiscovery();
	    	 logger.info("DA status:" + this.daStatus);
	    	 
		    // Example: approot /srv/app gives cmd /srv/app/rda/sdci.cmd and rdaDir /srv/app/rda.
		    String appRoot = (String) servletContext.getAttribute("approot");
		    logger.info("AppRoot: " + appRoot);
		    String cmd  = appRoot + fileSeparator + "rda" + fileSeparator + "sdci.cmd";
		    String rdaDir = appRoot + fileSeparator + "rda";
			logger.info("Rda command : " + cmd);
			logger.info("Rda dir used: " + rdaDir);
			logger.finest("Debug Test");
		    logger.info("Starting rda pool service");
		    // A nonzero result stops here. That is -2 for a missing directory, or -1 when setting
		    // attributes or starting the pool throws. In either case this method does not set
		    // State to RUNNING.
		    if (this.init(cmd,rdaDir) != 0)  {
		    	logger.info("Could not start rda workers pool");
		    	return;
		    }
		    logger.info("Starting rda pool service done");
		    this.setState(this.STATE_RUNNING);
		    this.logContextAttributes();
		 } catch (Exception e) {
			 // Exceptions are only printed and not rethrown, so the container sees a normal return
			 // from initialization.
			 e.printStackTrace();
		 }
	  }
	  
	  
	  /**
	   * Checks the directory, then delegates with min 1, max 1 and buffer timeout 12500.
	   */
	  public int init(String cmd,String  rdaDir) {
		  if (!new File(rdaDir).isDirectory())  return -2;
		  return this.init(cmd,rdaDir,Integer.valueOf(1),Integer.valueOf(1),Integer.valueOf(12500));
	  }
	  /**
	   * Same as above for a command given as a list of strings, which the general init stores as
	   * v_cmd.
	   */
	  public int init(ArrayList<String> cmds,String  rdaDir) {
		  if (!new File(rdaDir).isDirectory())  return -2;
		  return this.init(cmds,rdaDir,Integer.valueOf(1),Integer.valueOf(1),Integer.valueOf(12500));
	  }
	  /**
	   * Validates the working directory, clamps the pool settings, publishes them as context
	   * attributes and starts the pool; returns 0 on success, -2 for a missing directory, or -1 if
	   * anything after clamping throws.
	   */
	  public int init(Object cmd,String  dir,Integer min,Integer max,Integer bufferTimeout){
		  
		    if (!new File(dir).isDirectory()) {
		    	logger.info("Rda working dir not valid.");
		    	return -2;
		    }
		    
		    // Example: min 0 becomes 1, max -3 becomes 1 and bufferTimeout 0 becomes 12500.
		    this.poolMin = (min.intValue() < 1) ? 1 : min.intValue();
			this.poolMax = (max.intValue() > 0) ? max.intValue() : 1;
			this.rdaBufferTimeOut = (bufferTimeout.intValue() > 0) ? bufferTimeout.intValue() : 12500; 
		  
			logger.finest(cmd + " " + dir + " " + min + " " + max + " " + bufferTimeout);
		    try {
				  logger.finest("Ctx :" + servletContext.getServerInfo());
				  
				  // The attributes receive the min and max as passed in, not the clamped field
				  // values.
				  servletContext.setAttribute("pool_min",min);
		    	  servletContext.setAttribute("pool_max",max);
		    	  System.out.println(this.poolMin + "::" + this.poolMax);
		    	  logger.finest("Pool min=" + servletContext.getAttribute("pool_min") + " max=" + servletContext.getAttribute("pool_max"));
		    	  servletContext.setAttribute("cwd",dir);
				  // Classes are compared exactly. A String cmd is stored as cmd and v_cmd becomes
				  // an empty list. An ArrayList becomes v_cmd and cmd is left unset. Any other
				  // type, including an ArrayList subclass, sets neither.
				  if (cmd.getClass().equals(String.class)) {
					  servletContext.setAttribute("cmd",cmd);
				  }
				  ArrayList<String> v_cmds =  new ArrayList<String> ();
				  if (cmd.getClass().equals(ArrayList.class)) {
					  v_cmds = (ArrayList<String>) cmd;
				  }
				  servletContext.setAttribute("v_cmd",v_cmds);
		    	  this.setState(STATE_STARTING);
				  // All attributes are in place before initPool hands servletContext to the pool
				  // constructor.
				  initPool();
				  return 0;
		    	  
		      } catch (Exception ex) {
		    	    logger.finest("Rdaviewer when intialiazing running mode :" + ex.getMessage());
		    	    return -1;
		      } 
		    

	  }

	  
	  /**
	   * Builds the pool only once; a second call while pool is non-null only logs. Each item gets
	   * its own SweepWorker with the default 600 second interval, and State becomes RUNNING once
	   * the first sweeper starts, so with no items State is left unchanged.
	   */
	  private void initPool () {
		  if (this.pool == null) {
			  this.pool = new RdaRemotePool(servletContext);
			  servletContext.setAttribute("rdapool", this.pool);
			  logger.info("RdaPool initialized.");
			  logger.info("Pool size:" + this.pool.items.size());
			  for (RdaRemotePoolItem item : this.pool.items) {
				  Thread sweepWorker = new SweepWorker();
				  ((SweepWorker) sweepWorker).setItem(item);
				  logger.finest("-- Kicking sweeping process for: " + item.workerId);
				  sweepWorker.start();
				  this.setState(this.STATE_RUNNING);
				  logger.finest("Rdaweb ready");
			  }
		  } else {
			  logger.finest("ERROR: Rda pool already initialized.: ");
		  }	 
	  }
	  
	  

	  /**
	   * Derives the application root from where this class was loaded and exports it in system
	   * properties and context attributes. It then runs the discovery script under rda/da in that
	   * root and returns its exit code, or -5 if any step throws.
	   */
	  private int runDiscovery() {
		  try {
		         ClassLoader cl = RdaRemoteContextListener.class.getClassLoader();
		         logger.info("Ref class path class = " + cl.getResource("oracle/sysman/da/rda/web/RdaRemoteContextListener.class"));
		         String sRef = cl.getResource("oracle/sysman/da/rda/web/RdaRemoteContextListener.class").getPath();
		         // Example: a path /srv/app/WEB-INF/classes/x.class, or the same with a zip:
		         // prefix, gives /srv/app as the last group; the greedy group keeps everything
		         // before the final /WEB-INF/.
		         String sPatt = "^(zip)?\\:?(.*)/WEB-INF/.*$";
		         logger.info("Src: " + sRef + "Pattern: " + sPatt);
		         Pattern rp = Pattern.compile(sPatt);
		         Matcher rm = rp.matcher(sRef);
		     
		         if (rm.matches()) {
		        	 logger.info("Groups: " + rm.groupCount());
		        	 logger.info("EXTRACTED PATH: " + rm.group(rm.groupCount()));
		         }
		         
		         String app = "";
		         String rCwd = "";
		         ArrayList<String> cmdA = new ArrayList<String>();
		         
		         // builds command and paths depending on platform
		         if (fileSeparator.equals("/")) {
		        	 // Example: root /srv/app gives working directory /srv/app/rda/da, with the
		        	 // script path and its discover argument held in one array element.
		        	 app = rm.group(rm.groupCount());
		         	 rCwd = app + this.fileSeparator + "rda" + this.fileSeparator + "da";
		         	 cmdA.add(0, (rCwd + fileSeparator + "da.sh discover\""));
		         } else {
		        	// On Windows forward slashes in the root become backslashes, and the script
		        	// runs through cmd /C, which receives the script and its argument as one
		        	// string.
		        	app = rm.group(rm.groupCount()).replaceAll("\\/", "\\\\");
		            rCwd = app + this.fileSeparator + "rda"  + this.fileSeparator + "da"; 
		            cmdA.add(0, "cmd");
		            cmdA.add(1, "/C");
		            cmdA.add(2, (rCwd + this.fileSeparator + "da.cmd discover\""));   
		         }
		         logger.info("app: " + app);
		         
		         //set System properties
		         System.setProperty("DA_HOME", rCwd);
		         System.setProperty("DA_OUTPUT", rCwd + fileSeparator + "output");
		         System.setProperty("RURL", contextPath);
		         System.setProperty("RDA_HOME", app + fileSeparator + "rda");
		         
		         servletContext.setAttribute("RDA_HOME", app + fileSeparator + "rda");
		         this.logContextAttributes();
		         
		         logger.info("cwd: " + rCwd);
		         logger.info("before setting attribute approot");
		         // contextInitialized reads approot after this method returns to build the pool
		         // command.
		         servletContext.setAttribute("approot",app);
		         logger.info("after setting attribute approot");
		         
		         Runtime rt = Runtime.getRuntime();
		         String[] cmd = new String[cmdA.size()];
		         for (int i=0;i<cmdA.size(); i++) {
		        	 cmd[i] = cmdA.get(i);
		        	 logger.info("cmdA[" + i + "]: " + cmd[i]);
		         }
		         // A null environment makes the child inherit this process's environment; it runs
		         // in rCwd.
		         Process pr = rt.exec(cmd,null,new File(rCwd));
	             InputStream inputStream = pr.getInputStream();
	      
	             // Echo the process output that is already available to stdout
	              BufferedInputStream bIS = new BufferedInputStream(inputStream);
	              StringBuffer sBuf = new StringBuffer();
	              int bufLen = 32268;
	              byte[] buf = new byte[bufLen];
	              int bytesReaded = 0;
	              int readCount = 0;
	              int maxReadLimit = 32768;

	              // Reads only what available() reports at each check and pauses 500 ms after each
	              // read, so the loop ends as soon as nothing is buffered.
	              while (bIS.available() > 0) {

	            	  int needToRead = bIS.available();

	  		          while (needToRead > 0) {

	  		   	        // Example: with 100 bytes available and nothing read yet, this call fills
	  		   	        // buf[0..99] and those 100 characters are printed below.
	  		   	        bytesReaded = bIS.read(buf,bytesReaded,((needToRead > (maxReadLimit - bytesReaded)) ? maxReadLimit : needToRead));
			    		
	  		   	        needToRead -= bytesReaded;			    		

	  		            sBuf.setLength(0);
			    		for (int i = readCount; i < bytesReaded; i++) {
			    			// Bytes are widened to char one by one with no charset decoding.
			    			sBuf.append((char) buf[i]);
			    		}
			    		readCount += bytesReaded;
			    		System.out.print(sBuf.toString());
			    		Thread.sleep(500);
	 			    }	            	  
	              }
	         
	              // Blocks until discovery exits; its exit code becomes daStatus in
	              // contextInitialized.
	              pr.waitFor();
	              logger.info("Discovery status: " + pr.exitValue());
	              return pr.exitValue();
	             
		  } catch (Exception e ) {
			  e.printStackTrace();
			  return -5;
		  } 
		  
	  }
	  
	  /**
	   * Loads config/RdaWeb.properties from the class path.
	   * @throws IOException
	   */
	  public Properties loadProperties ()  throws IOException {
		// Each call replaces the stored properties; a missing resource gives a null stream, and
		// Properties.load then throws.
		properties = new  Properties();
		InputStream stream = null;
		stream = this.getClass().getClassLoader().getResourceAsStream("config/RdaWeb.properties");
		properties.load(stream);
		logger.finest("Props:" + properties.toString() + " " + properties.size() + " " + properties.isEmpty());
	    return properties;
	  }  
	  
	  public Properties getProperties() {
			return properties;
	  }
	  
	  public int getRdaBufferTimeOut() {
		  return this.rdaBufferTimeOut;
	  }

	  /** Sets the buffer timeout when the value is numeric.
	   * @param value
	   */
	  public void setRdaBufferTimeOut(String value) {
		  logger.finest("set RdaBufferTimeOut received value: " + value);
		  try {  
			  // matches requires the whole string to be digits, so "12x" leaves the value
			  // unchanged. The 12000 fallback applies only when the body throws, as for a null
			  // value or "99999999999", which is too large for an int.
			  if (value.matches("^\\d+")) {
				  this.rdaBufferTimeOut = Integer.valueOf(value);
			  } 
		  } catch (Exception e) {
			  this.rdaBufferTimeOut = 12000;
			  logger.finest("No valid RdaBufferTimeOut found in rdaweb.properties, using default: 12000");
		  }
	  }
	  /**
	   * Sets the pool bounds from the numeric values given.
	   * @param min
	   * @param max
	   */
	  public void setPool(String min, String max) {
		// Each bound follows the same rule as the buffer timeout. If the max branch throws,
		// poolMax takes the current poolMin, so setPool("3", null) leaves both at 3.
		logger.finest("Setting [poolMin,poolMax], received values: [min:" + min + ",max:" + max + "]");
		try {  
			if (min.matches("^\\d+")) {
				this.poolMin = Integer.valueOf(min);
			} 
		} catch (Exception e) {
			this.poolMin = 1;
			logger.finest("No valid poolMin found in rdaweb.properties, using default: 1");
		}
		
		try {  
			if (max.matches("^\\d+")) {
				this.poolMax = Integer.valueOf(max);
			} 
		} catch (Exception e) {
			this.poolMax = this.poolMin;
			logger.finest("No valid poolMax found in rdaweb.properties, using default: 1");
		}
	  }

	  
	  public String test() {
		  return "RdaRemoteContextListener status: " + this.getState();
	  }
	  
	  /**
	   * Requires servletContext, so calling it before contextInitialized throws a
	   * NullPointerException.
	   */
	  public void setState (String state) {
		  logger.info("Setting ctx attr State=: " + state)  ;
		  servletContext.setAttribute("State",state);
		  logger.info("attr set");
	  }
	  
	  /**
	   * Returns "No context" before contextInitialized, and "Unknown state" when the attribute is
	   * unset or reading it throws, for example a non-String value.
	   */
	  public String getState() {
		  
		  try {
			  if (servletContext == null) {return "No context";}
			  String state = (String) servletContext.getAttribute("State");
			  if (state != null)   return state;
			  return "Unknown state";
			  
		  } catch (Exception e) {
			  e.printStackTrace();
			  return "Unknown state";
		  }
		  
	  }
	  
	  /**
	   * The pool's own status is appended only while a pool exists and State is RUNNING; during
	   * start-up the result is just "Rda status is STARTING".
	   */
	  public StringBuffer getStatus() {
		  StringBuffer sb = new StringBuffer();
		  String state = this.getState();
		  sb.append("Rda status is " + state);
		  if (this.pool != null && state.equals(STATE_RUNNING)) {
			  sb.append(this.pool.getStatus());
		  }
		  return sb;
	  }
	  
	  /**
	   * One per pool item, started by initPool; it loops forever, sleeping timeoutSeconds between
	   * sweeps.
	   */
	  public class SweepWorker extends Thread implements Runnable {
		  
		  RdaRemotePoolItem item = null;
		  /**
		   * Default of 600 seconds puts the first sweep ten minutes after the thread starts.
		   */
		  int timeoutSeconds = 600;
		  
		  public void setItem (RdaRemotePoolItem pi) {item = pi;}
		  public void setTimeout (Integer to) { 
			  if(to != null) {
				  this.timeoutSeconds = to.intValue(); 
			  }
		  }
		  @Override
		  public void run() {
			  logger.finest("Archive Sweeper kicked");
			  
			  while (true) {
				  try {	
					  // Example: 600 seconds gives a 600000 ms sleep; an interruption is caught
					  // below and the loop carries on.
					  Thread.sleep(1000 * timeoutSeconds);
					  logger.finest("Sweeping...(" + item.workerId + ")");
					  logger.finest("Sweeping...(" + item.workerId + ")");
	                  
					  // The sweep proceeds whether or not the lock was obtained within 60 seconds;
					  // the finally block releases it only if this thread holds it.
					  if (item.client.lock.tryLock(60,TimeUnit.SECONDS))  {
						  logger.finest("Sweeper for " + item.workerId + ": lock obtained"); 
					  } else {
						  logger.finest("Sweeper for " + item.workerId + " lock NOT obtained");
					  }
					  
					  ArrayList<String> operRes = queryExpiredHashes(this.item,Integer.valueOf(120));
					  ArrayList<String> hash = new ArrayList<String> ();
		              // Every run of 32 word characters on a line containing "deleted" is taken as
		              // a released hash, so a line with two such runs yields two hashes.
		              Pattern pDeleted = Pattern.compile("(\\w{32})");
		              
		              for (int i = 0;i < operRes.size(); i++) {
		            	 
		            	 logger.finest("sweep res 1: " + operRes.get(i));
		                 if (operRes.get(i).contains("deleted")) {
		                   logger.finest("sweep res contains deleted");
		                   Matcher m = pDeleted.matcher(operRes.get(i));
		                   
		                   while (m.find()) {
		                	   logger.finest("sweep res hash: " + m.group(0));
		                     hash.add(m.group(0));
		                     logger.finest("Hash released: " + m.group(0));
		                   }
		                 }   
		               }
		              // Only a non-empty list reaches poolRemove, with the item itself as first
		              // argument.
		              if (hash.size() > 0)  item.poolRemove(item, hash);
		              
					} catch (Exception e) {
						e.printStackTrace();
						logger.finest("Sweeper exception:\n" + e.getMessage());
						logger.finest("Sweeper encountered an issue, please verify logs for details");
					} finally {
						// Runs after every iteration, failed ones included, so a lock taken by
						// this sweeper is not held through the next sleep.
						logger.finest("Sweep worker " + this.item.workerId + " releasing lock (finally)");
						if (this.item.client.lock.isLocked()) {
							logger.finest("LOCK INFO count: " + item.client.lock.getHoldCount() + " Owned?: " + item.client.lock.isHeldByCurrentThread());
						
							if (item.client.lock.isHeldByCurrentThread()) {
								item.client.lock.unlock();
								logger.finest("SWEEPER LOCK RELEASED ON SELECTED WORKER (" + this.item.workerId + ")");
							} else {
								logger.finest("SWEEPER LOCK CANNOT BE RELEASED ON SELECTED WORKER (" + this.item.workerId + ")");
							}
						}
					}
	         }  
		  }
	  }	  
	  

	/**
	   * Sends a WEB.EXPIRE request to the item's remote object and returns its output lines.
	   * @param item pool item whose remote object is queried
	   * @param grace not used, the request always asks for a grace of 60
	   * @return ArrayList<String> the output, or null when the remote call fails
	   */
	  private ArrayList<String> queryExpiredHashes(RdaRemotePoolItem item, Integer grace) {
		  // Comes from the same client whose lock the sweeper tries to take.
		  DaCommandClient jrmi = item.client.getInstance();
		  ArrayList<String> status = null;
		  String agingReq = "";
		  // The request is a header line followed by a grace line, each ending in a newline.
		  agingReq += "REQ 1/2 WEB.EXPIRE\n";
		  agingReq += "grace=\"60\"\n";
		  try {
			 jrmi.sendRequest(agingReq);
			 status =  jrmi.readOutput();
			 logger.finest("Status:" + String.valueOf(status));
		 } catch (Exception e) {
			 logger.finest("Sweeper couldn't get remote object output");
		 }
		  return status;
	  } 

      /**
       * Destroys the workers if a pool exists, then clears the reference so that initPool can
       * build a new pool.
       */
      public void reset() {
    	 if (this.pool != null) {
    		 this.pool.destroyWorkers();
    	 }
    	 this.pool = null;
    	 this.setState(this.STATE_INITED);
      }
      
     public Enumeration getContextAttributesNames() {
    	 return servletContext.getAttributeNames();
     }
     
     public Object getContextAttribute(String key) {
    	 return servletContext.getAttribute(key);
     }
     
     /**
      * Logged at FINER, so these lines appear once contextInitialized has set that level; servlet
      * attribute names are Strings, so the cast holds.
      */
     private void logContextAttributes() {
    	 Enumeration attNames = this.getContextAttributesNames();
    	 	 
    	 while (attNames.hasMoreElements()) {
    			 String att = (String) attNames.nextElement();
    			 logger.finer(att + "=" + this.getContextAttribute(att));
    	 }
     }
	   
}
