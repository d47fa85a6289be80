package com.torberel.utils.net;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class UrlConnector
{
	private class MyUrlParm implements UrlParam
	{
		private String name = null;
		private Object value = null;
		public MyUrlParm(String name, Object value)
		{
			this.name = name;
			this.value = value;
		}
		public Object getValue()
		{
			return this.value;
		}
		public String getName()
		{
			return this.name;
		}
		
	}
	private String method = null;
	private String url = null;
	private String cookie = null;
	private String contentType = null;
	private Object body = null;
	private URLConnection connection = null;
	private Vector params = null;
	private static boolean debug = false;

	public static void setDebug(boolean d){
		debug = d;
	}
	
	private static void connect(URLConnection c) throws IOException {
		if (debug) printRequestHeader(c);
		c.connect(); // Connect to Servlet
		if (debug) printResponseHeader(c);
	}
	
	public UrlConnector()
	{
		this.method = "GET";
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}
	public String getMethod()
	{
		return this.method;
	}
	public void setUrl(String url)
	{
		this.url = url;
	}
	public String getUrl()
	{
		return this.url;
	}
	public void setCookie(String cookie)
	{
		this.cookie = cookie;
	}
	public String getCookie()
	{
		return this.cookie;
	}
	public void setContentType(String ct)
	{
		this.contentType = ct;
	}
	public String getContentType()
	{
		return this.contentType;
	}	
	public void setBody(Object b)
	{
		this.body = b;
	}
	public Object getBody()
	{
		return this.body;
	}
	public void setParams(Vector p)
	{
		this.params = p;
	}
	public Vector getParams()
	{
		return this.params;
	}
	
	public void addParam(UrlParam p)
	{
		if (this.params == null)
			this.params = new Vector();
		this.params.addElement(p);
	}
	
	public void addNamedParam(String name, Object value)
	{
		this.addParam(new MyUrlParm(name,value));
	}
	
	public void send() throws MalformedURLException, IOException
	{		
		String urlData = null;
		if("POST".equalsIgnoreCase(this.getMethod()) && this.getBody()==null)
			urlData = this.url;
		else
			urlData = this.buildUrlWithParams(this.url, this.params);
		
		URL sendUrl = new URL(urlData);
		
		// Open a communication link.
		this.connection = sendUrl.openConnection();
		
		// Send URLConnection cookie to servlet
		if (this.getCookie()!=null)
			connection.setRequestProperty("cookie", this.getCookie());
			 
		if (this.getContentType() != null)
		{
			connection.setRequestProperty("Content-Type", this.getContentType());
		}	 
			
		
		if (this.getBody() != null)
		{
			if (this.getBody() instanceof String)
				connection.setRequestProperty("Content-Length", String.valueOf(((String)this.getBody()).length()));
			else if (this.getBody() instanceof byte[])
				connection.setRequestProperty("Content-Length",String.valueOf(((byte[])this.getBody()).length));
		}
		
		
		// Get OutputStream from connection and begin POST operation.
		if ((this.getBody()!=null)||((this.getParams()!=null)&&("POST".equalsIgnoreCase(this.getMethod()))))
		{
			OutputStream out   = null;
			connection.setDoOutput(true);
			out = connection.getOutputStream();
			if (this.getBody()!=null)
			{
				if (this.getBody() instanceof String)
				{
					DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
					writer.writeBytes((String)this.getBody());
					writer.flush();
					writer.close();
				}
				else if (this.getBody() instanceof byte[])
				{
					out.write((byte[])this.getBody());
					out.flush();
					out.close();
				}	
			}
			else if ((this.getParams()!=null)&&("POST".equalsIgnoreCase(this.getMethod())))
			{
				DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
				writer.writeBytes(this.encodeParams(this.getParams()));
				writer.flush();
				writer.close();
			}		
		}
		
		// Connect after the data has been written
		connect(connection);

	}
	
	public InputStream getInputStream() throws IOException
	{
		return this.connection.getInputStream();
	}
	
	public String getResponseContentType()
	{
		return connection.getContentType();
	}
	
	public URLConnection getConnection()
	{
		return connection;
	}
	
	public String getSetCookieHeader()
	{
		return connection.getHeaderField("Set-Cookie");
	}
	
	public static String firstCookiePart(String s)
	{
		StringTokenizer st = new StringTokenizer(s,";");
		return st.nextToken();
	}
	
	/////////////////////////////////////////////////////
	
	/** openStream causes the specified url to be opened with
	 *  the specified parameters (see below) and then returns an
	 *  InputStream created from the URLConnection.
	 *  
	 *  The url should include all protocol info, for example:
	 *  
	 *  http://www.host.example:80/servlet/auction
	 *  
	 *  The port, in this example, 80 is optional.
	 *  
	 *  The params vector holds a series of UrlParam objects
	 *  that make up the data that will be sent to the Servlet.
	 *  Name and value are separated with "=" and the different
	 *  pairs with "&". For GET they are appended to the url after
	 *  a question mark, hence a Vector that contained a single
	 *  UrlParam with name = foo, value = bar, and a url of
	 *  http://host.example would result in the url:
	 *  
	 *  http://host.example?foo=bar
	 *  
	 *  For POST they are written to the request body. Values are
	 *  URL encoded only when this connector's method is "GET".
	 *  
	 *  The parameter cookie will be sent as part of the 
	 *  HTTP Header.  Simply fill the parameter with a String
	 *  representation of the cookie.  This can be null if 
	 *  there is no cookie which you want to send.
	 *  
	 *  The method parameter should equal either "GET" to create
	 *  a GET http connection, or "POST" to create a POST 
	 *  connection.  Any other value will result in an IOException.
	 *  
	 *  If, for some reason, an attempt to open the passed in url 
	 *  is unsuccessful, openStream will throw an 
	 *  IOException.
	 */
	public InputStream openStream(String url, Vector params, 
		String cookie, String method) throws MalformedURLException, IOException
	{
		
		if (method.equals("POST"))
		{
			return openPostStream(url, params, cookie);
		}
		
		else if (method.equals("GET"))
		{
			String urlData = null;		
			urlData = this.buildUrlWithParams(url, params);
			return openGetStream(urlData, cookie);
		}
		
		throw new IOException("Method is set to " + method + ".  "
			+ "Method must equal either " + "GET"
			+ " or " + "POST" + ".\n");
		
	}

	/** readText causes the specified url to be opened with
	 *  the specified parameters (see below) and then returns the 
	 *  text of the InputStream created from the URLConnection as a String.
	 *  
	 *  The url should include all protocol info, for example:
	 *  
	 *  http://www.host.example:80/servlet/auction
	 *  
	 *  The port, in this example, 80 is optional.
	 *  
	 *  The params vector holds a series of UrlParam objects
	 *  that make up the data that will be sent to the java servlet.
	 *  Name and value are separated with "=" and the different
	 *  pairs with "&". For GET they are appended to the url after
	 *  a question mark, hence a Vector that contains a single
	 *  UrlParam with name = foo, value = bar, and a url of
	 *  http://host.example would result in the url:
	 *  
	 *  http://host.example?foo=bar
	 *  
	 *  For POST they are written to the request body.
	 *  
	 *  The parameter cookie will be sent as part of the 
	 *  HTTP Request Header.  Simply fill the parameter with a String
	 *  representation of the cookie.  This can be null if 
	 *  there is no cookie which you want to send.
	 *  
	 *  The method parameter should equal either "GET" to create
	 *  a GET http connection, or "POST" to create a POST 
	 *  connection.  Any other value will result in an IOException.
	 *  
	 *  If, for some reason, an attempt to open the passed in url 
	 *  is unsuccessful, readText will throw an 
	 *  IOException.
	 */
	public String readText(String url, Vector params, String cookie,
		String method) throws MalformedURLException, IOException 
	{
		if (method.equals("POST"))
		{
			return readPostText(url, params, cookie);
		}
		
		else if (method.equals("GET"))
		{
			String urlData = null;		
			urlData = this.buildUrlWithParams(url, params);
			return readGetText(urlData, cookie);
		}
		
		throw new IOException("Method is set to " + method + ".  "
			+ "Method must equal either " + "GET"
			+ " or " + "POST" + ".\n");
	}
	
	private String buildUrlWithParams(String url, Vector params)
	{
		StringBuffer urlData = new StringBuffer(url);
		
		if ((params != null) && (!params.isEmpty()))
		{
			urlData.append("?");
			urlData.append(this.encodeParams(params));
		}
		
		return urlData.toString();
		
	}
	
	private String encodeParams(Vector params)
	{
		StringBuffer urlData = new StringBuffer("");
		
		if (params != null)
		{
			// If this is not the first URLParm we have dealt
			// with, then we need to tack on an "&" character
			// before we do the next URLParm.
			boolean firstParam = true;
			
			// Build the data from the passed in parameters.  
			// Values are URL encoded when the method is GET.
			Enumeration en = params.elements();
					
			while (en.hasMoreElements()){
				
				Object obj = en.nextElement();
				if (!(obj instanceof UrlParam))
				{
					throw new RuntimeException("Invalid type in parameter array need all URLParms");
				}
				// Get the UrlParam to Process 
				UrlParam param = (UrlParam)obj;
			
				// Prepare the Parameter name and equal sign.
				if (!firstParam) urlData.append("&");
				urlData.append(param.getName());
				urlData.append("=");
				if ((param.getValue()!=null) && ("GET".equalsIgnoreCase(getMethod())))
				{
					if (!(param.getValue() instanceof String))
					{
						throw new RuntimeException("Can only have string values for post args");
					}
					// URL encode the value.
					try {
						urlData.append(
							URLEncoder.encode((String)param.getValue()));
					}
					catch (Exception e) {
						// do nothing, the value is left out.
					}
				}
				else if (param.getValue() instanceof String)
				{
					urlData.append((String)param.getValue());
				}
				else if (param.getValue() instanceof byte[])
				{
					byte[] body = (byte[])param.getValue();
					for (int i = 0; i < body.length; ++i)
					{
						urlData.append((char)(body[i] & 0xFF));
					}						
				}	
				firstParam = false;
			}
		}
		
		return urlData.toString();
		
	}
	
	////////////////////////////////////////////////////////
	
	private String readGetText(String url, String cookie) 
		throws IOException, MalformedURLException
	// uses Http GET 
	{
		InputStream in = null;
		
		// Initialize StringBuffer to hold response from
		// the servlet
		StringBuffer buffer = new StringBuffer("");
		
		// Obtain an InputStream from the url
		in = this.openGetStream(url, cookie);
		
		// Download the document, dropping the line terminators.
		try{
			BufferedReader lineReader = new BufferedReader(new InputStreamReader(in));
			String line = new String("");
			
			while(true){
				buffer.append(line);
				// This following call discards the \r\n
				line = lineReader.readLine();
				if (line == null) {
					break;
				}
			}
		}
		catch (IOException ioe){
			ioe.printStackTrace();
			throw ioe;
		}
		finally {
			in.close();
		}
		
		return buffer.toString();
	}
	
	private String readPostText(String url, Vector params, String cookie) 
		throws IOException, MalformedURLException
		// uses Http POST 
		{
		InputStream in = null;

		// Initialize StringBuffer to hold response from
		// the servlet
		StringBuffer buffer = new StringBuffer("");
		
		// Obtain an InputStream from the url
		in = this.openPostStream(url, params, cookie);
		
		// Download the document, dropping the line terminators.
		try{
			BufferedReader lineReader = new BufferedReader(new InputStreamReader(in));
			String line = new String("");
			
			while(true){
				buffer.append(line);
				// This following call discards the \r\n
				line = lineReader.readLine();
				if (line == null) {
					break;
				}
			}
		}
		catch (IOException ioe){
			ioe.printStackTrace();
			System.out.println("URLConnector: Error: Cannot Read From URL.\n");
			throw ioe;
		}
		finally {
			in.close();
		}
		
		return buffer.toString();
	}	
	
	private InputStream openGetStream(String url, String cookie) throws IOException, MalformedURLException
	{
		URL u = null;
		u = new URL(url);
		URLConnection connection = u.openConnection();
		if (cookie!=null) connection.setRequestProperty("cookie", cookie);
		connect(connection);
		return connection.getInputStream();
	}


	private InputStream openPostStream(String url, Vector params, String cookie) throws IOException, MalformedURLException
	{
		URL serverURL       = null;
		URLConnection connection = null;

		serverURL = new URL(url);
		connection = serverURL.openConnection();
		if (cookie!=null) connection.setRequestProperty("cookie", cookie);
		connection.setDoOutput(true);  //  This creates a POST Connection.
			
		DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
		if (params != null) writer.writeBytes(this.encodeParams(params));
		writer.flush();
		writer.close();

		connect(connection);
		
		return connection.getInputStream();
		
	}	
	private static void printResponseHeader(URLConnection connection){
		int i = 1;
		boolean nextExists = true;
	
		System.out.println("Response Header");
		System.out.println("---------------");
		while (nextExists){
			String name = connection.getHeaderFieldKey(i);
			String val  = connection.getHeaderField(i);
			if ((name != null) && (val != null)) 
				System.out.println(name + " ==> " + val);
			else
				nextExists = false;
			i += 1;
		}
		System.out.println("");
	}		
	
	private static void printRequestProperty(URLConnection connection,
			String prop){
			String val = connection.getRequestProperty(prop);
			if (val != null) System.out.println(prop + " ==> " + val);
	}	
	
	private static void printRequestHeader(URLConnection connection){

	// For debugging.
		System.out.println("Request Header");
		System.out.println("--------------");
		System.out.println("URL ==> " + connection.getURL());
		printRequestProperty(connection, "accept");
		printRequestProperty(connection, "authorization");
		printRequestProperty(connection, "user-agent");
		printRequestProperty(connection, "referer");
		printRequestProperty(connection, "cookie");
		System.out.println("");
	} 	


}
