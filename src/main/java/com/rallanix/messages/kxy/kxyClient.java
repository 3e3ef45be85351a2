/*
 * Talks to a kxy server over one kept-alive socket by hand-writing HTTP POST requests to /RPC2,
 * with XML bodies built by kxyXML.buildRequest. The constructor opens the socket and logs in
 * through connect, which stores the handle that later requests and the logout carry. Both request
 * paths funnel into execute(String, String). It writes the request, tracks the session cookie and
 * reads lines until a complete Response element arrives, reopening the socket when the server has
 * shut it down.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Vector;

import org.mortbay.util.LineInput;

public class kxyClient {

  private static RAS1Trace m_Ras1 = new RAS1Trace("kxyClient");

  public Socket      m_socket;
  public InputStream m_in;
  public OutputStream m_out;
  public LineInput   m_lineIn;
  public String      m_handler;
  public String      m_cookie;
  public String      m_host;
  public int         m_port;
  /**
   * The header is joined as prefix, host:port, suffix, the body's UTF-8 byte count, a line end, an
   * optional Cookie header, a blank line and then the body, so both parts must keep their CRLF
   * endings.
   */
  static String      m_prefix = "POST /RPC2 HTTP/1.1\r\n" +
                                "Connection: keep-alive\r\n" + 
                                "User-Agent: Java1.3.0_02\r\n" +
                                "Host: ";
  static String   m_suffix = "\r\n" +
                             "Content-Type: text/xml\r\n" +
                             "Accept: text/html, image/gif, image/jpeg, *; q=.2, */*; q=.2\r\n" +
                             "Content-Length: ";

  /**
   * A <code>kxyClient</code> object extends the <code>Object</code> class.
   * It provides methods that handle the communications between the kxy client and server.
   * 
   */

  public kxyClient(String host, int port, kxySession session) throws kxyException {
    if (m_Ras1.isOn()==true)
      m_Ras1.EntryConstructor(this);
    try {
      m_port   = port;
      m_host   = host;
      m_socket = new Socket(host, port);
      // A timeout of zero makes reads block without limit, so a server that never answers stalls
      // the caller inside execute.
      m_socket.setSoTimeout(0);
      m_socket.setKeepAlive(true);
      m_in     = m_socket.getInputStream();
      m_out    = m_socket.getOutputStream();
      m_lineIn = new LineInput(m_in);
      // Login runs before the constructor returns; if it or any socket step fails, the socket is
      // closed and the error is rethrown as a kxyException.
      connect(session);
    } catch (Throwable exc) {
      if (m_socket != null) {
        try { m_socket.close(); } catch (Throwable exc1) { }
      }
      throw kxyException.fill(exc);
    }
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitConstructor();
  }

  /**
   * Connects to a kxy server.
   * 
   * @param session          Object with session information.
   */

  public void connect(kxySession session) throws kxyException {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("connect");
    Vector             params       = new Vector();
    Hashtable          sessionParms = new Hashtable();
    String             accept;
    Hashtable          result;
    String             response;
    kxyXML             xml;
    try {
      sessionParms.put("UserId", session.m_uid);
      sessionParms.put("Password", session.m_password);
      // The server gets a single parameter, a table with UserId and Password; Hashtable rejects
      // null values, so a session without either fails here with an exception that is wrapped
      // below.
      params.add(sessionParms);
      response = execute(kxyXML.buildRequest(null, null, "Login", params), "Login");
      xml      = new kxyXML(response, "Login");
      if (!xml.m_status)
        throw kxyException.fill(xml.m_error);
      result = (Hashtable) xml.m_result;
      // The handle is kept for all later calls, while the Type entry, when present, overwrites the
      // session type.
      m_handler = (String) result.get("Handle");
      if ((accept = (String) result.get("Type")) != null)
        session.m_type = accept;
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    }
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitVoid("connect");
  }

  /**
   * Handles the logout request when disconnecting a session.
   * 
   */

  public void disconnect() throws kxyException {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("disconnect");
    String  buffer;
    kxyXML  xml;
    try {
      // Logout carries the stored handle and no object name, and the socket stays open afterwards.
      buffer = execute(kxyXML.buildRequest(m_handler, null, "Logout", null), "Logout");
      xml    = new kxyXML(buffer, "Logout");
      if (xml.m_status == false)
        throw kxyException.fill(xml.m_error);
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    }
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitVoid("disconnect");
  }

  /**
   * Executes a request.
   * 
   * @param request          String with request.
   * @param method           Method name used for flow tracing.
   */

  String execute(String request, String method) throws kxyException {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("execute(String)");
    int    index;
    int    length = -1;
    String message;
    String line;
    String response = "";
    try {
      // For host h, port 80 and a 12-byte body, the headers read Host: h:80 and then
      // Content-Length: 12; the count is taken in UTF-8 bytes, so non-ASCII text still matches
      // what is written.
      message = m_prefix + m_host + ":" + m_port + m_suffix + request.getBytes("UTF-8").length + "\r\n" + (m_cookie != null ? "Cookie: " + m_cookie + "\r\n" : "") + "\r\n" + request;
      if (kxyServer.m_trace==true)
        kxyServer.m_stderr.println("\nRequest sent:\n\n" + message);
      else
        if (kxyServer.m_debug.equalsIgnoreCase("Flow")==true)
          kxyServer.m_stderr.println("Sending Request: " + method);
      m_out.write(message.getBytes("UTF-8"));
      m_out.flush();
      for (;;) {
        line = m_lineIn.readLine();
        if (line == null)
          break;
        if (line.startsWith("Set-Cookie: KXYSESSION="))
          m_cookie = line.substring(12).split(";")[0];
        if (line.startsWith("Content-Length: "))
          length = Integer.parseInt(line.substring(16).trim());
        // A blank line ends the headers, and the body is read in one piece only when a positive
        // length is known.
        if (line.length() == 0 && length > 0) {
          // the body need not end with a line end: read it by its length
          byte[] body = new byte[length];
          new java.io.DataInputStream(m_lineIn).readFully(body);
          line = new String(body, "UTF-8");
        }
        // Once an XML declaration has started the response, each later line is appended with its
        // line end dropped; header lines before it are ignored.
        if (response.equals("")==false)
          response = response + line;
        if (line.startsWith("<?xml version=")==true)
          response = line;
        // Text after the closing Response tag is cut off and reading stops; if the stream ends
        // first, whatever was gathered is returned, which may be empty.
        index = response.indexOf("</Response>");
        if (index != -1) {
          response = response.substring(0, index + "</Response>".length());
          break;
        }
      }
      if (kxyServer.m_trace==true)
        kxyServer.m_stderr.println("Response:\n" + response);
      else
       if (kxyServer.m_debug.equalsIgnoreCase("Flow")==true)
         kxyServer.m_stderr.println("Received Response ...");
    } 
    catch (SocketException exc) {
      // Only a socket error whose text contains Connection shutdown leads to a new socket and a
      // recursive resend of the same request, keeping the cookie and handle; any other socket
      // error is wrapped and thrown.
      if (exc.toString().indexOf("Connection shutdown")!= -1) {
        // re-establish connection and re-send request.
        try {
           try { m_socket.close(); } catch (Throwable exc2) { }
           m_socket = new Socket(m_host, m_port);
           m_socket.setSoTimeout(0);
           m_socket.setKeepAlive(true);
           m_in     = m_socket.getInputStream();
           m_out    = m_socket.getOutputStream();
           m_lineIn = new LineInput(m_in);
           response = execute(request, method);
        }
        catch (Throwable exc1) {
          throw kxyException.fill(exc1);
        }
      }
      else 
        throw kxyException.fill(exc);
    } catch (Throwable exc) {
      throw kxyException.fill(exc);
    }
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitString("execute(String)", (String)response);
    return response;
  }

  /**
   * Build request.
   * <p>
   * Creates the XML required by a method call using the given parameters.
   * Sends the request and returns a <code>kxyXML</code> object with the response.
   * </p>
   * 
   * @param fileName         object or procedure name
   * @param methodCall       method or procedure
   * @param phandler         parameters of the call
   */

  public Object execute(String fileName, String methodCall, Vector phandler) throws kxyException {
    if (m_Ras1.isOn()==true)
      m_Ras1.Entry("execute(String, String, Vector)");
    String buffer;
    Object result = null;
    kxyXML xml;
    try {
      // The reply is wrapped in kxyXML without checking m_status, so callers must inspect it for a
      // failed call.
      buffer = kxyXML.buildRequest(m_handler, fileName, methodCall, phandler);
      buffer = execute(buffer, methodCall);
      xml    = new kxyXML(buffer, methodCall);
      result = xml;
    }
    catch (Throwable exc) {
      throw kxyException.fill(exc);
    }
    if (m_Ras1.isOn()==true)
      m_Ras1.ExitObject("execute(String, String, Vector)", (Object)result);
    return result;
  }
}
