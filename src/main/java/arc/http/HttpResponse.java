/*
 * Abstract base for outgoing HTTP responses. It holds a Status, caching settings, an optional
 * Last-Modified date and entity tag, and a server name that is static and so shared by every
 * response. write first adds header controls in a fixed order: caching, Server, Date,
 * Last-Modified, ETag, then the subclass's own controls through addControls, then one Set-Cookie
 * per non-empty cookie. It then emits the status line, the headers, a separating line and the
 * subclass body from writeBody, and flushes. Controls, controlKeys and cookies are inherited from
 * HttpMessage; subclasses supply addControls and writeBody.
 */
package arc.http;

import arc.clock.SystemClock;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for HTTP responses.
 */
public abstract class HttpResponse
    extends HttpMessage
{

    /**
     * HTTP version (major.minor) of responses.
     */
    public static Version VERSION = new Version(1,1);


    /**
     * HTTP status
     */
    public static class Status
    {
	/**
	 * A Status is fixed once constructed; info may be null, as the ones created by setStatusCode
	 * are.
	 */
	private int _code;
	private String _info;

	public Status(int code, String info)
	{
	    _code = code; _info = info;
	}

	public String
	toString()
	{
	    // Gives, for example, "404: Not found"; a null info renders as "404: null".
	    return code() + ": " + info();
	}

	public int
	code()
	{
	    return _code;
	}

	public String
	info()
	{
	    return _info;
	}
    }

    /**
     * Replaced by setStatus or setStatusCode and read only by toString, status and writeStatus, so
     * the last value set before write is what gets sent.
     */
    private Status _status;
    private boolean _cacheable = true;
    private String _cacheControl = CACHE_CTRL_PRIVATE;
    private Date _lastModified;
    private String _etag;
    /**
     * Static, so setServerIdentity changes the Server header of every response written afterwards
     * in the process; null leaves the header out.
     */
    private static String _controlServer = null;

    /**
     * Emits only the subclass body, without the status line, the headers or the flush that write
     * performs.
     */
    public void
    writeBodyOnly(HttpOutputStream httpOutputStream)
	throws Throwable
    {
	writeBody(httpOutputStream);
    }

    
    /**
     * HTTP statuses
     */
    public final static Status STATUS_CONTINUE =
	new Status(100, "Continue");
    /**
     * Each constant pairs a numeric code with the reason text that writeStatus places after it on
     * the status line.
     */
    public final static Status STATUS_SWITCHING =
	new Status(101, "Switching protocols");
    public final static Status STATUS_OK =
	new Status(200, "OK");
    public final static Status STATUS_CREATED =
	new Status(201, "Created");
    public final static Status STATUS_ACCEPTED =
	new Status(202, "Accepted");
    public final static Status STATUS_NON_AUTHORATATIVE_INFORMATION =
	new Status(203, "Non-authoratative information");
    public final static Status STATUS_NO_CONTENT =
	new Status(204, "No content");
    public final static Status STATUS_RESET_CONTENT =
	new Status(205, "Reset content");
    public final static Status STATUS_PARTIAL_CONTENT =
	new Status(206, "Partial content");
    public final static Status STATUS_MULTIPLE_CHOICES =
	new Status(300, "Multiple choices");
    public final static Status STATUS_MOVED_PERMANENTLY =
	new Status(301, "Moved permanently");
    public final static Status STATUS_FOUND =
	new Status(302, "Object moved");
    public final static Status STATUS_SEE_OTHER =
	new Status(303, "See other");
    public final static Status STATUS_NOT_MODIFIED =
	new Status(304, "Not modified");
    public final static Status STATUS_USE_PROXY =
	new Status(305, "Use proxy");
    public final static Status STATUS_TEMPORARY_REDIRECT =
	new Status(307, "Temporary redirect");
    public final static Status STATUS_BAD_REQUEST =
	new Status(400, "Bad request");
    public final static Status STATUS_AUTHORIZATION_REQUIRED =
	new Status(401, "Authorization Required");
    public final static Status STATUS_PAYMENT_REQUIRED =
	new Status(402, "Payment required");
    public final static Status STATUS_FORBIDDEN =
	new Status(403, "Forbidden");
    public final static Status STATUS_NOT_FOUND =
	new Status(404, "Not found");
    public final static Status STATUS_METHOD_NOT_ALLOWED =
	new Status(405, "Method not allowed");
    public final static Status STATUS_NOT_ACCEPTABLE =
	new Status(406, "Not acceptable");
    public final static Status STATUS_PROXY_AUTHENTICATION_REQUIRED =
	new Status(407, "Proxy authentication required");
    public final static Status STATUS_REQUEST_TIME_OUT =
	new Status(408, "Request timed out");
    public final static Status STATUS_CONFLICT =
	new Status(409, "Conflict");
    public final static Status STATUS_GONE =
	new Status(410, "Gone"); 
    public final static Status STATUS_LENGTH_REQUIRED = 
	new Status(411, "Length required");
    public final static Status STATUS_PRECONDITION_FAILED =
	new Status(412, "Precondition failed");
    public final static Status STATUS_REQUEST_ENTITY_TOO_LARGE = 
	new Status(413, "Request entity too large");
    public final static Status STATUS_REQUEST_URI_TOO_LARGE =
	new Status(414, "Request uri too large");
    public final static Status STATUS_UNSUPPORTED_MEDIA_TYPE =
	new Status(415, "Unsupported media type");
    public final static Status STATUS_REQUEST_RANGE_NOT_SATISFIABLE =
	new Status(416, "Request range not satisfiable");
    public final static Status STATUS_EXPECTATION_FAILED =
	new Status(417, "Expectation failed");
    public final static Status STATUS_INTERNAL_SERVER_ERROR =
	new Status(500, "Internal server error");
    public final static Status STATUS_NOT_IMPLEMENTED =
	new Status(501, "Not implemented");
    public final static Status STATUS_BAD_GATEWAY =
	new Status(502, "Bad gateway");
    public final static Status STATUS_SERVICE_UNAVAILABLE =
	new Status(503, "Service unavailable");
    public final static Status STATUS_GATEWAY_TIME_OUT = 
	new Status(504, "Gateway time-out");
    public final static Status STATUS_HTTP_VERSION_NOT_SUPPORTED =
	new Status(505, "Version not supported");

    public final static Status STATUS_MULTI_STATUS =
	new Status(207, "Multi-Status");
    

    /**
     * HTTP WebDAV statuses
     */
    public final static Status STATUS_LOCKED =
	new Status(423, "Locked");


    /**
     * Construct a response with the specified HTTP status.
     */
    public HttpResponse(Status status)
    {
	// The version comes from the static VERSION as it stands at construction time.
	super(VERSION);
	_status = status;
	_lastModified = null;
	_etag = null;
    }

    /**
     * No cache Control
     */
    public final static String CACHE_CTRL_NO_CACHE = "no-cache";

    /**
     * Cache control.
     */
    public final static String CACHE_CTRL_PRIVATE = "private";


    /**
     * Set the name of the server to use. It is not set by default.
     */
    public static void setServerIdentity(String name)
    {
	_controlServer = name;
    }


    /**
     * Set the name of the server to use along with its version.
     */
    public static void setServerIdentity(String name, String version)
    {
	// For example, ("srv", "2") stores "srv/2".
	_controlServer = name + "/" + version;
    }


    /**
     * String representation.
     */
    public String
    toString()
    {
	return status().toString();
    }


    /**
     * Set status code to alternative.
     */
    public void
    setStatusCode(int code)
    {
	// The new status has no info text, so the status line reads, for example, "HTTP/1.1 418
	// unknown", while toString gives "418: null".
	_status = new Status(code, null);
    }


    /**
     * Add caching control as described below:
     * public - the web proxy can share the document to users
     * private - the web proxy cannot cache the document but can use it
     * no-cache - the web proxy cannot cache the document
     */
    public void
    setCacheControl(String ctrl)
    {
	// Takes effect only while _cacheable is true; otherwise write uses its fixed no-cache values.
	_cacheControl = ctrl;
    }


    /**
     * Set whether the file is cacheable or not.
     */
    public void
    setCacheable(boolean cacheable)
    {
	_cacheable = cacheable;
    }


    /**
     * Returns the status for this response.
     */
    public Status status()
    {
	return _status;
    }


    /**
     * If set, control to insert in output.
     */
    public void setLastModified(Date date)
    {
	_lastModified = date;
    }


    /**
     * What entity tag is assigned to this response body.
     */
    public String etag()
    {
	return _etag;
    }


    /**
     * Set the entity tag assigned to this response.
     */
    public void setEtag(String etag)
    {
	_etag = etag;
    }
   

    /**
     * Write this response to the output stream.
     */
    public void
    write(HttpOutputStream out)
	throws Throwable
    {
	// The Date header reflects the moment of writing, not the moment the response was built.
	Date now = SystemClock.currentDateAndTime();

	if (_cacheable)
	{
	    addControl("Cache-Control", _cacheControl);
	}
	else
	{
	    // HTTP 1.0
	    addControl("Pragma", "no-cache");
	    // HTTP 1.1
	    addControl
		("Cache-Control",
		 "no-store, no-cache, must-revalidate, max-age=0");
	    // Proxies
	    addControl("Expires", "0");
	}

	// No Server header is sent until setServerIdentity has been called with a non-null name.
	if (_controlServer != null)
	{
	    addControl("Server", _controlServer);
	}
	addControl("Date", HttpDate.toString(now));

	if (_lastModified != null)
	{
	    addControl("Last-Modified", HttpDate.toString(_lastModified));
	}

	String etag = etag();
	if (etag != null)
	{
	    addControl("ETag", etag);
	}

	// Subclass controls are added after the standard ones above and before the cookies.
	addControls();

	HttpCookieSet cs = cookie();
	if (cs != null)
	{
	    List<HttpCookie> cookies = cs.cookies();
	    if (cookies != null)
	    {
		for (HttpCookie c : cookies)
		{
		    // Cookies of size zero are skipped, so an empty Set-Cookie header is never sent.
		    if (c.size() > 0) 
			addControl("Set-Cookie", c.toString());
		}
	    }
	}

	// The order is required: the status line, the header lines, then the line written with null to
	// close the header block, and only then the body. Adding controls after this point would not
	// reach the output.
	writeStatus(out);
	writeHeader(out);
	out.writeLine(null);
	writeBody(out);
	// Flushing pushes out whatever the output stream still buffers once the body is written.
	out.flush();
    }


    /**
     * Controls to add to message are added in this method.
     */
    protected abstract void addControls();


    protected abstract void writeBody(HttpOutputStream out)
	throws Throwable;

    
    private void
    writeStatus(HttpOutputStream out)
	throws Throwable
    {
	// The version text is written literally as HTTP/1.1.
	String line = "HTTP/1.1 " + _status.code() + " ";

	// A status without info, such as one from setStatusCode, is written with "unknown" as its
	// reason.
	if (_status.info() == null) line += "unknown";
	else line += _status.info();
	out.writeLine(line);
    }


    private void
    writeHeader(HttpOutputStream out)
	throws Throwable
    {
	Iterator<String> it = controlKeys().iterator();	
	while (it.hasNext())
	{
	    String ctrl = it.next();
	    // Each control key yields one line, for example "Content-Type: text/html".
	    String headerField = ctrl + ": " + controlValue(ctrl);
	    out.writeLine(headerField);
	}
    }


    public void
    setStatus(Status status)
    {
	// A null argument is ignored and the current status is kept.
	if (status == null) return;
	_status = status;
    }


    /**
     * Content-Length header value.
     */
    public long contentLength()
    {
	// An absent header gives -1; a non-numeric value makes Long.parseLong throw
	// NumberFormatException.
	String length = controlValue("Content-Length");
	if (length == null) return -1L;
	return Long.parseLong(length);
    }


    /**
     * Content type header value.
     */
    public String contentType()
    {
	return controlValue("Content-Type");
    }
}
