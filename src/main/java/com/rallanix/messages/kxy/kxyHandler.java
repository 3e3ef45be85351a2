/*
 * Serves RPC requests sent as POST to /RPC2. It reads the whole request body and passes it,
 * together with the KXYSESSION cookie value and the client address, to the RPC backend. The
 * returned bytes go back as text/xml with the session cookie set again. Other methods and paths
 * pass through without being marked handled. With kxyServer tracing on, the request and response
 * are printed to the server's error stream with password elements masked, and "Log" debug mode
 * also saves each exchange to a numbered file. m_rpcBackend must be set before the first request,
 * since handle calls it directly.
 */
package com.rallanix.messages.kxy;

import com.rallanix.trace.ras1.RAS1Trace;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.servlet.http.Cookie;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.handler.AbstractHttpHandler;

public class kxyHandler extends AbstractHttpHandler {
    private static RAS1Trace m_Ras1 = new RAS1Trace("kxyHandler");

    /**
     * Starts null and is assigned from outside; handle forwards every accepted request body here.
     */
    public kxyRPCBackend m_rpcBackend;
    /**
     * Numbers the saved message files; it is only incremented inside a lock on this handler, so
     * concurrent requests get distinct numbers.
     */
    private int m_reqCount;

    public kxyHandler()
    {
        if(m_Ras1.isOn()) m_Ras1.EntryConstructor(this);

        m_rpcBackend = null;
        m_reqCount = 0;

        if(m_Ras1.isOn()) m_Ras1.ExitConstructor();
    }
    
    public void handle(
        String pathInContext,
        String pathParams,
        HttpRequest request,
        HttpResponse response)
        throws HttpException, IOException
    {
        // reqContent is only filled when tracing is on, which the Log branch below also requires;
        // startTime is only set in Flow mode without tracing, which is the only case that reads
        // it.
        long startTime = 0;
        String reqContent = null;
        Object err = null;

        if(m_Ras1.isOn()) m_Ras1.Entry("handle");

        // In runtime mode the configuration is checked again on every request.
        if (kxyServer.m_runtime) {
            kxyServer.checkConfiguration();
        }

        String remoteip = request.getRemoteAddr();

        // Passed to execute as a mutable buffer and read back afterwards, so whatever it holds
        // after the call becomes the returned cookie value; it stays empty when no KXYSESSION
        // cookie came in.
        StringBuffer sessionid = new StringBuffer();
        Cookie[] cooks = request.getCookies();
        sessionid.setLength(0);
        // Only the first KXYSESSION cookie is used.
        for (int i=0; i<cooks.length; i++) {
            if (cooks[i].getName().equals("KXYSESSION")) {
                sessionid.append(cooks[i].getValue());
                break;
            }
        }

        if (request.getMethod().equals(HttpRequest.__POST)
           && pathInContext != null && pathInContext.equals("/RPC2")) {

            if (kxyServer.m_trace) {

                kxyServer.m_stderr.println(
                    "\nkxyHandler started at <" + new Date() + ">\n"
                    + "Received Request:");
                kxyServer.m_stderr.println(request);

            } else if (kxyServer.m_debug.equalsIgnoreCase("Flow")) {

                kxyServer.m_stderr.print(new Date() + ": Received Request: ");
                startTime = System.currentTimeMillis();
            }

            InputStream in = request.getInputStream();
            byte req[] = new byte[request.getContentLength()];
            int sofar = 0;
            int rdthistime = 0;
            int reqlen = request.getContentLength();
            // A single read may return fewer bytes than requested, so the loop keeps going until
            // the declared length arrives; for example, a 1000-byte body may come as 600 and then
            // 400 bytes.
            while(sofar < reqlen){
               
                rdthistime = in.read(req, sofar, reqlen-sofar);
               
                // stop at end of stream or on a failed read and pass on
                // whatever was received so far
                if(rdthistime <= 0) break;
                sofar += rdthistime;
            }

            if (kxyServer.m_trace) {
                reqContent = new String(req, "UTF-8");
                reqContent = stripPassword(reqContent);
                kxyServer.m_stderr.println("\nContent:");
                kxyServer.m_stderr.println(reqContent);
                kxyServer.m_stderr.flush();

                // if we are trying to save off the messages for later profile
                if(kxyServer.m_debug.equalsIgnoreCase("Log")) {
                    // Dropping the XML declaration lets the request and response sit inside one
                    // wrapper element in the saved file.
                    reqContent = stripXMLAttributes(reqContent);
                }
            }

            // The backend gets the raw bytes; masking only touches the traced string copies.
            byte resp[] = m_rpcBackend.execute(
                req, sessionid, remoteip);

            if (kxyServer.m_trace) {
                String resps = new String(resp, "UTF-8");
                resps = stripPassword(resps);
                kxyServer.m_stderr.println(
                    "\nResponse length: " + resps.length());
                kxyServer.m_stderr.println(
                    "\nResponse\n"+resps);
                kxyServer.m_stderr.println("\nkxyHandler ended at <" + new Date() + ">");

                // if we are trying to save off the messages for later profile
                if(kxyServer.m_debug.equalsIgnoreCase("Log")) {

                    resps = stripXMLAttributes(resps);

                    int msgNo;
                    synchronized (this) { msgNo = ++m_reqCount; }
                    // For example, the third logged exchange goes to output/msg3.xml as
                    // <Message3>, then the request, the response and </Message3>.
                    FileWriter fw = new FileWriter(kxyServer.m_profilePath + "/output/msg" +
                                                    msgNo + ".xml");
                    fw.write("<Message" + msgNo + ">");
                    fw.write(reqContent);
                    fw.write(resps);
                    fw.write("</Message" + msgNo + ">");
                    fw.flush();
                    fw.close();
                }

            } else if (kxyServer.m_debug.equalsIgnoreCase("Flow")) {

                 kxyServer.m_stderr.println(new Date() + ": Elapsed time: " +
                    (System.currentTimeMillis() - startTime) + "ms");
            }

            // respond to the client -> mark attributes
            response.setContentType("text/xml");
            // The length comes from the byte array, not a decoded string, so multi-byte characters
            // are counted correctly.
            response.setContentLength(resp.length);

            // update session key in client's cookie
            Cookie sessionkey = new Cookie("KXYSESSION",
                sessionid.toString());
            // A negative max age makes this a browser-session cookie that is not persisted.
            sessionkey.setMaxAge(-1);
            response.addSetCookie(sessionkey);

            OutputStream out = response.getOutputStream();
            out.write(resp);
            out.flush();

            // Marked only for POST /RPC2, so other requests remain available to later handlers.
            request.setHandled(true);
        }

        if(m_Ras1.isOn()) m_Ras1.ExitVoid("handle");
    }

    /**
     * Replaces each password element's text; for example "a<Password>x</Password>b" becomes
     * "a<Password>******</Password>b". If an opening tag has no closing tag, everything after it
     * is dropped.
     */
    private String stripPassword(String content){
        if(m_Ras1.isOn()) m_Ras1.Entry("stripPassword");

        String retVal = content;
        String partial = "";
        int index = content.indexOf("<Password>");

        // strip out passwords
        if(index != -1){

            // loop over the pw string(s) found
            while(index != -1){
                partial += content.substring(0,index);
                partial +="<Password>******</Password>";
                int end = content.indexOf("</Password>");
                content = (end == -1) ? "" : content.substring(end
                                        + "</Password>".length());

                // look for another password
                index = content.indexOf("<Password>");
            }

            // append the final bit o string
            partial += content;

            // the masked string is our return value
            retVal = partial;
        }

        if(m_Ras1.isOn()) m_Ras1.ExitString("stripPassword",
            retVal);

        return retVal;
    }

    /**
     * Removes only a leading declaration; for example "<?xml version='1.0'?><a/>" becomes "<a/>".
     * Text starting with "<?" but lacking "?>" is returned unchanged.
     */
    private String stripXMLAttributes(String content){
        if(m_Ras1.isOn()) m_Ras1.Entry("stripXMLAttributes");

        String retVal = content;

        // if the content starts with an XML declaration,
        // find where it ends
        if (content.startsWith("<?")){
            int index = content.indexOf("?>");

            // return the content without the XML declaration
            if(index != -1){
                retVal = content.substring(index + "?>".length());
            }
        }

        if(m_Ras1.isOn()) m_Ras1.ExitString("stripXMLAttributes",
            retVal);

        return retVal;
    }
}
