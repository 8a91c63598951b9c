package arc.http.rest;

import arc.http.HttpAuthType;
import arc.http.HttpStatus;
import arc.http.HttpVerb;
import arc.rest.MultiPartForm;
import arc.rest.UrlEncodedForm;
import arc.streams.StreamCopy;
import arc.utils.Base64;
import arc.utils.CollectionUtil;
import arc.utils.HighResolutionDuration;
import arc.utils.Stopwatch;
import arc.utils.StringUtil;
import arc.utils.URLUtil;
import arc.xml.XmlDoc;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Holds the request settings and the result of the most recent call. Each verb call overwrites
 * status, failed, duration, headers and response, and nothing is synchronized.
 */
public class RestClient {
    // Transmit and Response format
    public static final String JSON_ELEMENT_NAME_RESPONSE = "response"; // JSON all responses will be wrapped in response
                                                                        // if a array
    public static final String JSON_ELEMENT_NAME_ARRAY = "object";   // JSON arrays elements wrapped in object
    /**
     * If this is still null, the first verb call given a URL stores it here. Later no-argument
     * calls then reuse it.
     */
    private URL _url;
    private RestCallFormat _transmitFormat;
    private XmlDoc.Element _payload;
    private String _payloadValue;
    private RestCallFormat _responseFormat;
    private XmlDoc.Element _response;
    private HttpStatus _status;
    /**
     * Describes the last call only. It also decides whether the body is read from the input stream
     * or the error stream.
     */
    private boolean _failed;
    private Map<String, List<String>> _responseHeaders;
    private HighResolutionDuration _duration;

    // Authentication
    private HttpAuthType _authType;
    private String _authRealm;
    private String _authUsername;
    private String _authPassword;

    // Binary file transmission (for POST calls)
    // TODO: Implement multiple files here
    private InputStream _is;
    private String _filename;

    // For JSON responses
    private String _jsonResponseElement;
    private String _jsonArrayElement;

    // On error actions
    private OnErrorAction _onErrorAction;
    private Map<String, String> _customHeaders;

    private boolean _useServerCerts;

    /**
     * Action for handling server errors (e.g. status codes
     * 500, 501, 400, etc).  STATUS is still handled through
     * the usual Arc Rest Error Handling facilities in Rest GW,
     * but here we provide custom Exceptions of class RestHostException.
     *
     */
    public enum OnErrorAction {
        /**
         * Return the error's status code inside RestClient object.
         *
         */
        STATUS,

        /**
         * Throw a RestHostException
         *
         */
        EXCEPTION;
    }

    /**
     * Constructor.
     * Initialise the base attributes. Most of the functionality of this
     * class will only operate correctly when some of the more specific
     * properties of this instance are set after calling this constructor.
     * 
     */
    public RestClient() {
        this(null);
    }

    /**
     * Constructor.
     * Initialise the base attributes. The rest of the defaults are XML
     * format payloads and responses with no authentication. These objects
     * can then be used for other verb calls without any further parameters
     * needing to be supplied.
     *
     * @param url The URL to communicate with. May be null.
     */
    public RestClient(URL url) {
        // The JSON wrapper names default to the public constants. _onErrorAction stays null, which
        // behaves like STATUS.
        _url = url;
        _transmitFormat = RestCallFormat.XML;
        _responseFormat = RestCallFormat.XML;
        _payload = null;
        _response = null;
        _failed = false;
        _authType = null;
        _authRealm = null;
        _authUsername = null;
        _authPassword = null;
        _customHeaders = null;
        _useServerCerts = false;

        _jsonResponseElement = JSON_ELEMENT_NAME_RESPONSE; // JSON responses will be wrapped in this element
        _jsonArrayElement = JSON_ELEMENT_NAME_ARRAY;
    }

    /**
     * Returns the URL set during instantiation or using the setUrl
     * method.
     *
     * @return The URL or null.
     */
    public URL url() {
        return _url;
    }

    /**
     * Set the URL.
     *
     * @param url An optional URL. If this value is not set then you
     *            can only use the version of a verb call that has the URL
     *            as a parameter.  If it is set, then you may use both
     *            versions (with and without URL parameter) of the verb calls.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setUrl(URL url) {
        _url = url;
        return this;
    }

    /**
     * Returns the transmit format set during instantiation or using the
     * setTransmitFormat method.
     *
     * @return The format.
     */
    public RestCallFormat transmitFormat() {
        return _transmitFormat;
    }

    /**
     * Set the format of any payload information transmitted. The default is
     * XML.
     *
     * @param format The payload format. Cannot be null.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setTransmitFormat(RestCallFormat format) {
        _transmitFormat = format;
        return this;
    }

    /**
     * Returns the response format set during instantiation or using the
     * setResponseFormat method.
     *
     * @return The format.
     */
    public RestCallFormat responseFormat() {
        return _responseFormat;
    }

    /**
     * Set the format for the response that the REST server should supply.
     * The default is XML. If not specified then the Accept header
     * will be set to '*' and left up to the target REST server
     * to sort out.
     *
     * @param format The format. This can be null.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setResponseFormat(RestCallFormat format) {
        _responseFormat = format;
        return this;
    }

    /**
     * Sets both the transmit and response formats to the same value. This is
     * merely for convenience, as it is not uncommon to request responses in
     * the same format as the transmitted data. For Raw format, Accept header
     * will set to '*'.
     *
     * @param format The format. Cannot be null.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setTransmitResponseFormat(RestCallFormat format) {
        _responseFormat = format;
        _transmitFormat = format;
        return this;
    }

    /**
     * Returns the mime type to use in the Accept HTTP Header
     *
     * @return The string to use in the accept header
     */
    public String acceptMimeType() {
        StringBuilder sb = new StringBuilder();
        if (responseFormat() == null || responseFormat() == RestCallFormat.RAW) {
            sb.append("*/*");
        } else {
            sb.append("application/");
            sb.append(responseFormat().toString().toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Returns the mime type to use in the Content-Type HTTP Header
     *
     * @return The string to use in the content type header
     */
    public String contentTypeMimeType() {
        StringBuilder sb = new StringBuilder();
        // Same rule as acceptMimeType, applied to the transmit format. sendPayloadVerb appends a
        // charset, e.g. XML gives application/xml; charset=utf-8.
        if (transmitFormat() == null || transmitFormat() == RestCallFormat.RAW) {
            sb.append("*/*");
        } else {
            sb.append("application/");
            sb.append(transmitFormat().toString().toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Returns the XML data to be sent with the verb call
     * as a payload.
     *
     * @return The payload.
     */
    public XmlDoc.Element payload() {
        return _payload;
    }

    /**
     * Set the payload to be included with the verb call.
     *
     * @param payload The payload. This can be null.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setPayload(XmlDoc.Element payload) {
        _payload = payload;
        return this;
    }

    /**
     * Returns the raw payload String that will be send to the server.
     *
     * @return The payload value.
     */
    public String payloadValue() {
        return _payloadValue;
    }

    /**
     * Set the payload value to be included with the verb call.
     *
     * @param payload The payload. This can be null.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setPayloadValue(String payload) {
        _payloadValue = payload;
        return this;
    }

    /**
     * Get the status code result from the verb call. This will be null
     * if the call is not complete.  Check Http status code meaning in
     * the HttpStatus class under arc.http.  Often the raw status code
     * is of no interest, but more so the status code series category.
     * See the status().series() method.
     *
     * @return The status code.  May be null.
     */
    public HttpStatus status() {
        return _status;
    }

    /**
     * Sets the StatusCode object from an integer
     *
     * @param code The code integer
     * @return This RestClient
     */
    private RestClient setStatus(int code) {
        setStatus(HttpStatus.valueOf(code));
        return this;
    }

    /**
     * Sets the StatusCode object
     *
     * @param status The status code
     * @return This RestClient
     */
    private RestClient setStatus(HttpStatus status) {
        _status = status;
        return this;
    }

    /**
     * Get the response data from the verb call. There are two possibilities.
     * If the response was expected to be in the response format then this
     * will be an XML document. If the response format was in a different format
     * then it will be XML that describes the response in that format.
     *
     * @return The response.  May be null.
     */
    public XmlDoc.Element response() {
        return _response;
    }

    /**
     * Sets the XML response to the verb call
     *
     * @param response The response document element
     * @return This RestClient
     */
    private RestClient setResponse(XmlDoc.Element response) {
        _response = response;
        return this;
    }

    /**
     * After the completion of a verb call, this method will return
     * the HTTP headers of the response by the server.
     *
     * @return Any headers. This will be null if none or if no
     *         attempt yet to call a verb method.
     */
    public Map<String, List<String>> responseHeaders() {
        return _responseHeaders;
    }

    /**
     * Sets the response headers object
     *
     * @param headers The response headers
     */
    private void setResponseHeaders(Map<String, List<String>> headers) {
        _responseHeaders = headers;
    }

    /**
     * Return the status of the last verb call or attempted last
     * verb call.
     *
     * @return The status of the last verb call or attempt.
     */
    public boolean failed() {
        return _failed;
    }

    /**
     * A servlet may raise the following response codes in the Rest Client
     *
     * STATUS_UNAUTHORIZED: 401 or STATUS_ERROR: 500.
     *
     * Return true if we should provide an exception to the caller.  Otherwise,
     * return the error code in the usual way.
     *
     * @return True if the error action is EXCEPTION.
     */
    public boolean exceptionOnFail() {

        // A null action counts as STATUS.
        return _onErrorAction == OnErrorAction.EXCEPTION;
    }

    /**
     * Sets the 'failed' state
     *
     * @param state True if failed
     * @return This RestClient
     */
    private RestClient setFailed(boolean state) {
        _failed = state;
        return this;
    }

    /**
     * Returns the HTTP authentication type set during
     * instantiation or using the setAuthType method.
     *
     * @return The authentication type. May be null.
     */
    public HttpAuthType authType() {
        return _authType;
    }

    /**
     * Sets the HTTP authentication type to use in the
     * instance of the class.
     *
     * @param authType One of the HTTP authentication types. May
     *                 be null, in which case no authentication is sent.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setAuthType(HttpAuthType authType) {
        _authType = authType;
        return this;
    }

    /**
     * Returns the HTTP authentication realm set using the
     * setAuthRealm method.
     *
     * @return The HTTP authentication realm. May be null.
     */
    public String authRealm() {
        return _authRealm;
    }

    /**
     * Sets the HTTP authentication realm.
     *
     * @param authRealm The HTTP authentication realm.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setAuthRealm(String authRealm) {
        _authRealm = authRealm;
        return this;
    }

    /**
     * Returns the HTTP authentication username passed
     * during instantiation or set using the
     * setAuthUsername method.
     *
     * @return The HTTP authentication username. May be null.
     */
    public String authUsername() {
        return _authUsername;
    }

    /**
     * Sets the HTTP authentication username.
     *
     * @param authUsername The HTTP authentication username.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setAuthUsername(String authUsername) {
        _authUsername = authUsername;
        return this;
    }

    /**
     * Set what action to take for server errors (status codes such
     * as 500, 501, etc).  This is in addition to the usual status
     * reporting (see status()) for Arc's Rest Gateway.
     *
     * @param action The action to take on failure
     */
    public void setOnErrorAction(OnErrorAction action) {
        _onErrorAction = action;

    }

    /**
     * Returns the HTTP authentication password passed
     * during instantiation or set using the
     * setAuthPassword method.
     *
     * @return The HTTP authentication password. May be null.
     */
    public String authPassword() {
        return _authPassword;
    }

    /**
     * Sets the HTTP authentication password.
     *
     * @param authPassword The HTTP authentication password. May be null.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setAuthPassword(String authPassword) {
        _authPassword = authPassword;
        return this;
    }

    /**
     * Returns true if an input stream of binary bytes has been
     * supplied for inclusion in a POST call.
     *
     * @return True or False.
     */
    public boolean hasPayloadInputStream() {
        return _is != null;
    }

    /**
     * Returns the binary input stream optionally supplied in the
     * instantiation of the RestClient instance or set after
     * instantiation for use in the POST call. May be null.
     *
     * @return The binary byte stream.
     */
    public InputStream payloadInputStream() {
        return _is;
    }

    /**
     * Set the binary input stream to include in the POST call.
     *
     * @param stream The binary byte stream. May be null.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setPayloadInputStream(InputStream stream) {
        _is = stream;
        return this;
    }

    /**
     * Returns true if a filename has been supplied for
     * inclusion in a POST call.
     *
     * @return True or False.
     */
    public boolean hasPayloadFilename() {
        // An empty string counts as no filename.
        return StringUtil.hasValue(_filename);
    }

    /**
     * Returns the binary file name. May be null.
     *
     * @return The binary file name.
     */
    public String payloadFilename() {
        return _filename;
    }

    /**
     * Set the binary file name to include in the POST call.
     *
     * @param name The binary file name. May be null.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setPayloadFilename(String name) {
        _filename = name;
        return this;
    }

    /**
     * Whether Server Cert checking enabled
     *
     * @return True if server certificates are to be used.
     */
    public boolean useServerCertificates() {
        return _useServerCerts;
    }

    /**
     * Sets whether server certificates are to be used.
     *
     * @param state Whether enabled or not
     * @return A pointer to this RestClient instance.
     */
    public RestClient setUseServerCertificates(boolean state) {
        _useServerCerts = state;
        return this;
    }

    /**
     * Returns the name of the root element that surrounds any JSON element set
     * in the response data from the verb calls. This is typically
     * Returns 'response' for a JSON Object or 'object' for a JSON Array.
     *
     * @return The root element name.
     */
    public String jsonResponseElement() {
        return _jsonResponseElement;
    }

    /**
     * Set the name of the root element that surrounds any JSON element set
     * in the response data from the verb calls.
     *
     * @param name The root element name.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setJsonResponseElement(String name) {
        _jsonResponseElement = name;
        return this;
    }

    /**
     * Returns the name of the sub-element that surrounds JSON arrays set
     * in the response data from the verb calls. The encompassing root name
     * is returned by jsonResponseElement().
     *
     * @return The sub-element name.
     */
    public String jsonArrayElement() {
        return _jsonArrayElement;
    }

    /**
     * Set the name of the sub-element that surrounds JSON arrays set
     * in the response data from the verb calls. The encompassing root name
     * is set by setJsonResponseElement().
     *
     * @param name The sub-element name.
     * @return A pointer to this RestClient instance.
     */
    public RestClient setJsonArrayElement(String name) {
        _jsonArrayElement = name;
        return this;
    }

    /**
     * @return the response duration (from the Stopwatch class)
     */
    public HighResolutionDuration duration() {
        return _duration;
    }

    /**
     * @param duration The response duration
     */
    private void setDuration(HighResolutionDuration duration) {
        _duration = duration;
    }

    /**
     * Custom headers
     *
     * @param headers Header names mapped to their values
     */
    public void setCustomHeaders(Map<String, String> headers) {
        _customHeaders = headers;
    }

    /**
     * Method to perform a GET verb call, with the HTTP connection set
     * from the instances's URL. The instance must have a valid URL set.
     *
     * @return The called upon instance of RestClient
     * @throws Throwable
     */
    public RestClient get() throws Throwable {
        return get(url());
    }

    /**
     * Method to perform a GET verb call, with the HTTP connection set
     * from the supplied URL.
     *
     * @param url The URL to use. If null, and if a url set at instantiation, then that will be used instead,
     *            otherwise, an exception is thrown.
     * @return This RestClient.
     * @throws Throwable
     */
    public RestClient get(URL url) throws Throwable {
        // Set the status immediately
        setFailed(false);

        // Resolves a null URL to the instance URL and applies common headers and authentication.
        // This happens outside the try, so a failure here leaves nothing to disconnect.
        HttpURLConnection conn = getHttpConnection(url);

        try {
            // Common attributes
            conn.setRequestMethod(HttpVerb.GET.value().toUpperCase());

            conn.setRequestProperty("Accept", this.acceptMimeType());

            // Make the call
            Stopwatch timer = new Stopwatch();
            // The timer starts just before getResponseCode, which waits for the status line. It
            // stops before the body is read, so duration excludes reading the response body.
            timer.startHighResolution();
            // Status and failed must be set before getResponseXml, because failed() chooses the
            // error stream over the input stream.
            setStatus(conn.getResponseCode());
            if (status().series() != HttpStatus.Series.SUCCESSFUL) {
                setFailed(true);
            }
            setDuration(timer.stopHighResolution());
            setResponseHeaders(conn.getHeaderFields());

            // Read the response
            XmlDoc.Element response = getResponseXml(conn);
            setResponse(response);

            return this;
        } finally {
            // Runs on every exit path, including format and parse errors thrown while reading the
            // response.
            conn.disconnect();
        }
    }

    /**
     * Method to perform a DELETE verb call, with the HTTP connection set
     * from the instance's URL. The instance must have a valid URL set.
     *
     * @return The called upon instance of RestClient
     * @throws Throwable
     */
    public RestClient delete() throws Throwable {
        return delete(url());
    }

    /**
     * Method to perform a DELETE verb call, with the HTTP connection
     * built from the supplied URL.
     *
     * @param url The URL to use. If null, and if a url set at instantiation, then that will be used instead,
     *            otherwise, an exception is thrown.
     * @return This RestClient
     * @throws Throwable
     */
    public RestClient delete(URL url) throws Throwable {
        // Set the status immediately
        setFailed(false);

        // Checked before opening a connection. When the instance has no URL yet, the given one
        // becomes the instance URL.
        if (url == null) {
            if (this.url() == null) {
                throw new RestClientException("A valid URL must be provided.");
            }
            url = url();
        }
        if (url() == null) {
            setUrl(url);
        }

        HttpURLConnection conn = getHttpConnection(url);

        try {
            // Common attributes
            conn.setRequestMethod(HttpVerb.DELETE.value().toUpperCase());
            conn.setRequestProperty("Accept", this.acceptMimeType());

            // Make the call
            Stopwatch timer = new Stopwatch();
            timer.startHighResolution();
            setStatus(conn.getResponseCode());
            if (status().series() != HttpStatus.Series.SUCCESSFUL) {
                setFailed(true);
            }
            setDuration(timer.stopHighResolution());
            setResponseHeaders(conn.getHeaderFields());

            // Read the response
            XmlDoc.Element response = getResponseXml(conn);
            setResponse(response);
            return this;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Method to perform an OPTIONS verb call, with the HTTP connection
     * built from the supplied URL.
     *
     * @param url The URL to use. If null, and if a url set at instantiation, then that will be used instead,
     *            otherwise, an exception is thrown.
     * @return This RestClient
     * @throws Throwable
     */
    public RestClient options(URL url) throws Throwable {
        // Set the status immediately
        setFailed(false);

        if (url == null) {
            if (this.url() == null) {
                throw new RestClientException("A valid URL must be provided.");
            }
            url = url();
        }
        if (url() == null) {
            setUrl(url);
        }

        HttpURLConnection conn = getHttpConnection(url);

        try {
            // Common attributes
            conn.setRequestMethod(HttpVerb.OPTIONS.value().toUpperCase());
            conn.setRequestProperty("Accept", this.acceptMimeType());

            // Make the call
            Stopwatch timer = new Stopwatch();
            timer.startHighResolution();
            setStatus(conn.getResponseCode());
            if (status().series() != HttpStatus.Series.SUCCESSFUL) {
                setFailed(true);
            }
            setDuration(timer.stopHighResolution());
            setResponseHeaders(conn.getHeaderFields());

            // Read the response
            XmlDoc.Element response = getResponseXml(conn);
            setResponse(response);
            return this;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Method to perform an HEAD verb call, with the HTTP connection
     * built from the supplied URL.
     *
     * @param url The URL to use. If null, and if a url set at instantiation, then that will be used instead,
     *            otherwise, an exception is thrown.
     * @return This RestClient
     * @throws Throwable
     */
    public RestClient head(URL url) throws Throwable {
        // Set the status immediately
        setFailed(false);

        if (url == null) {
            if (this.url() == null) {
                throw new RestClientException("A valid URL must be provided.");
            }
            url = url();
        }
        if (url() == null) {
            setUrl(url);
        }

        HttpURLConnection conn = getHttpConnection(url);

        try {
            // Common attributes
            conn.setRequestMethod(HttpVerb.HEAD.value().toUpperCase());
            conn.setRequestProperty("Accept", this.acceptMimeType());

            // Make the call
            Stopwatch timer = new Stopwatch();
            timer.startHighResolution();
            setStatus(conn.getResponseCode());
            if (status().series() != HttpStatus.Series.SUCCESSFUL) {
                setFailed(true);
            }
            setDuration(timer.stopHighResolution());
            setResponseHeaders(conn.getHeaderFields());

            // Read the response
            XmlDoc.Element response = getResponseXml(conn);
            // HEAD responses carry no body, so the response is normally null here.
            setResponse(response);
            return this;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Method to perform a POST verb call, with the HTTP connection set
     * from the instance's URL. The instance must have a valid URL set.
     *
     * @return The called upon instance of RestClient
     * @throws Throwable
     */
    public RestClient post() throws Throwable {
        return sendPayloadVerb(url(), HttpVerb.POST);
    }

    /**
     * Method to perform a POST verb call, with the HTTP connection
     * built from the supplied URL.
     *
     * @param url The URL to use. If null, and if a url set at instantiation, then that will be used instead,
     *            otherwise, an exception is thrown.
     * @return This RestClient.
     * @throws Throwable
     */
    public RestClient post(URL url) throws Throwable {
        // Hand up to the common handler
        return sendPayloadVerb(url, HttpVerb.POST);
    }

    /**
     * Method to perform a PUT verb call, with the HTTP connection set
     * from the instance's URL. The instance must have a valid URL set.
     *
     * @return The called upon instance of RestClient
     * @throws Throwable
     */
    public RestClient put() throws Throwable {
        return sendPayloadVerb(url(), HttpVerb.PUT);
    }

    /**
     * Method to perform a PUT verb call, with the HTTP connection built
     * from the supplied URL.
     *
     * @param url The URL to use. If null, and if a url set at instantiation, then that will be used instead,
     *            otherwise, an exception is thrown. This allows more than one verb call without reinstancing.
     * @return This RestClient
     * @throws Throwable
     */
    public RestClient put(URL url) throws Throwable {
        // Hand up to the common handler
        return sendPayloadVerb(url, HttpVerb.PUT);
    }

    /**
     * Method to perform a PATCH verb call, with the HTTP connection set
     * from the instance's URL. The instance must have a valid URL set.
     *
     * @return The called upon instance of RestClient
     * @throws Throwable
     */
    public RestClient patch() throws Throwable {
        return sendPayloadVerb(url(), HttpVerb.PATCH);
    }

    /**
     * Method to perform a PATCH verb call, with the HTTP connections built
     * from the supplied URL.
     *
     * @param url The URL to use. If null, and if a url set at instantiation, then that will be used instead,
     *            otherwise, an exception is thrown. This allows more than one verb call without reinstancing.
     * @return This RestClient
     * @throws Throwable
     */
    public RestClient patch(URL url) throws Throwable {
        // Hand up to the common handler
        return sendPayloadVerb(url, HttpVerb.PATCH);
    }

    /**
     * Method to perform a PUT, POST or PATCH verb call, with the HTTP
     * connection built from the supplied URL.
     *
     * @param url  The URL to use. If null, and if a url set at instantiation, then that will be used instead, otherwise,
     *             an exception is thrown. This allows more than one verb call without reinstancing.
     * @param verb The verb to send (PATCH is sent as POST with a method override header)
     * @return This RestClient
     * @throws Throwable
     */
    public RestClient sendPayloadVerb(URL url, HttpVerb verb) throws Throwable {
        // Set the status immediately
        setFailed(false);

        if (url == null) {
            if (this.url() == null) {
                throw new RestClientException("A valid URL must be provided.");
            }
            url = url();
        }
        if (url() == null) {
            setUrl(url);
        }

        HttpURLConnection conn = getHttpConnection(url);

        try {
            // Set the headers
            // Content-Type is sent for every payload verb, even when no payload is set.
            conn.setRequestProperty("Accept", this.acceptMimeType());
            conn.setRequestProperty("Content-Type", this.contentTypeMimeType() + "; charset=utf-8");

            // Set the length of any payload if supplied.
            // If none, then set the streaming option so
            // setting the output stream doesn't try to
            // take up a lot of memory trying to guess a length.
            if ((payload() == null) && (payloadValue() == null) && (payloadInputStream() == null)) {
                conn.setFixedLengthStreamingMode(0);
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // HttpURLConnection rejects PATCH as a method name, so PATCH goes out as POST. The
            // server has to honour X-HTTP-Method-Override.
            if (verb == HttpVerb.PATCH) {
                conn.setRequestProperty("X-HTTP-Method-Override", verb.value().toUpperCase());
                conn.setRequestMethod(HttpVerb.POST.value().toUpperCase());
            } else {
                conn.setRequestMethod(verb.value().toUpperCase());
            }

            // Check
            if ((transmitFormat() == RestCallFormat.XFORM) && (payload() == null)) {
                // Validation runs after the headers are set but before any body is written, so a
                // rejected call sends nothing.
                throw new RestClientException("XForm submission requested but no payload has been supplied.");
            } else if (((transmitFormat() == RestCallFormat.FORM)) && (payload() == null) && (payloadInputStream() == null)) {
                throw new RestClientException("Form submission requested but no payload or input stream has been supplied.");
            }

            // Write the payload
            if (transmitFormat() == RestCallFormat.FORM) {
                // The element, the filename and the stream are all handed to the multipart writer
                // together.
                MultiPartForm.addPayload(conn, payload(), payloadFilename(), payloadInputStream());
            } else if (transmitFormat() == RestCallFormat.XFORM) {
                // Only the element payload can be URL-encoded. A filename or stream is refused
                // even when an element is also set.
                if (hasPayloadFilename() || hasPayloadInputStream()) {
                    throw new RestClientException("Transmission of binary files is not supported with 'application/x-www-form-urlencoded' encoded POST calls.");
                }
                UrlEncodedForm.addPayload(conn, payload(), payloadFilename(), payloadInputStream());
            } else {
                // RAW, XML and JSON bodies all go through addPayloadBytes.
                addPayloadBytes(conn);
            }

            // Make the call
            Stopwatch timer = new Stopwatch();
            timer.startHighResolution();
            setStatus(conn.getResponseCode());

            if (status().series() != HttpStatus.Series.SUCCESSFUL) {
                setFailed(true);
            }
            setDuration(timer.stopHighResolution());
            setResponseHeaders(conn.getHeaderFields());

            // Read the response
            XmlDoc.Element response = getResponseXml(conn);
            setResponse(response);

            return this;
        } finally {
            conn.disconnect();
        }

    }

    /**
     * Build the HTTP connection with the common headers and
     * authentication set.
     *
     * @param url The URL to open, or null to use the instance's URL
     * @return The HTTP connection
     * @throws Throwable
     */
    private HttpURLConnection getHttpConnection(URL url) throws Throwable {

        // Callers may pass null to mean the instance URL. When the instance has none, the given
        // URL becomes it.
        if (url == null) {
            if (this.url() == null) {
                throw new RestClientException("A valid URL must be provided.");
            }
            url = url();
        }
        if (url() == null) {
            setUrl(url);
        }

        // The cast requires an HTTP or HTTPS connection. Any other connection type throws
        // ClassCastException here.
        HttpURLConnection conn = (HttpURLConnection) URLUtil.open(url);

        // Common attributes
        setCommonProperties(conn);

        // Authentication comes after the custom headers, so an Authorization custom header is
        // replaced whenever an auth type is set.
        setAuthentication(conn);

        return conn;
    }

    /**
     * Here we set properties common to GET, DELETE, POST, PUT and probably other verbs
     * (HEAD, OPTIONS, etc).  Here we set header fields such at the Accept-Charset,
     * User-Agent, and any other custom headers.
     *
     * @param conn The HTTP connection
     */
    private void setCommonProperties(HttpURLConnection conn) {

        // Common attributes
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setRequestProperty("User-Agent", "Mediaflux"); // TODO: Specify the application

        // Custom Headers
        if (!CollectionUtil.isEmpty(_customHeaders)) {
            // Custom headers are set after Accept-Charset and User-Agent, so they can replace
            // either one. Accept and Content-Type are set later by the verb methods and win over
            // custom values.
            for (Map.Entry<String, String> e : _customHeaders.entrySet()) {
                conn.setRequestProperty(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Here we set authentication properties for the passed HttpURLConnection.
     * Only Basic authentication is currently supported.
     *
     * @param conn The HTTP connection
     * @throws Throwable
     */
    private void setAuthentication(HttpURLConnection conn) throws Throwable {

        // Set authentication to the required type
        if (authType() == null) {
            // Without an auth type no Authorization header is sent, even if a username or password
            // is set.
            return;
        }

        switch (authType()) {
            case BASIC: //TODO: Verify with Java's Basic Authentication (java.util.Base64)
                // Example: username a and password b give a:b, encoded as YTpi. It is sent after
                // the auth type's value and a space.
                String cred = authUsername() + ":" + authPassword();
                String encoded = Base64.encodeBytes(cred.getBytes(StandardCharsets.UTF_8), false);
                conn.setRequestProperty("Authorization", authType().value() + " " + encoded);
                break;

            case OAUTH:
                // The unsupported types throw while the connection is being built, before any
                // request is made.
                throw new Exception("OAuth not currently implemented.");

            case NTLM:
                // TODO: implement NTLM
                throw new Exception("NTLM not currently implemented.");

            case DIGEST:
                // TODO: implement DIGEST
                throw new Exception("Digest not currently implemented.");
        }
    }

    /**
     * Turn an array of byte values into a printable Hex string
     *
     * @param digest The bytes
     * @return The hex string
     */
    private static String digest2HexString(byte[] digest) {
        // Each byte becomes two lowercase hex digits, high nibble first. Masking before the shift
        // keeps negative bytes in 0..15. Example: bytes 0x0A and 0xFF give 0aff. An empty array
        // gives an empty string.
        int low = 0;
        int hi = 0;
        String digestString = "";

        for (int i = 0; i < digest.length; i++) {
            low = digest[i] & 0xf;
            hi = (digest[i] & 0xf0) >> 4;
            digestString += Integer.toHexString(hi);
            digestString += Integer.toHexString(low);
        }
        return digestString;
    }

    /**
     * Try to work out if the response is JSON
     *
     * @param response The response
     * @return True is looks like it
     */
    private boolean sniffJson(String response) {
        // Leading whitespace is ignored, and null or empty text is never JSON. Only the first
        // character is checked, so parsing can still fail later.
        if (!StringUtil.hasValue(response)) {
            return false;
        }
        return (response.trim().startsWith("{") || response.trim().startsWith("["));
    }

    /**
     * Try to work out if the response is XML
     *
     * @param response The response
     * @return True is looks like it
     */
    private boolean sniffXml(String response) {
        // Same first-character test as sniffJson, looking for '<'.
        if (!StringUtil.hasValue(response)) {
            return false;
        }
        return (response.trim().startsWith("<"));
    }

    /**
     * Get minimal response in String form. If there is a error in
     * the result, return that error instead. Otherwise, if no
     * stream, return null.
     *
     * @param conn The HTTP connection
     * @return The resulting string or null
     * @throws Throwable
     */
    private String getResponseString(HttpURLConnection conn) throws Throwable {

        // Hopefully it was a success ! There is a possibility though that the
        // returned document is an error document even when no exception
        // has been thrown. Here we read the response.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        // HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so failed calls read
        // the error stream. For a failed status with no body, getErrorStream returns null.
        if (failed()) {
            is = conn.getErrorStream();
        } else {
            is = conn.getInputStream();
        }
        if (is == null) {
            // It is possible for not to return a result, hence
            // the in stream may be null (for instance, a raw
            // response unlikely though)
            return null;
        }
        StreamCopy.copy(is, baos);
        // The body is decoded as UTF-8 whatever charset the server declares.
        return baos.toString("UTF-8");
    }

    /**
     * Get the response in XML form
     *
     * @param conn The HTTP connection
     * @return The XML wrapped in its element
     * @throws Throwable
     */
    private XmlDoc.Element getResponseXml(HttpURLConnection conn) throws Throwable {

        String response = getResponseString(conn);
        // A missing or empty body gives a null response, not an error.
        if ((response == null) || (response.length() == 0)) {
            return null;
        }

        // Trim any unexpected BOM
        response = response.replace("\uFEFF", "");

        // Does it look like XML or JSON ?
        boolean isXml = sniffXml(response);
        boolean isJson = sniffJson(response);

        String xml = null;
        // FORM and XFORM response formats have no case here. That leaves xml null, so the response
        // is null. A null format accepts anything (*/*), so its body is taken as RAW.
        switch (responseFormat() == null ? RestCallFormat.RAW : responseFormat()) {
            case RAW:
                // Response data is just this. So place it in a CDATA character section
                // with a encompassing outer response element. A "]]>" in the data is split across
                // two sections so it does not end the first.
                xml = "<response raw=\'true\'><![CDATA[" + response.replace("]]>", "]]]]><![CDATA[>") + "]]></response>";
                break;
            case XML:
                // This check also applies to error bodies, so a failed call whose body is not XML
                // throws here instead of returning with its status.
                if (!isXml) {
                    throw new Exception("Format Error: Expected XML, found \'" + response + "\'");
                }
                xml = response;
                break;
            case JSON:
                if (!isJson) {
                    throw new Exception("Format Error: Expected JSON, found \'" + response + "\'");
                }
                // Convert to XML
                Object jo = null;
                // Array items are named after _jsonArrayElement and then wrapped in one
                // _jsonResponseElement, since the XML needs a single root. An object is named
                // directly after _jsonResponseElement.
                if (response.trim().startsWith("[")) {
                    jo = new JSONArray(response);
                    xml = XML.toString(jo, this._jsonArrayElement);
                    xml = "<" + this._jsonResponseElement + ">" + xml + "</" + this._jsonResponseElement + ">";
                } else {
                    jo = new JSONObject(response);
                    xml = XML.toString(jo, this._jsonResponseElement);
                }

                // This might be a declarative call that returns null
                if (StringUtil.isEmptyOrNull(xml)) {
                    // An empty conversion becomes a self-closing root with null='true', so callers
                    // still receive an element.
                    xml = "<" + this._jsonResponseElement + " null=\'true\'/>";
                }
                break;
        }

        // No response to work with
        if (xml == null) {
            return null;
        }

        // Parse the XML, ignoring whitespace, and return its root element
        XmlDoc doc = new XmlDoc();
        doc.setIgnoreWhiteSpace(true);
        doc.parse(xml);
        return doc.root();
    }

    /**
     * Add a payload to the connection
     *
     * @param conn The HTTP connection
     * @throws Throwable
     */
    private void addPayloadBytes(HttpURLConnection conn) throws Throwable {

        // Get the XML 
        if (payload() != null) {
            // Precedence is the element payload, then a non-empty payloadValue, then the stream.
            // Only the first one present is sent.
            byte[] bytes = null;
            XmlDoc.Element data = payload();
            // RAW and XFORM have no case here, so bytes stay null and the element is not written.
            switch (transmitFormat()) {
                case XML:
                    // Get it as bytes
                    if (payload().elements().size() == 1) {
                        // Can use this but just gets its first contained element
                        data = payload().elementAt(0);
                    }
                    // A payload element with exactly one child sends only that child, e.g.
                    // <payload><a/></payload> sends <a/>. With zero or several children, the whole
                    // element is sent.
                    bytes = data.toString().getBytes(StandardCharsets.UTF_8);
                    break;
                case JSON:
                    // Reduce to JSON String to make it simpler to work with
                    // Then simply get the bytes
                    JSONObject jo = XML.toJSONObject(data.toString());
                    String pv = jo.getJSONObject("payload").toString();
                    bytes = pv.getBytes(StandardCharsets.UTF_8);
                    break;
                case FORM:
                    throw new UnsupportedOperationException("Form payload data must be converted to bytes and added using addPayloadBytes().");
            }

            // Handle
            addPayloadBytes(conn, bytes);

        } else if (StringUtil.hasValue(payloadValue())) {
            // Raw string payload, get as bytes
            byte[] bytes = payloadValue().getBytes(StandardCharsets.UTF_8);
            // An empty payloadValue counts as absent and falls through to the stream.
            addPayloadBytes(conn, bytes);
        } else if (payloadInputStream() != null) {

            // Binary stream payload
            InputStream is = payloadInputStream();
            // The stream is consumed and closed here even if the copy fails. The field still
            // refers to it afterwards, so a later call needs a new stream.
            try {
                OutputStream os = conn.getOutputStream();
                try {
                    StreamCopy.copy(is, os);
                    os.flush();
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
        }
    }

    /**
     * Add a payload to the connection
     *
     * @param conn  The HTTP connection
     * @param bytes The bytes to write. May be null.
     * @throws Throwable
     */
    private void addPayloadBytes(HttpURLConnection conn, byte[] bytes) throws Throwable {

        // Set the bytes in the connection stream
        if (bytes != null) {
            // Null bytes write nothing and leave the output stream unopened.
            OutputStream os = conn.getOutputStream();
            try {
                os.write(bytes);
                os.flush();
            } finally {
                os.close();
            }
        }
    }

    /**
     * Raise a REST Host Exception if the last call failed and the
     * error action is EXCEPTION.
     *
     * @param verb The verb of the last call
     * @throws Throwable
     */
    public void raiseExceptions(HttpVerb verb) throws Throwable {

        // Does nothing unless the last call failed and the action is EXCEPTION. Relies on url()
        // and status(), which a completed failed call has set.
        if (failed() && exceptionOnFail()) {
            StringBuilder sb = new StringBuilder();
            sb.append("REST Exception: ");
            sb.append("Protocol " + url().getProtocol().toUpperCase() + ", ");
            sb.append("Verb " + verb.toString() + ", ");
            sb.append("Response " + status() + "(" + status().toIntegerString() + ") [" + status().series() + "], ");
            if (response() != null) {
                sb.append("Response Data " + response().toString() + ", ");
            }
            if (payload() != null) {
                sb.append("Payload Format " + transmitFormat().toString() + ", ");
            }
            // Assumes the response format is non-null.
            sb.append("Response Format " + responseFormat().toString() + " ");

            throw new RestHostException(sb.toString());
        }
    }

}
