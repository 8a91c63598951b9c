/*
 * Parses a multipart/form-data body. parse prefixes the boundary with "--" and hands it to
 * parseParts, which reads each part's header lines for the name and Content-Type, then dispatches
 * through processNextPart. Untyped parts become text variables, stored and reported to the
 * listener; typed parts and data_base64_ parts become attachments. seekTo copies a part's bytes up
 * to the next boundary while holding back line breaks. Attachments are spooled to temp files that
 * are deleted when closed, but once the count of typed parts reaches _maxNbParts, that part is
 * returned as a FormPartStream over the input and parsing stops.
 */
package arc.http;

import arc.streams.LongFileInputStream;
import arc.streams.LongFileOutputStream;
import arc.streams.LongInputStream;
import arc.streams.NullInputStream;
import arc.streams.StreamCopy;
import arc.streams.StringOutputStream;
import arc.utils.Application;
import arc.utils.Base64;
import arc.utils.FileUtil;
import arc.utils.KeyValuePair;
import arc.utils.ListUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * http multipart/form-data parsing facility, collecting form
 * variables and attachments.
 */
public class MultipartFormInputStream
{
    public static class ExSyntax
	extends Exception
    {
	public ExSyntax(String error)
	{
	    super("Multipart form error: " + error);
	}
    }


    public static class ExTooManyAttachments
	extends Exception
    {
	public ExTooManyAttachments()
	{
	    super("Form attachments only support one (1) file attachment.");
	}
    }


    public static class ExUnexpectedEndOfForm
	extends Exception
    {
	public ExUnexpectedEndOfForm()
	{
	    super("Incomplete form attachment.");
	}
    }

    public final static String CONTROL_CONTENT_DISPOSITION = "content-disposition";
    /**
     * A field name with this prefix marks base64 content, which is decoded into an attachment.
     */
    public final static String BASE_64_DATA_VARIABLE = "data_base64_";
 

    private List<KeyValuePair> _vars = null;
    /**
     * Shared by every readLine call, so one instance parses one stream at a time.
     */
    private StringBuffer _line = new StringBuffer(128);
    private List<LongInputStream> _attachments = null;
    /**
     * Counts only typed or base64 parts; a negative value disables the limit, since parseParts
     * tests for >= 0 before comparing.
     */
    private int _maxNbParts = Integer.MAX_VALUE;
    /**
     * Optional MIME types by position, indexed by the number of each counted part rather than by
     * its position in the whole form.
     */
    private List<String> _mimeTypes = null;


    public
    MultipartFormInputStream(int maxNbParts)
    {
	_maxNbParts = maxNbParts;
    }

    public void
    parse(LongInputStream in, String boundary, long contentLength,
	  FormVariableListener vl)
	throws Throwable
    {
	// The length handed down is used to compute the bytes remaining before each part.
	parseParts(in, "--" + boundary, contentLength - 2/*"--"*/, vl);
    }


    public Collection<KeyValuePair>
    variables()
    {
	return _vars;
    }


    public int
    numberOfAttachments()
    {
	return ListUtil.size(_attachments);
    }


    public LongInputStream
    attachment(int i)
    {
	// Until an attachment has been added, _attachments is null and this throws
	// NullPointerException.
	return _attachments.get(i);
    }


    public List<LongInputStream>
    attachments()
    {
	return _attachments;
    }


    public void
    closeAllAttachments()
	throws Throwable
    {
	if (_attachments == null) return;
	Iterator<LongInputStream> itr = _attachments.iterator();
	while (itr.hasNext()) itr.next().close();
	// Resetting to null makes a repeated call return at once.
	_attachments = null;
    }


    private boolean
    isDataVariable(String name)
    {
	if (name.startsWith(BASE_64_DATA_VARIABLE))
	{
	    return true;
	}
	return false;
    }


    private void
    parseParts(InputStream is, final String boundary, long contentLength,
	       FormVariableListener vl)
	throws Throwable
    {

	MonitoredInputStream in = new MonitoredInputStream(is);

	// The first line is taken as the opening boundary without checking its text; one empty line
	// before it is tolerated, because readLine returns null for an empty line.
	String line = readLine(in);
	if (line == null) line = readLine(in);
	if (line == null) throw new ExUnexpectedEndOfForm();
	boolean parsing = true;

	int partNb = 0;

	while (parsing)
	{
	    String name = null;
	    String type = null;
	    // Header lines are read until the empty line that ends them, which readLine reports as
	    // null.
	    line = readLine(in);
	    while (line != null)
	    {
		int idx = line.indexOf(':');
		if (idx == -1) throw new ExSyntax("Missing key delimiter " +
						  "':' in :" + line);
		String ctrl = line.substring(0, idx);
		if (line.charAt(idx + 1) == ' ') ++idx;
		if (ctrl.equalsIgnoreCase(CONTROL_CONTENT_DISPOSITION))
		{
		    // Example: for form-data; name="file" the index moves 6 past `name="` and ends at the
		    // next quote, giving "file".
		    int nidx = line.indexOf("name=\"");
		    if (nidx == -1) throw new ExSyntax("content-disposition "+
						       "is missing " +
						       "name=\"name\":" +
						       line);
		    nidx += 6;
		    int nidx2 = line.indexOf("\"", nidx);
		    if (nidx2 == -1)
			throw new ExSyntax
			    ("content-disposition name is missing " +
			     "closing quote:" + line);
		    name = line.substring(nidx, nidx2);
		}
		else if (ctrl.equalsIgnoreCase("Content-Type"))
		{
		    // The value is cut at the fixed length of "Content-Type:", so "Content-Type:
		    // text/plain" trims to "text/plain".
		    idx = "Content-Type".length() + 1;
		    type = line.substring(idx).trim();
		}
		line = readLine(in);
	    }
	    // A part without a content-disposition name ends parsing.
	    if (name == null) break;
	    boolean lastPart = false;
	    // Only typed or base64 parts advance partNb, so plain variables neither count toward the
	    // limit nor shift the MIME override index.
	    if (type != null || isDataVariable(name))
	    {
		type = explicitTypeOf(partNb, type);
		++partNb;
		// Example: with _maxNbParts 1, the first file part sets lastPart, is left streaming from
		// the input, and the loop exits without reading further.
		if (_maxNbParts >= 0) lastPart = partNb == _maxNbParts;
	    }
	    // The bytes still expected from the declared length at this point become the part's
	    // length.
	    long remain = contentLength - in.totalRead();
	    processNextPart(type, name, in, boundary, lastPart, remain, vl);
	    if (lastPart) break;
	    // Two bytes follow each boundary: "--" marks the closing boundary, and any other pair,
	    // normally CR LF, is consumed before the next part's headers.
	    int ch = in.read();
	    if (ch == -1) throw new ExSyntax("Unexpected end of stream");
	    if (ch == '-')
	    {
		ch = in.read();
		if (ch == '-') break;
	    }
	    else ch = in.read();
	}
    }


    private void
    processNextPart(String type, String name, InputStream in,
		    String boundary, boolean lastPart, long length,
		    FormVariableListener vl)
	throws Throwable
    {
	// A part whose type is still null after the override lookup becomes a text variable, even when
	// its name has the base64 prefix.
	if (type == null)
	{
	    processNextVariablesPart(name, in, boundary, vl);
	}
	else if (isDataVariable(name))
	{
	    if (name.startsWith(BASE_64_DATA_VARIABLE))
	    {
		processNextBase64DataVariable(type, in, boundary, length);
	    }
	}
	else if (lastPart)
	{
	    processLastDataPart(type, in, boundary, length);
	}
	else
	{
	    processNextDataPart(type, in, boundary, length);
	}
    }


    private void
    processNextVariablesPart(String name, InputStream in,
			     String boundary, FormVariableListener vl)
	throws Throwable
    {
	StringOutputStream out = new StringOutputStream(128);
	seekTo(in, out, boundary, true);

	if (_vars == null)
	{
	    _vars = new ArrayList<>(8);
	}
	String value = out.value();
	_vars.add(new KeyValuePair(name, value));
	if (vl != null)
	{
	    // The listener sees each variable as soon as it is parsed, before the rest of the form is
	    // read.
	    vl.encounteredVariable(this, name, value);
	}
    }


    private void
    processNextBase64DataVariable(String type, InputStream in,
				  String boundary, long length)
	throws Throwable
    {
	// Read the encoded part up to its boundary, then decode it.
	ByteArrayOutputStream raw = new ByteArrayOutputStream();
	// The whole encoded part is held in memory before it is decoded into a temp file.
	seekTo(in, raw, boundary, false);
	in = new Base64.InputStream(new ByteArrayInputStream(raw.toByteArray()));
	File file = File.createTempFile("mpf", ".tmp",
					Application.tmpDirectory());
	try
	{
	    StreamCopy.copy(in, file);
	}
	catch (Throwable t)
	{
	    // On a failed copy the temp file is removed, and no attachment is added.
	    FileUtil.delete(file);
	    throw t;
	}

	LongFileInputStream ain = new LongFileInputStream(file);
	// Deleting on close ties the temp file's lifetime to the attachment stream.
	ain.setDeleteOnClose(true);
	ain.setType(type);
	addAttachment(ain);
    }


    private void
    processNextDataPart(String type, InputStream in,
			String boundary, long length)
	throws Throwable
    {
	boolean haveContent;
	File file = File.createTempFile("mpf", ".tmp",
					Application.tmpDirectory());
	try
	{
	    OutputStream out =
		new BufferedOutputStream
		(new LongFileOutputStream(file), 1024);
	    try
	    {
		// The output is closed in finally, so the file is released whether or not seekTo succeeds.
		haveContent = seekTo(in, out, boundary, false);
	    }
	    finally
	    {
		out.close();
	    }
	    // A part with no content bytes still gets a zero-length NullInputStream, which keeps
	    // attachment indices aligned with the parts.
	    if (!haveContent)
	    {
		FileUtil.delete(file);
		file = null;
	    }
	}
	catch (Throwable t)
	{
	    FileUtil.delete(file);
	    throw t;
	}
	if (file == null)
	{
	    addAttachment(new NullInputStream(0L));
	}
	else
	{
	    LongFileInputStream ain = new LongFileInputStream(file);
	    ain.setDeleteOnClose(true);
	    ain.setType(type);
	    addAttachment(ain);
	}
    }


    private void
    processLastDataPart(String type, InputStream in,
			String boundary, long length)
	throws Throwable
    {

	// Not spooled: this part is read later from the same input stream instead of from a file.
	FormPartStream lfp = new FormPartStream(in, boundary, length);
	lfp.setType(type);
	addAttachment(lfp);
    }


    private void
    addAttachment(LongInputStream ain)
    {
	_attachments = ListUtil.addTo(_attachments, ain);
    }


    private String
    readLine(InputStream in)
	throws Throwable
    {
	_line.setLength(0);
	HttpInputStream.moveToNextLine(in, _line);
	String line = _line.toString();
	// An empty line and the end of input both come back as null.
	if (line.length() == 0) return null;
	return line;
    }


    /**
     * Locate/identify start of next boundary, eating boundary. Data
     * read in between the starting point and encountered boundary are
     * considered to be Content, i.e. MIME content, therefore managing
     * \r\n linebreak characterics is done here.
     */
    public static boolean
    seekTo(InputStream in, OutputStream out, final String boundary,
	   boolean filterReturns)
	throws Throwable
    {
	// Bytes that match a prefix of the boundary are held in tmp; at the first mismatch the held
	// bytes and the mismatching byte are written out as content, and matching restarts.
	byte[] bound = boundary.getBytes("US-ASCII");
	byte[] tmp = new byte[bound.length];
	int bidx = 0;
	// cidx counts withheld line-break bytes, 1 for a pending CR and 2 for CR LF, so that the break
	// just before a boundary is not written into the content.
	byte[] CRLF = new byte[] {13, 10};
	int cidx = 0;
	boolean foundContent = false;

	boolean foundBoundary = false;
	while (!foundBoundary)
	{
	    if (in.read(tmp, bidx, 1) == -1)
		throw new 
		    ExSyntax("Unexpected end of stream");
	    if (tmp[bidx] != CRLF[0] && tmp[bidx] != CRLF[1])
	    {
		if (tmp[bidx] == bound[bidx])
		{
		    ++bidx;
		    if (bidx == bound.length)
		    {
			foundBoundary = true;
		    }
		}
		else
		{
		    // A pending CR or CR LF is flushed first, because real content follows it.
		    if (cidx > 0)
		    { out.write(CRLF, 0, cidx); cidx = 0; }
		    foundContent = true;
		    out.write(tmp, 0, bidx + 1);
		    bidx = 0;
		}
	    }
	    else
	    {
		// We found \r or \n, i.e. CR or LF. We cannot assume
		// \r\n is used, so each is handled on its own.
		if (bidx > 0)
		{
		    // A partial boundary match cut short by a line break was content after all.
		    if (cidx > 0)
		    { out.write(CRLF, 0, cidx); cidx = 0; }
		    out.write(tmp, 0, bidx);
		    foundContent = true;
		}
		// A CR flushes any earlier pending break and becomes the new pending break.
		if (tmp[bidx] == CRLF[0])
		{
		    if (cidx > 0) out.write(CRLF, 0, cidx);
		    cidx = 1;
		}
		else
		{
		    // An LF after a CR completes a pending CR LF, and an LF after a full CR LF is written
		    // out with it. Example: "x\r\n--B" writes only "x", but "x\n--B" writes "x\n", because
		    // a lone LF is never withheld.
		    if (cidx == 1) cidx = 2;
		    else if (cidx == 0)
		    {
			// a lone LF is written as is
			out.write(tmp, bidx, 1);
		    }
		    else
		    {
			out.write(CRLF, 0, cidx);
			out.write(tmp, bidx, 1);
			cidx = 0;
		    }
		}
		bidx = 0;
	    }
	}
	// True only once a byte other than a line break has been written; a part made only of line
	// breaks reports false.
	return foundContent;
    }


    public void
    setMaxNbParts(int maxNbParts)
    {
	_maxNbParts = maxNbParts;
    }


    public void
    setMimeTypes(List<String> types)
    {
	_mimeTypes = types;
    }


    private String
    explicitTypeOf(int idx, String defaultType)
    {
	// Example: with _mimeTypes ["image/png", null], part 0 becomes image/png and part 1 keeps the
	// type from its header.
	if (idx < ListUtil.size(_mimeTypes))
	{
	    String type = _mimeTypes.get(idx);
	    if (type != null) return type;
	}
	return defaultType;
    }
}
