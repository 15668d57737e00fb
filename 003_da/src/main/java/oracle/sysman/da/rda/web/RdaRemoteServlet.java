/*
 * Bridges browser HTTP requests to a pool of RDA command clients. A GET either answers a fixed
 * test page or is passed whole to doPost. doPost rebuilds the query string, takes the session hash
 * from the URI, builds a WEB.SELECT or WEB.REQUEST message and gets a worker from the "rdapool"
 * context attribute. It then locks that worker for up to 60 seconds, sends the message and reads
 * the status lines. It answers with a status page, an error page, a 301 redirect to a selected
 * package, or RDA output piped through an RdaResponseHandler thread, and finally releases the
 * output registration and the worker lock.
 */
package oracle.sysman.da.rda.web;

import da.DaCommandClient;
import da.RdaResponseHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * RdaRemoteServlet implements the HTTP interface with RDA.
 */

public class RdaRemoteServlet extends HttpServlet {
	private static final long serialVersionUID = 4519211711578057L;
	/**
	 * Set from the shared singleton on every GET and read by doPost for the status command; one
	 * field serves all requests handled by this servlet instance.
	 */
	RdaRemoteContextListener listener;
	static final Logger logger = Logger.getLogger("RdaRemoteServlet.class");

	/**
	 * Handle GET request
	 */

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		listener = RdaRemoteCustomSingleton.getInstance();
		logger.setLevel(Level.FINEST);
		
		logger.finer("Received GET request: " + request.getRequestURI());
		String contextPath = listener.contextPath;
		logger.info("_path: " + contextPath);
		PrintWriter out = response.getWriter();

		ServletContext context = getServletContext();
	
		// Any path info containing "test" anywhere, for example /selftest, gets the fixed text and
		// no RDA call.
		if (request.getPathInfo() != null && request.getPathInfo().contains("test")) {
			logger.finer("PathInfo2: Test found");
			
			response.setContentType("text/html");
			out.println("FIRST SHOW UP ?");
			out.println("</body></html>");
			
			out.flush();
			out.close();
			return;
		}
		
		// Here queryString is only logged; the request sent to RDA is rebuilt from the full URI in
		// doPost.
		String queryString = request.getRequestURI().substring(request.getContextPath().length());
		logger.finer("**GET QRY: " + queryString);
		logger.finer("**GET URL: " + request.getRequestURL());
		logger.finer("**GET: QUERYSTRING " + request.getQueryString());
		logger.finer("**GET: CONTEXTPATH" + request.getContextPath());
		// GET and POST share one path, so GET parameters reach RDA the same way as form fields.
		doPost(request, response);

	}

	/*
	 * Handle POST request
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		String reqParams = "";
		String respParams = "";

		HttpSession session = request.getSession();
		
		String session_key = null;
		DaCommandClient dCclient = null;
		RdaRemotePoolItem poolItem = null;
		
		logger.finer("Received POST request: " + request.getRequestURI());
		
		// Extract parameters from the original request

		String archive = request.getParameter("arc");
		String cmd = request.getParameter("cmd");
		// A session with no positive timeout gets 20*60 = 1200 seconds, that is 20 minutes.
		if (!(session.getMaxInactiveInterval() >0)) 
			session.setMaxInactiveInterval(20*60);
		logger.finer("Request sessionId: " + request.getRequestedSessionId());
		Enumeration aNames = session.getAttributeNames();
		while (aNames.hasMoreElements()) {
			String s = (String) aNames.nextElement();
			logger.finer(" --sa--:" + s + "=" + session.getAttribute(s));
		}

		String servletPath = request.getServletPath();
		logger.finer("**HTTPREQUEST Servlet path***: " + servletPath);
		String queryString = request.getRequestURI().substring(request.getContextPath().length());

		String queryString_orig = request.getRequestURI();
		
		Map<String,String[]> params = request.getParameterMap();
		Set<String> keys = params.keySet();
		logger.finer("Nr parameters: " + params.size());
		String servlet=""; String op=""; String value="";
		String nxq = "";
		boolean firstpar = true;
		
		// Each key contributes only its first value, URL-encoded as UTF-8; with keys arc=a and
		// cmd=b the result is ?arc=a&cmd=b, in the key set's iteration order.
		for (String key : keys) {
			value = request.getParameter(key);
			String encKey = URLEncoder.encode(key, "UTF-8");
			String encValue = URLEncoder.encode(value, "UTF-8");

			nxq = (firstpar ? nxq+"?"+encKey+"="+encValue : nxq+"&"+encKey+"="+encValue);
			firstpar = false;
			logger.finer("Buildind request (GET): " + nxq);			
		}
		logger.finer("Full request (GET): " + queryString_orig + nxq);
		
		String httpReq = "";
		
		logger.finer("**HTTPREQUEST ***: " + queryString_orig); 
		logger.finer("POST QRY: " + queryString_orig);
		logger.finer("HASH     was: " + session_key);			
		// The hash is the 32-character path segment of the URI, or null when there is none; null
		// becomes "empty" before the worker lookup.
		session_key = extractHash(queryString_orig);
		logger.finer("HASH is now: " + session_key);

		String sheader = "REQ 1/2 WEB.REQUEST\n";
		String sbody = "";
		// cmd=select asks RDA to open the archive named by arc; every other request forwards the
		// original URI plus the rebuilt query as url.
		if (cmd != null && cmd.equals("select"))  {
			sheader = "REQ 1/2 WEB.SELECT\n";
			sbody = "archive=\"" + quotedValue(archive) + "\"";
			logger.finest("SELECT action:"+sbody);
		} else {
			sheader = "REQ 1/2 WEB.REQUEST\n";
			sbody = "url=\"" +  quotedValue(queryString_orig + nxq) + "\"";
		}

		InputStream rdaRespContent = null;
		InputStream stdin_old = System.in;

		try { 
			System.setIn(rdaRespContent);

			PrintWriter out = response.getWriter();
				
			ServletContext context = getServletContext();

			String pth = request.getParameter("pth");
		
			RdaRemotePool poolContext2 = (RdaRemotePool) context
					.getAttribute("rdapool");
		
			logger.finer("GET STATUS cmd:" + cmd);
			// The status command is answered from the listener without taking a worker or its
			// lock.
			if (cmd != null && cmd.equals("status")) {
				StringBuffer loareSt = listener.getStatus();
				response.setContentType("text/html");					
				out.println(loareSt);
				out.flush();
				out.close();
				return;
			}
		
			logger.finer("ARC=" + archive + "in session:" + session.getAttribute("arc"));

			if (pth == null) pth = "empty"; 
			if (session_key == null) session_key = "empty"; 
			// findWorker gives the pool item at index 0 and the archive slot index at index 1, or
			// null when no worker can be assigned.
			Object selectedPool[] = poolContext2.findWorker(request.getRequestedSessionId(), archive, session_key);
			if (selectedPool == null) {
				response.setContentType("text/html");
				out.println(buildErrorPage("All workers busy, please try later.\ncode 300\n"));
				logger.finer("Could not allocate worker");
				out.flush();
				out.close();
				return;
			}
			poolItem = (RdaRemotePoolItem) selectedPool[0];
		
			// The worker lock serialises use of one DaCommandClient; after 60 seconds of waiting
			// the busy page is sent, and since dCclient is still null the finally block touches no
			// lock.
			if (poolItem.worker.lock.tryLock( 60, TimeUnit.SECONDS )) { 
				logger.finer("SERVLET LOCK OBTAINED ON SELECTED WORKER (" + poolItem.name + ")");
			} else {
				logger.finer("SERVLET LOCK NOT OBTAINED ON  SELECTED WORKER (" + poolItem.name + ")");
				response.setContentType("text/html");
				out.println(buildErrorPage("All workers busy, please try later.\ncode 300\n"));
				out.flush();
				out.close();
				return;
			}
		
			int nworker = (Integer) selectedPool[1];
			// The chosen archive slot takes this request's hash, or "empty" when the URI had none.
			poolItem.archives.get(nworker).setHash(session_key);
			logger.finer("Fetched poolItem " + poolItem.name + "[" + nworker + "] #" + poolItem.archives.get(nworker).getHash());
			logger.finer("This #::pth = " + session_key + "::" + archive);
			
			if (pth == null && session_key != null) 
				poolItem.archives.get(nworker).setHash(session_key);

			RdaRemoteWorker rdaW = poolItem.worker;

			dCclient = poolItem.worker.getInstance();
			// A null client is what a worker returns after destroy; the lock is released here
			// because finally only unlocks when dCclient is non-null.
			if (dCclient == null) {
				poolItem.worker.lock.unlock();
				response.setContentType("text/html");
				out.println(buildErrorPage("Could not obtain RDA client, please try later.\n"));
				out.flush();
				out.close();
				return;
			}
			PipedOutputStream pOs = new PipedOutputStream();

			// The pipe's output end is registered under the sbody string, the same string finally
			// passes to releaseOutput; the input end is wrapped and read line by line by the
			// response handler.
			dCclient.registerOutput(pOs, sbody);
			PipedInputStream rdaRespContent2 = new PipedInputStream(pOs);
			String rdaResponse = null;
			BufferedReader br = new BufferedReader(new InputStreamReader(rdaRespContent2));
			RdaResponseHandler rh = new RdaResponseHandler(br, out, response, request.getRequestedSessionId());
			Thread th = null;

			if (cmd != null && cmd.equals("select")) {
				String p = sheader+sbody+"\n";
				logger.finer("---- SELECT:\n" + p);
				dCclient.sendRequest(sheader+sbody+"\n");
			} else {
				String p = sheader+sbody+"\n";
				logger.finer("---- REQUEST:\n" + p);
				dCclient.sendRequest(sheader+sbody+"\n");
				logger.finer("Seesion attribute ARC=" + archive);
			}
			// The first status line carries ERROR. on failure and the second line holds the detail
			// shown to the user.
			ArrayList<String> statusResp = dCclient.readStatus();
			logger.finest("!---- STATUS:\n" + statusResp);
			Integer status = 0;
			int size = 0;
			if (statusResp.get(0).contains("ERROR.")) {
				logger.finer("Rda response error!");
				response.setContentType("text/html");
				out.println(buildErrorPage("RDA returned an error code\n"+statusResp.get(1)+"\n"));
				out.flush();
				out.close();
				return;
			}
			// The last line is skipped here and serves as the error text when no positive size is
			// found.
			for (int i=0; i<statusResp.size()-1 ; i++) {
				// A line with id= means RDA selected a package: the id becomes the slot's hash and
				// the session's arc, the slot's last-use time is set in epoch seconds, the
				// worker's load grows by one, and the browser gets a 301 to
				// /rdaviewer/package/<id>/ under the context path.
				if (statusResp.get(i).contains("id=")) {
					// Package selected: remember it and redirect the browser to it
					String packageId = extractPackageId(statusResp.get(i));
					poolItem.archives.get(nworker).setHash(packageId);
					logger.finer("Record hsh in selected worker archive");
					request.getSession().setAttribute("arc", packageId);
					poolItem.archives.get(nworker).setLastUsedTime(System.currentTimeMillis() / 1000L);
					logger.finer("SESSION ID: " + request.getSession().getId());
					poolItem.addLoad(1);
					response.setStatus(301);
					response.setHeader("Location", request.getContextPath() + "/rdaviewer/package/"
							+ extractPackageId(statusResp.get(i)) + "/");
					out.print("");
					out.flush();
					out.close();
					logger.finer(request.getContextPath() + "/rdaviewer/package/"
							+ extractPackageId(statusResp.get(i)) + "/");
					logger.finer("Servlet= exiting with redirect!");
					return;
				} else  if (statusResp.get(i).contains("size=")) {
					// The first run of digits is taken, so size=2048 yields 2048; status then
					// holds the content size, not a status code.
					Pattern ptt = Pattern.compile("(\\d+)");
					Matcher m = ptt.matcher(statusResp.get(i));
					if (m.find()) status = Integer.valueOf(m.group());
					logger.finer("size: " + status);
				}
			}
			// For a positive size the handler thread copies the piped output to the response while
			// this thread runs streamResponse; join waits for the handler before the writer is
			// closed.
			if (status > 0) {
				logger.finer("Calling responseHandler");
				th = new Thread(rh);
				th.start();
				response.setContentType("text/html");
		    	
				dCclient.setTimeout(10);
				dCclient.streamResponse();	    
				if (th != null) th.join();
				logger.finer("Response handler completed.");
				System.setIn(stdin_old);
				br.close();
				out.flush();
				out.close();
				return;

			} else {
				// With no id line and no positive size, the last status line is shown as the
				// error.
				logger.finer("ERROR ***" + statusResp.get(1));
				response.setContentType("text/html");
				out.print(buildErrorPage(statusResp.get(statusResp.size()-1)));
				out.flush();
				out.close();
				return;
			}
			
		} catch (Exception ex) {
			// Exceptions, including an interrupted lock wait or join, are logged and printed;
			// nothing further is written to the response here.
			logger.finest("Servlet exception: " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// Runs on every return after a client was obtained, including the redirect and
			// streaming paths; the hold check keeps ReentrantLock.unlock from throwing
			// IllegalMonitorStateException when this thread no longer holds the lock.
			if (dCclient != null) {
				dCclient.releaseOutput(sbody);
				if (((ReentrantLock) poolItem.worker.lock).isLocked()
						&& ((ReentrantLock) poolItem.worker.lock).isHeldByCurrentThread()) {
					logger.finer("LOCK INFO count:" + ((ReentrantLock) poolItem.worker.lock).getHoldCount() + "Owned?:" + ((ReentrantLock) poolItem.worker.lock).isHeldByCurrentThread());
						
					if (((ReentrantLock) poolItem.worker.lock).isHeldByCurrentThread()) { 
						poolItem.worker.lock.unlock();
						logger.finer("SERVLET LOCK RELEASED ON SELECTED WORKER (" + poolItem.name + ")");
					}	
					else {
						logger.finer("SERVLET LOCK CANNOT BE RELEASED ON SELECTED WORKER (" + poolItem.name + ")");
					}
				}
			}
		}
	}
	
/* Aux utility functions to extract HASH codes and the package redirection information
 * from RDA's response
 */
  
  private String extractPackageId(String id) {
	  logger.finer("redirSelect: " + id);
		// The pattern test only logs; the id is taken by position either way.
		if (id.matches("^id=\"\\w{16}(-1)?$")) {
			logger.finest("redirSelect Correct # detected: " + id);
		}
		// Skips the four characters id=" and keeps the next 32, so id="<32 chars>" yields those 32
		// characters; a line shorter than 36 characters throws StringIndexOutOfBoundsException,
		// which doPost's catch logs.
		id=id.substring(4, 36);
		logger.finer("selected package: " + id);
		return id;
  }
  private String extractHash(String id) {
		// Matches a slash, 32 word characters, an optional -1 and a slash, as in /package/<32
		// chars>-1/; only the first match counts, and the returned hash leaves out the slashes and
		// the -1 suffix.
		Pattern p = Pattern.compile("\\/\\w{32}(-1)?\\/");
		Matcher m = p.matcher(id);
		int begin = 0;
		int end = 0;
		String hash = null;
		if (m.find()) {
			// Archive match
			MatchResult mm = m.toMatchResult();
			logger.finer("[" + mm.start() + "," + (mm.end()) + "] " + m.group(0) + "\n" + id.substring(mm.start()+1,mm.end()-1));
			hash = id.substring(mm.start()+1,mm.start()+1+32);
			begin = m.start();
			end = m.end();
		}
		logger.finer("QRY matched @[" + begin + "," + end + "] for #" + hash);
		return hash;
}
  
  /**
   * Removes double quotes, CR and LF so the value cannot close its quoted field or start a new
   * line in the line-based request.
   */
  private static String quotedValue(String value) {
	  if (value == null) return null;
	  return value.replaceAll("[\"\\r\\n]", "");
  }

  private String buildErrorPage(String message) {
	  int erCode = 0;
	  // Messages without code= get their first digit run as the code, so "...code 300" shows Error
	  // 300; messages containing code= keep 0.
	  if (!message.contains("code=")) {
		  Pattern ptt = Pattern.compile("(\\d+)");
		  Matcher m = ptt.matcher(message);
		  logger.finest("[Error page construct] errcode: " + erCode);
		  if (m.find()) erCode = Integer.valueOf(m.group());
		  logger.finest("[Error page] errcode: " + erCode);
	  }
	  return "<!DOCTYPE html PUBLIC '-//W3C//DTD HTML 4.01 Transitional//EN'>\n" + 
			"<html lang='en-US'><head><title>RDA Viewer Error</title></head><body>\n" + 
			"<h1 style='color:Red'><ACRONYM title='Remote Diagnostic Agent'>RDA</ACRONYM> Viewer</h1>\n" + 
			"<p>" + message + "</p>" + 
			"Error:&nbsp;" + erCode + "\n</body></html>\n"; 
			
  }
}
