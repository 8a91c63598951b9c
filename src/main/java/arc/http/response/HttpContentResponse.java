package arc.http.response;

import arc.http.HttpCompression;
import arc.http.HttpOutputStream;
import arc.http.HttpResponse;
import arc.streams.LongInputStream;
import arc.streams.StringInputStream;
import arc.streams.generator.InputToOutputStreamGenerator;
import arc.streams.generator.OutputStreamGenerator;
import arc.utils.StringUtil;

public class HttpContentResponse extends HttpResponse {

    private OutputStreamGenerator _content;
    private String _type;
    private Long _checkSum;
    private HttpCompression _compression;

    /**
     * Constructs an empty content response with no content type and a status of {@link HttpResponse#STATUS_OK}.
     */
    public HttpContentResponse() {
        this(STATUS_OK, (OutputStreamGenerator) null, null);
    }


    /**
     * Constructs a content response with content type of <code>type</code> with the <code>content</code> of type text
     * and a status of {@link HttpResponse#STATUS_OK}.
     * <p>
     * Will automatically append the "charset=UTF-8" to the <code>type</code> string.
     *
     * @param content A string containing the content.
     * @param type    A string containing the content's type.
     */
    public HttpContentResponse(String content, String type) {
        this(new InputToOutputStreamGenerator(new StringInputStream(content)), type + ";charset=UTF-8");
    }


    /**
     * Constructs a content response with content type of <code>type</code> with the <code>content</code> and a status of
     * {@link HttpResponse#STATUS_OK}.
     * <p>
     * The <code>content</code> must be provided as a {@link OutputStreamGenerator} in order that the content length can be
     * determined before writing.
     *
     * @param content An output stream generator containing the content.
     * @param type    A string containing the content's type.
     * @see OutputStreamGenerator
     */
    public HttpContentResponse(OutputStreamGenerator content, String type) {
        this(STATUS_OK, content, type);
    }


    /**
     * Constructs a content response with content type of <code>type</code> with the <code>content</code> and a status of
     * {@link HttpResponse#STATUS_OK}.
     *
     * @param content A long input stream containing the content.
     * @param type    A string containing the content's type.
     */
    public HttpContentResponse(LongInputStream content, String type) {
        this(STATUS_OK, (content == null ? null : new InputToOutputStreamGenerator(content)), type);
    }


    /**
     * Constructs a content response with content type of <code>type</code> with the <code>content</code> and a the supplied
     * status.
     *
     * @param status  The HTTP status code for the response.
     * @param content A long input stream containing the content.
     * @param type    A string containing the content's type.
     */
    public HttpContentResponse(Status status, LongInputStream content, String type) {
        this(status, content == null ? null : new InputToOutputStreamGenerator(content), type, checkSumFor(content));
    }

    /**
     * Constructs a content response with content type of <code>type</code> with the <code>content</code> and a the supplied
     * status.
     * <p>
     * The <code>content</code> must be provided as a {@link OutputStreamGenerator} in order that the content length can be
     * determined before writing.
     *
     * @param status  The HTTP status code for the response.
     * @param content An output stream generator containing the content.
     * @param type    A string containing the content's type.
     * @see OutputStreamGenerator
     */
    public HttpContentResponse(Status status, OutputStreamGenerator content, String type) {
        this(status, content, type, checkSumFor(content));
    }


    public HttpContentResponse(Status status, OutputStreamGenerator content, String type, Long checkSum) {
        super(status);
        _content = content;
        _type = type;
        _checkSum = checkSum;
        _compression = null;
    }


    private static Long checkSumFor(LongInputStream is) {
        try {
            return is.checkSum();
        } catch (Throwable t) {
            // Whatever, so lets just say no check sum
        }
        return null;
    }


    private static Long checkSumFor(OutputStreamGenerator c) {
        if (c == null) {
            return null;
        }
        try {
            return c.checkSum();
        } catch (Throwable t) {
            // Whatever, so lets just say no check sum
        }
        return null;
    }


    public void setContent(OutputStreamGenerator content) {
        setContent(content, null);
    }


    public void setContent(OutputStreamGenerator content, Long checkSum) {
        _content = content;
        _checkSum = checkSum;
        _type = content.type();
    }


    public void setContent(OutputStreamGenerator content, String mimeType, Long checkSum) {
        _content = content;
        _checkSum = checkSum;
        _type = mimeType;
    }


    public void setCompression(HttpCompression c) {
        _compression = c;
    }


    /**
     * Called to discard any content that we shan't use elsewhere. This always closes the content stream.
     *
     * @throws Throwable
     */
    @Override
    public void discard() throws Throwable {
        if (_content != null) {
            _content.close();
        }
    }


    @Override
    protected void addControls() {
        boolean contentProvided = false;
        long clength;
        if (_content == null) {
            clength = 0;
        } else {
            clength = _content.length();
            contentProvided = true;
        }

        if (clength >= 0) {
            if (contentProvided || StringUtil.isEmptyOrNull(controlValue("Content-Length"))) {
                addControl("Content-Length", Long.toString(clength), true);
            }
        } else {
            addControl("Transfer-Encoding", "chunked");
        }

        if (!StringUtil.isEmptyOrNull(_type) && !haveControlKey("Content-Type")) {
            addControl("Content-Type", _type);
        }
        if (_checkSum != null) {
            addControl("x-arc-content-csum", Long.toHexString(_checkSum).toUpperCase());
        }
        if (_compression != null) {
            if (_compression.equals(HttpCompression.DEFLATE)) {
                addControl("Content-Encoding", "deflate");
            } else if (_compression.equals(HttpCompression.GZIP)) {
                addControl("Content-Encoding", "gzip");
            }
        }
    }


    @Override
    protected void writeBody(HttpOutputStream out) throws Throwable {
        if (_content == null) {
            return;
        }
        boolean chunked = (_content.length() == -1);
        try {
            out.write(_content, chunked);
        } finally {
            _content.close();
        }
    }


    @Override
    public String contentType() {
        return _type;
    }


    protected long bodySize() throws Throwable {
        if (_content == null) {
            return 0;
        } else {
            return _content.length();
        }
    }
}
