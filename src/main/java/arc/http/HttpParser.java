/*
 * Reads HTTP messages from an HttpInputStream. nextRequest parses a request line (method, URI,
 * version) and nextResponse parses a status line, and both then call parseControls to collect the
 * header key/value pairs. Each wraps the result, together with the stream, in an HttpRequest.
 * getVersion turns the version token into a major/minor Version. For responses, any status other
 * than 200 becomes an exception, and for statuses other than 407 the body is read as text with
 * contentIfText so it can be attached to the error. Both entry points return null when the stream
 * has no further line.
 */
package arc.http;

import arc.streams.SizedInputStream;
import arc.utils.KeyValuePair;
import arc.utils.UrlEncode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser for HTTP requests and responses.
 */
public class HttpParser
{
    /**
     * Return the next request found in the input stream or null if
     * no more requests are found.
     */
    public static HttpRequest
	nextRequest(int proto, int port, HttpInputStream hs)
	throws Throwable
    {
	// Blank lines between messages are skipped so the next non-empty line is taken as the start
	// line; when moveToNextLine reports no more lines, null signals end of input.
	hs.skipEmptyLines();
	if (!hs.moveToNextLine()) return null;
	String method = hs.nextToken();
	if (method == null) throw new HttpProtocolError();
	String uri = hs.nextToken();
	// The version token is read before uri is checked, but getVersion rejects a null token, so a
	// request line with fewer than three tokens ends in HttpProtocolError.
	String httpVersion = hs.nextToken();
	if (uri == null) throw new HttpProtocolError();
	HttpMessage.Version version = getVersion(httpVersion);
	List ctrls = parseControls(hs);
	// The URI is percent-decoded as UTF-8 before it is stored, and the stream is handed on so the
	// body can be read from it later.
	HttpRequest httpr =
	    new HttpRequest(proto, port, method, UrlEncode.decodeUTF8(uri),
			    version, ctrls, hs);
	return httpr;
    }

    public static HttpRequest
	nextResponse(HttpInputStream hs)
	throws Throwable
    {
	hs.skipEmptyLines();
	if (!hs.moveToNextLine()) return null;
	String httpVersion = hs.nextToken();
	String statusCode = hs.nextToken();
	// The rest of the line is taken whole, so a reason phrase with spaces such as "Not Found"
	// stays intact.
	String statusValue = hs.remainder();
	HttpMessage.Version version = getVersion(httpVersion);
	if (statusCode == null)
	    throw new Exception
		("Expected HTTP response of the form: "+
		 "'HTTP/<version> <status code> <status value>': "+
		 "missing status code.");
	if (statusValue == null)
	    throw new Exception
		("Expected HTTP response of the form: "+
		 "'HTTP/<version> <status code> <status value>': "+
		 "missing status value.");

	int sc = 0;
	try
	{
	    // A non-numeric code such as "2xx" is rethrown as an Exception that quotes the token.
	    sc = Integer.parseInt(statusCode);
	}
	catch (Throwable t)
	{
	    throw new Exception
		("Expected HTTP response of the form: "+
		 "'HTTP/<version> <status code> <status value>': "+
		 "status code is not an integer. Found '"+statusCode+"'");
	}
		

	List ctrls = parseControls(hs);
	// A response reuses HttpRequest with zero protocol and port and a null method and URI; only
	// the version, controls and stream carry data.
	HttpRequest httpr =
	    new HttpRequest(0, 0, null, null, version, ctrls, hs);

	// Only 200 returns normally; other 2xx codes such as 204 fall to default and throw ExError.
	switch (sc)
	{
	case 200:
	    return httpr;
	case 407:
	    throw new Http.ExProxyAuthenticationRequired(statusValue);
	default:
	    String info = null;
	    // Failures while reading the body are swallowed so that the status error still surfaces,
	    // with null info.
	    try {info = contentIfText(httpr, hs);}
	    catch (Throwable t) {}
	    throw new Http.ExError(Integer.parseInt(statusCode), statusValue,
				   info);
	} 
    }


    private static String contentIfText(HttpRequest httpr, HttpInputStream hs)
	throws Throwable
    {
	// Without a Content-Length no body is read, because the reader is bounded by that length.
	if (httpr.contentLength() == -1) return null;
	String type = httpr.contentType();
	if (type == null) return null;
	String enc = httpr.contentEncoding();
	BufferedReader r = null;
	// With no Content-Encoding the platform default charset decodes the bytes; otherwise the
	// header value is used as the charset name.
	if (enc == null)
	    r =
		new BufferedReader
		(new InputStreamReader(new SizedInputStream
				       (hs.stream(), httpr.contentLength())));
	else
	    r =
		new BufferedReader
		(new InputStreamReader(new SizedInputStream
				       (hs.stream(), httpr.contentLength()),
				       enc));

	StringBuffer sb = new StringBuffer();
	String line = r.readLine();
	// Line terminators are dropped, so a body "a\nb" comes back as "ab".
	while (line != null)
	{
	    sb.append(line);
	    line = r.readLine();
	}
	return sb.toString();
    }


    private static HttpMessage.Version getVersion(String version)
	throws Throwable
    {
	if (version == null) throw new HttpProtocolError();
	// Example: "HTTP/1.1" has its last '/' at index 4, leaving "1.1"; the '.' at index 1 gives
	// major 1 and minor 1. Non-numeric parts fail in parseInt with NumberFormatException, not
	// HttpProtocolError.
	int idx = version.lastIndexOf('/');
	if (idx == -1)
	    throw new HttpProtocolError("Expected HTTP version token. "+
					"Found '"+version+"'");
	version = version.substring(idx + 1);
	
	idx = version.indexOf('.');
	if (idx == -1)
	    throw new HttpProtocolError("Expected HTTP version token. "+
					"Found '"+version+"'");
	return new HttpMessage.Version(Integer.parseInt(version.substring(0, idx)),
			   Integer.parseInt(version.substring(idx + 1)));
    }


    /**
     * Parse controls for first key/value entries of the HTTP header.
     */
    public static List<KeyValuePair> parseControls(HttpInputStream hs)
	throws Throwable
    {
	// Stays null until the first header, so a message with no headers yields null rather than an
	// empty list.
	List<KeyValuePair> ctrls = null;
	KeyValuePair lkvp = null;
	while (hs.moveToNextLine())
	{
	    String key = hs.nextKey();
	    // A key starting with a space or tab continues the previous header, and its text is
	    // appended after a newline. Such a line at the very start has no previous entry, so it is
	    // parsed as a header of its own.
	    if (lkvp != null &&
		(key.startsWith(" ") || key.startsWith("\t")))
	    {
		// This is a continuation of the previous control.
		lkvp.addToValue("\n" + key);
		continue;
	    }
	    // lastIndexOf keeps everything before the final colon, so "Host:" becomes "Host".
	    int idx = key.lastIndexOf(':');
	    if (idx == -1)
	    {
		// No ':' delimiter: skip the next token before taking
		// the remainder as the value.
		hs.nextToken();
	    }
	    else
	    {
		// Typically, the key has a trailing ':' character that
		// must be ignored.
		key = key.substring(0, idx);
	    }
	    // The rest of the line after the key, or after the skipped token, becomes the value.
	    String value = hs.remainder();
	    if (ctrls == null) ctrls = new ArrayList<>(8);
	    lkvp = new KeyValuePair(key, value);
	    ctrls.add(lkvp);
	}
	return ctrls;
    }
}
