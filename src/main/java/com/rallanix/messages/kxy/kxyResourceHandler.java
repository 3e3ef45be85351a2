/*
 * Serves static files from the HTTP context, adding a path whitelist and a session check to the
 * library resource handler. handle rejects any path outside VALID_RESOURCE_PATTERN with 403,
 * checks the method, then dispatches on it; GET, POST and HEAD go to handleGet. For a file,
 * handleGet applies the conditional headers and then needs a KXYSESSION cookie known to the RPC
 * backend, unless the path is under /WebHelp/ or ends in a name listed in login.txt. sendData then
 * writes the body, handling byte ranges and a precompressed .gz sibling. The login list is read
 * once in the constructor and kept as one string.
 */
package com.rallanix.messages.kxy;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;

import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpFields;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;
import org.mortbay.http.InclusiveByteRange;
import org.mortbay.http.MultiPartResponse;
import org.mortbay.http.handler.ResourceHandler;
import org.mortbay.util.CachedResource;
import org.mortbay.util.Code;
import org.mortbay.util.IO;
import org.mortbay.util.Resource;
import org.mortbay.util.TypeUtil;
import org.mortbay.util.URI;

public class kxyResourceHandler extends ResourceHandler {
	
	/**
	 * Whole-path patterns used by validResource with matches(), so a path passes only if one
	 * pattern covers all of it. \w{1,36} admits 1 to 36 letters, digits or underscores and no
	 * slash or dot, so "/webhelp/index.htm" passes while "/webhelp/../x.htm" does not.
	 */
	private static List VALID_RESOURCE_PATTERN = new LinkedList();
	
	static {
		// Resource paths considered valid by validResource
		VALID_RESOURCE_PATTERN.add(Pattern.compile("/", Pattern.CASE_INSENSITIVE));
		// Top-level .htm or .js files; CASE_INSENSITIVE also admits names such as "/Main.HTM".
		VALID_RESOURCE_PATTERN.add(Pattern.compile("/\\w{1,36}\\.(htm|js)", Pattern.CASE_INSENSITIVE));
		VALID_RESOURCE_PATTERN.add(Pattern.compile("/images/\\w{1,36}\\.gif", Pattern.CASE_INSENSITIVE));
		VALID_RESOURCE_PATTERN.add(Pattern.compile("/webhelp/\\w{1,36}\\.(htm|js|css|xml|jar|cab|jbf)", Pattern.CASE_INSENSITIVE));
		VALID_RESOURCE_PATTERN.add(Pattern.compile("/webhelp/dialogs/\\w{1,36}\\.htm", Pattern.CASE_INSENSITIVE));
		VALID_RESOURCE_PATTERN.add(Pattern.compile("/webhelp/images/\\w{1,36}\\.gif", Pattern.CASE_INSENSITIVE));
		VALID_RESOURCE_PATTERN.add(Pattern.compile("/webhelp/whgdata/\\w{1,36}\\.(htm|gif)", Pattern.CASE_INSENSITIVE));
	}
	
	/* ------------------------------------------------------------ */
	public kxyRPCBackend m_rpcBackend;
	/**
	 * Contents of login.txt with each line ended by '\n'. isLoginFile searches it for whole file
	 * names that may be served without a known session.
	 */
	private String m_loginFiles;
	/**
	 * Limits the allowed methods to GET and POST, turns off directory listings and loads the login
	 * list. Any failure while reading is rethrown as a kxyException built by kxyException.fill.
	 */
	public kxyResourceHandler(kxyRPCBackend backend) throws kxyException
	{

		String[] allows = {"GET","POST"};
		setAllowedMethods(allows);
		setDirAllowed(false);
		
		m_rpcBackend=backend;
		try {
			readLogin();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
	}

	/**
	 * Reads bin/login.txt under kxyServer.m_profilePath line by line. readLine strips the line
	 * ends, so each line is given a '\n' again; lines "a.htm" and "b.js" give "a.htm\nb.js\n".
	 */
	private void readLogin() throws kxyException {
		FileReader reader = null;
		BufferedReader bufferedReader = null;
		try {
			StringBuffer text = new StringBuffer();
			String line;
			reader = new FileReader(kxyServer.m_profilePath+"/bin/login.txt");
			bufferedReader = new BufferedReader(reader);
			while ((line = bufferedReader.readLine()) != null) {
				text.append(line).append('\n');
			}
			m_loginFiles = text.substring(0);
			reader.close();
			bufferedReader.close();
		} catch (Throwable t) {
			throw kxyException.fill(t);
		}
		
	}
	
	
	/* ------------------------------------------------------------ */
	/**
	 * Handle a request for a resource of this context.
	 */
	public void handle(String pathInContext,
			   String pathParams,
			   HttpRequest request,
			   HttpResponse response)
	throws HttpException, IOException
	{
		// The whitelist runs before the resource lookup and the method check, so a path outside
		// the patterns gets 403 even when the file is missing or the method is not allowed.
		if (!validResource(pathInContext))
		{
			response.sendError(HttpResponse.__403_Forbidden);
			return;
		}
		// Get the resource out of the path.
		Resource resource=getHttpContext().getResource(pathInContext);
		// With no resource for the path, the method returns without sending anything and without
		// marking the request handled.
		if (resource == null) return;
		
		if (!isMethodAllowed(request.getMethod()))
		{
			Code.debug("Method not allowed: ",request.getMethod());
			// 405 with an Allow header is sent only for an existing resource; for a missing one
			// the request is left unhandled.
			if (resource.exists())
			{
				setAllowHeader(response);
				response.sendError(HttpResponse.__405_Method_Not_Allowed);
			}
			return;
		}

		
	    
		try
		{
			Code.debug("PATH=",pathInContext," RESOURCE=",resource);
			
			// Handle request
			String actionName=request.getMethod();
			// POST and HEAD are served exactly like GET. The other branches run only for methods
			// that isMethodAllowed accepted above.
			if (actionName.equals(HttpRequest.__GET) ||
			    actionName.equals(HttpRequest.__POST) || 
				actionName.equals(HttpRequest.__HEAD))
				handleGet(request,response,pathInContext,pathParams,resource);
			else if (actionName.equals(HttpRequest.__PUT))
				handlePut(request,response,pathInContext,resource);
			else if (actionName.equals(HttpRequest.__DELETE))
				handleDelete(request,response,pathInContext,resource);
			else if (actionName.equals(HttpRequest.__OPTIONS))
				handleOptions(response,pathInContext);
			else if (actionName.equals(HttpRequest.__MOVE))
				handleMove(request,response,pathInContext,resource);
			else if (actionName.equals(HttpRequest.__TRACE))
				handleTrace(request,response);
			else
			{
				Code.debug("Unknown action:"+actionName);
				try {if(resource.exists())response.sendError(HttpResponse.__501_Not_Implemented);}
				catch(Exception e2){Code.ignore(e2);}
			}
		}
		catch(IllegalArgumentException e) {Code.ignore(e);}
		finally
		{
			// Runs after every outcome and releases resources that are not CachedResource
			// instances; cached ones are left as they are, since sendDirectory stores listing data
			// in them.
			if (resource != null && !(resource instanceof CachedResource))
				resource.release();
		}
		
	}

	/**
	 * A directory is redirected to its slash form, handed to its welcome file, or listed. A file
	 * is sent after the conditional-header and session checks. A missing resource gets no
	 * response.
	 */
	public void handleGet(HttpRequest request,
			  HttpResponse response,
			  String pathInContext,
			  String pathParams,
			  Resource resource)
		throws IOException
	{
		Code.debug("Looking for ",resource);
		
		if (resource != null && resource.exists())
		{
			if (resource.isDirectory())
			{
				// Handle a directory
				if(!(pathInContext.endsWith("/")||pathInContext.equals("/")))
				{
					Code.debug("Redirect to directory/");
					// The query is appended to the request URL before addPaths adds the trailing
					// '/', so the 302 Location keeps the parameters.
					String q=request.getQuery();
					StringBuffer buf=request.getRequestURL();
					if (q!=null&&q.length()!=0)
					{
						buf.append('?');
						buf.append(q);
					}
					response.setField(HttpFields.__Location,
							  URI.addPaths(buf.toString(), "/"));
					response.setStatus(HttpResponse.__302_Moved_Temporarily);
					request.setHandled(true);
					return;
				}
			    // See if index file exists
				  String welcome = getHttpContext().getWelcomeFile(resource);
				if (welcome!=null)
				{
					String welcomePath=URI.addPaths(pathInContext,welcome);
					
					// Either redirects the client to context path plus welcome path, or rewrites
					// the request URI and dispatches the welcome path back through the context in
					// the same request.
					if (getRedirectWelcome())
					{
						// Redirect to the index
						response.sendRedirect(URI.addPaths(getHttpContext().getContextPath(),welcomePath));
					}
					else
					{
						// Serve welcome file
						URI uri = request.getURI();
						uri.setPath(URI.addPaths(uri.getPath(),welcome));
						getHttpContext().handle(welcomePath,
									pathParams,
									request,
									response);
					}
					return;
				}

				// Check modified dates
				if(!passConditionalHeaders(request,response, resource)) return;

				// Send listing
				sendDirectory(request,response,resource,pathInContext.length()>1);
			}		
			else if (resource.exists())
			{
				// Check modified dates
				if(!passConditionalHeaders(request,response, resource)) return;
				// Takes the value of the first KXYSESSION cookie. A session counts only if that
				// value is a key of m_rpcBackend.m_cookies.
				String id=null;
				Cookie[] cookies =request.getCookies();
				for(int c=0;c<cookies.length;c++){
					if(cookies[c].getName().equals("KXYSESSION"))
					{
						id = cookies[c].getValue();
						break;
					}
				}
				// Without a known session only help and login files are served
				if(id==null||!m_rpcBackend.m_cookies.containsKey(id)){
					// send stays true, meaning refuse with 403, unless the path contains
					// "/WebHelp/" (a case-sensitive test) or the last URL segment is a listed
					// login file. Without a session, a request for login.htm is served only if
					// login.htm is a whole entry in login.txt.
					boolean send = true;
					String requestPath = request.getPath();
					if(requestPath!=null && requestPath.indexOf("/WebHelp/")>=0)
					{
						send=false;
					}
					else{
						// The segment is taken from the full request URL after its last '/', so a
						// URL ending in /app/start.htm gives "start.htm".
						int z = request.getRequestURL().toString().lastIndexOf('/');
						if(z>=0)
						{
							String s = request.getRequestURL().substring(z+1);
							if(isLoginFile(s))
							{
								send=false;
							}
						}
					}
					if(send){
						response.sendError(HttpResponse.__403_Forbidden);
						return;
					}
				}
				// writeHeaders is true, so Content-Type, length and Last-Modified are set from the
				// resource's metadata before the body.
				sendData(request,response,pathInContext,resource,true);
			}
			else
				Code.warning("Unknown file type");
		}
	}

	/* ------------------------------------------------------------ */
	/** Check modification date headers.
	 */
	private boolean passConditionalHeaders(HttpRequest request,
				       HttpResponse response,
				       Resource resource)
	     throws IOException
	{
		// HEAD requests skip every conditional check and always pass. A false result means a 304
		// or 412 reply has already been set, so callers must stop.
		if (!request.getMethod().equals(HttpRequest.__HEAD))
		{
		    // Handle if modified since matching the stored last modified text
		    HttpContext.ResourceMetaData meta = (HttpContext.ResourceMetaData)resource.getAssociate();
		    if (meta!= null)
		    {
			String ifms=request.getField(HttpFields.__IfModifiedSince);
			String lastModified=meta.getLastModified();
			// An exact text match between If-Modified-Since and the stored Last-Modified string
			// gives 304 without parsing any date.
			if (ifms!=null && lastModified!=null && ifms.equals(lastModified))
			{
			    response.setStatus(HttpResponse.__304_Not_Modified);
			    request.setHandled(true);
			    return false;
			}
		    }
				    
		    // Handle if modified since
		    long ims=-1;

		    if ((ims=request.getDateField(HttpFields.__IfUnmodifiedSince))>0)
		    {
			// Both sides are cut to whole seconds because HTTP dates carry no milliseconds. A
			// last-modified value of 5700 ms against a header of 5000 ms compares 5 with 5 and
			// passes.
			if (resource.lastModified()/1000>ims/1000)
			{
			    response.sendError(HttpResponse.__412_Precondition_Failed);
			    return false;
			}
		    }
		    
		    if ((ims=request.getDateField(HttpFields.__IfModifiedSince))>0)
		    {
			// A resource that is not newer than the client's copy, to the second, gives 304 and
			// marks the request handled.
			if (resource.lastModified()/1000<=ims/1000)
			{
			    response.setStatus(HttpResponse.__304_Not_Modified);
			    request.setHandled(true);
			    return false;
			}
		    }
		}
		return true;
	}

	/* ------------------------------------------------------------ */
	/** HTTP PUT request.
	 */

	void handlePut(HttpRequest request,
		       HttpResponse response,
		       String pathInContext,
		       Resource resource)
		throws IOException
	{
		Code.debug("PUT ",pathInContext," in ",resource);

		// exists decides whether the conditional headers are checked and whether a file PUT
		// answers 200 or 201.
		boolean exists= (resource!=null && resource.exists());
  
		if (exists && !passConditionalHeaders(request,response, resource))
			return;

		// If the name ends with '/', then it must be a collection.
		if (pathInContext.endsWith("/"))
		{
			if (!exists)
			{
				// A path ending in '/' creates the directory and any missing parents through
				// File.mkdirs on the resource's file.
				boolean success=resource.getFile().mkdirs();
			
				if (!success)
					response.sendError(HttpResponse.__403_Forbidden,
							   "Directories could not be created");
				else
				{
					request.setHandled(true);
					response.setStatus(HttpResponse.__201_Created);
					response.commit();
				}
			}
			else
			{
				request.setHandled(true);
				response.setStatus(HttpResponse.__200_OK);
				response.commit();
			}
		}
		else
		{
			// Handle file PUT.
			try
			{
				// A negative content length means no length was given, so the body is copied until
				// the input stream ends.
				int toRead=request.getContentLength();
				InputStream in=request.getInputStream();
				OutputStream out=resource.getOutputStream();
				if (toRead>=0)
					IO.copy(in,out,toRead);
				else
					IO.copy(in,out);
				out.close();
				request.setHandled(true);
				response.setStatus(exists
						   ?HttpResponse.__200_OK
						   :HttpResponse.__201_Created);
				response.commit();
			}
			catch(Exception e)
			{
				Code.warning(e);
				response.sendError(HttpResponse.__403_Forbidden,e.getMessage());
			}
		}
	}

	/* ------------------------------------------------------------ */
	/**HTTP DELETE request
	 */
	void handleDelete(HttpRequest request,
			  HttpResponse response,
			  String pathInContext,
			  Resource resource)
		throws IOException
	{
		Code.debug("DELETE ",pathInContext," from ",resource);

		// A missing resource returns with no response. A failed delete gives 403, and a
		// SecurityException also gives 403 with its message.
		boolean exists=resource.exists();
		if (!exists || !passConditionalHeaders(request,response, resource))
			return;

		try
		{
			boolean success = true;
			if (success = resource.delete())
				response.setStatus(HttpResponse.__204_No_Content);
			else
				response.sendError(HttpResponse.__403_Forbidden);
			request.setHandled(true);
		}
		catch(SecurityException e)
		{
			Code.warning(e);
			response.sendError(HttpResponse.__403_Forbidden,e.getMessage());
		}
	}

	/* ------------------------------------------------------------ */
	/**HTTP MOVE request
	 */
	void handleMove(HttpRequest request,
			HttpResponse response,
			String pathInContext,
			Resource resource)
		throws IOException
	{
		boolean exists=resource.exists();
		if (!exists || !passConditionalHeaders(request,response, resource))
			return;

		// The target path comes from the New-uri header in canonical form; a null canonical path
		// is answered with 405 "Bad new uri".
		String new_uri=request.getField("New-uri");
		new_uri = URI.canonicalPath(new_uri);
		if (new_uri==null)
		{
			response.sendError(HttpResponse.__405_Method_Not_Allowed,
					   "Bad new uri");
			return;
		}
		
		String context = getHttpContext().getContextPath();
		if (context!=null && !new_uri.startsWith(context))
		{
			response.sendError(HttpResponse.__405_Method_Not_Allowed,
					   "Not in context");
			return;
		}

		try
		{
			// The context prefix is cut off so the rest resolves against the base resource; with
			// context /app, New-uri /app/a/b.htm becomes /a/b.htm.
			if (context!=null)
				new_uri=new_uri.substring(context.length());
			Resource new_resource = getHttpContext().getBaseResource().addPath(new_uri);
			
			Code.debug("Moving "+resource+" to "+new_resource);
			
			resource.renameTo(new_resource);
			response.setStatus(HttpResponse.__204_No_Content);
			request.setHandled(true);
		}
		catch(Exception e)
		{
			Code.warning(e);
			setAllowHeader(response);
			response.sendError(HttpResponse.__405_Method_Not_Allowed,"Error:"+e);
		}
	}


	/* ------------------------------------------------------------ */
	/**HTTP OPTIONS request
	 */
	void handleOptions(HttpResponse response,String pathInContext)
		throws IOException
	{
		// OPTIONS for "*" returns without setting an Allow header.
		if ("*".equals(pathInContext))
			return;
		setAllowHeader(response);
		response.commit();
	}  

	/* ------------------------------------------------------------ */
	/** Set the allow header to valid methods.
	 * Called from OPTIONS requests and
	 * to format Method Not Allowed responses.
	 */
	void setAllowHeader(HttpResponse response)
	{
		response.setField(HttpFields.__Allow, getAllowedString());
	}


	/* ------------------------------------------------------------ */
	/** Write the headers.
	 */
	public void writeHeaders(HttpResponse response,
				 Resource resource,
				 long count)
	     throws IOException
	{
		// Content type, stored length and Last-Modified come from the ResourceMetaData associated
		// with the resource. A count of -1 sets no length; a count equal to the full length uses
		// the stored length text; any other count, such as a range or gzip size, is set as a
		// number.
		HttpContext.ResourceMetaData meta = (HttpContext.ResourceMetaData)resource.getAssociate();
		
		response.setContentType(meta.getEncoding());
		if (count != -1)
        {
            if ( count == resource.length())
            {
                response.setField(HttpFields.__ContentLength,
                    meta.getLength());
            }
            else
                response.setContentLength((int)count);
        }
		response.setField(HttpFields.__LastModified,
				  meta.getLastModified());

			
		// Accept-Ranges is advertised only to HTTP/1.1 or later clients, matching the version test
		// in sendData.
		if (isAcceptRanges() && response.getHttpRequest().getDotVersion() > 0)
			response.setField(HttpFields.__AcceptRanges, "bytes");
	}
	
	/* ------------------------------------------------------------ */
	/** Write the content (as a resource).
	 * This method can be called to write a resource directly
	 * to the response.  Headers are set appropriately.
	 */
	public void sendData(HttpRequest request,
			     HttpResponse response,
			     String pathInContext,
			     Resource resource,
			     boolean writeHeaders)
	     throws IOException
	{
		long resLength = resource.length();
		// Range headers are read only from HTTP/1.1 or later requests; an HTTP/1.0 request gets
		// null and a full response.
		Enumeration reqRanges =
		    request.getDotVersion() <= 0 ?
		    null : request.getFieldValues("Range");

		// Handle byte ranges
		if (writeHeaders && reqRanges != null && reqRanges.hasMoreElements())
		{
		    // Keeps only the ranges that fit resLength; for a 1000-byte file, a range starting at
		    // byte 2000 is dropped.
		    List satisfiableRanges = InclusiveByteRange.satisfiableRanges
			(reqRanges, resLength);

		    if (Code.debug())
			Code.debug("ranges: " + reqRanges + " == " + satisfiableRanges);

		    // if there are no satisfiable ranges, send 416 response
		    if (satisfiableRanges == null || satisfiableRanges.size() == 0) {
			Code.debug("no satisfiable ranges");

			// The 416 reply still carries the full headers and the whole resource as its body,
			// with a Content-Range naming the total length.
			writeHeaders(response, resource, resLength);

			response.setStatus(HttpResponse.__416_Requested_Range_Not_Satisfiable);
			response.setReason((String)HttpResponse.__statusMsg.get(TypeUtil.newInteger(HttpResponse.__416_Requested_Range_Not_Satisfiable)));
			response.setField(HttpFields.__ContentRange,
					  InclusiveByteRange.to416HeaderRangeString(resLength));
			resource.writeTo(response.getOutputStream(),0,resLength);

			request.setHandled(true);
			return;
		    }

		    // if there is only a single valid range (must be satisfiable
		    // since were here now), send that range with a 206 response
		    if (satisfiableRanges.size() == 1) {
			InclusiveByteRange singleSatisfiableRange =
			    (InclusiveByteRange)satisfiableRanges.get(0);
			Code.debug("single satisfiable range: " +
				   singleSatisfiableRange);
			// For bytes=100-199 of a 1000-byte file, first is 100 and size is 100, sent with
			// Content-Range bytes 100-199/1000.
			long singleLength =
			    singleSatisfiableRange.getSize(resLength);

			writeHeaders(response, resource, singleLength);
			response.setStatus(HttpResponse.__206_Partial_Content);
			response.setReason((String)HttpResponse.__statusMsg.get(TypeUtil.newInteger(HttpResponse.__206_Partial_Content)));
			response.setField(HttpFields.__ContentRange,
					  singleSatisfiableRange.toHeaderRangeString(resLength));

			resource.writeTo(response.getOutputStream(),
					 singleSatisfiableRange.getFirst(resLength),
					 singleLength);
			request.setHandled(true);
			return;
		    }

		    // multiple valid ranges cause a multipart 206 response
		    // which does not carry an overall content-length header
		    //
		    String mimetype = ((HttpContext.ResourceMetaData)resource.getAssociate()).getEncoding();
		    MultiPartResponse multi = new MultiPartResponse(response);
		    
		    response.setStatus(HttpResponse.__206_Partial_Content);
		    response.setReason((String)HttpResponse.__statusMsg.get(TypeUtil.newInteger(HttpResponse.__206_Partial_Content)));
		    
		    // A Request-Range header in the request selects multipart/x-byteranges, otherwise
		    // multipart/byteranges; both carry the part boundary.
		    String contentType =
			request.containsField(HttpFields.__RequestRange)
			?"multipart/x-byteranges; boundary="
			:"multipart/byteranges; boundary=";
		    response.setContentType(contentType+multi.getBoundary());
		    // A non-cached resource is read through one stream kept across all parts, and pos
		    // tracks its offset, so ranges in ascending order are served by skipping forward.
		    InputStream in = resource instanceof CachedResource?null:resource.getInputStream();
		    OutputStream out = response.getOutputStream();
		    long pos=0;
		    
		    //Write the multi-parts
		    for (int i=0;i<satisfiableRanges.size();i++)
		    {
			InclusiveByteRange ibr = (InclusiveByteRange)
			    satisfiableRanges.get(i);
			String header = HttpFields.__ContentRange+": "+ibr.toHeaderRangeString(resLength);
			Code.debug("multi range: ",mimetype," ",header);
			
			multi.startPart(mimetype,new String[]{header});					
			
			long start=ibr.getFirst(resLength);
			long size=ibr.getSize(resLength);
			if (in!=null)
			{
			    // Handle non cached resource
			    if (start<pos)
			    {
				in.close();
				in=resource.getInputStream();
				pos=0;
			    }
			    if (pos<start)
			    {
				in.skip(start-pos);
				pos=start;
			    }
			    
			    IO.copy(in,out,size);
			    pos+=size;
			}
			else
			{
			    // Handle cached resource
			    ((CachedResource)resource).writeTo(out,start,size);
			}
		    }
		    if (in!=null)
			in.close();
		    multi.close();
		    request.setHandled(true);
		    return;
		}

		// Can we do non ranged with gzip?
		Resource gz_resource = resource;
		// Gzip is used only if a minimum length is set, Accept-Encoding is present and contains
		// "gzip", the file is longer than the minimum, the path does not end in .gz, and path plus
		// ".gz" exists.
		if (getMinGzipLength()>0)
		{
		    String accepts = request.getField(HttpFields.__AcceptEncoding);
		    if(accepts!=null && resLength>getMinGzipLength() && !pathInContext.endsWith(".gz"))
		    {
			Resource gz = getHttpContext().getResource(pathInContext+".gz");
			if (gz.exists() && accepts.indexOf("gzip")>=0)
			{
			    Code.debug("gzip=",gz);
			    response.setField(HttpFields.__ContentEncoding,"gzip");
			    gz_resource = gz;
			    resLength=gz_resource.length();
			}
		    }
		}
		
		// Type and Last-Modified come from the original resource, but resLength is the .gz size
		// when compressed, so the length header matches the bytes written.
		writeHeaders(response,resource,resLength);
		request.setHandled(true);
		gz_resource.writeTo(response.getOutputStream(),0,resLength);
	    }
	
	/* ------------------------------------------------------------ */
	/** Send Directory response
	 */
		void sendDirectory(HttpRequest request,
			   HttpResponse response,
			   Resource resource,
			   boolean parent)
	    throws IOException
	{
		// While directory listing stays turned off, as the constructor sets it, this answers 403
		// before any listing is built.
		if (!isDirAllowed())
		{
			response.sendError(response.__403_Forbidden);
			return;
		}
		request.setHandled(true);
		Code.debug("sendDirectory: "+resource);
	

		// A cached resource reuses its stored HTML. Otherwise the listing is built, encoded as
		// UTF-8 and stored back in the cached resource.
		byte[] data=null;
		if (resource instanceof CachedResource)
			data=((CachedResource)resource).getCachedData();
		
		if (data==null)
		{
			String base =URI.addPaths(request.getPath(),"/");
			String dir = resource.getListHTML(base,parent);
			if (dir==null)
			{
				response.sendError(response.__403_Forbidden,
						   "No directory");
				return;
			}
			data=dir.getBytes("UTF8");
			if (resource instanceof CachedResource)
				((CachedResource)resource).setCachedData(data);
		}
		
		// Send data
		response.setContentType("text/html; charset=UTF8");
		response.setContentLength(data.length);
		
		// HEAD gets the content type and length but no body.
		if (request.getMethod().equals(request.__HEAD))
		{
			response.commit();
			return;
		}
		
		response.getOutputStream().write(data,0,data.length);
		response.commit();
	}    

	/*
	 * Check the name is listed as a whole entry in the login file list.
	 */
	private boolean isLoginFile(String name) {
		// True only when name occurs in m_loginFiles with the text edge or a non-file-name
		// character on both sides. With "main.htm\n", "main.htm" matches but "ain.htm" fails
		// because 'm' comes before it. After each rejected hit the search resumes one character
		// later.
		if (name == null || name.length() == 0 || m_loginFiles == null)
			return false;
		int from = 0;
		int z;
		while ((z = m_loginFiles.indexOf(name, from)) >= 0) {
			int end = z + name.length();
			boolean startOk = z == 0 || !isFileNameChar(m_loginFiles.charAt(z - 1));
			boolean endOk = end == m_loginFiles.length() || !isFileNameChar(m_loginFiles.charAt(end));
			if (startOk && endOk)
				return true;
			from = z + 1;
		}
		return false;
	}

	/**
	 * Letters, digits, '_', '.' and '-' count as part of a file name when checking entry
	 * boundaries.
	 */
	private static boolean isFileNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '-';
	}

	/*
	 * Check the value argument denotes a valid resource or resources that is allowed.
	 */
	private boolean validResource(String pathInContext) {
		// The first pattern that matches the whole path accepts it; if none matches, the result is
		// false.
		Iterator iter = VALID_RESOURCE_PATTERN.iterator();
		
		while (iter.hasNext()) {
			Pattern p = (Pattern) iter.next();
			Matcher m = p.matcher(pathInContext);
			if (m.matches())
				return true;
		}
		
		return false;
	}

}
