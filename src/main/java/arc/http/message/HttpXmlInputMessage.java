/*
 * Presents an HTTP request as an ordered series of packets: first the XML body stream, then the
 * form's "attachment" variable as a string packet if present, then one packet per form part taken
 * from the request. The packet count is fixed in the constructor, and each next call advances the
 * cursor _pidx until it reaches that count. Metadata passed to associateMetaWithPackets goes to
 * the packets in the order they are returned, one element per next call, and is dropped once every
 * element has been used.
 */
package arc.http.message;

import arc.http.HttpRequest;
import arc.message.InMessage;
import arc.message.Packet;
import arc.streams.LongInputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.streams.StringInputStream;
import arc.utils.CollectionUtil;
import arc.utils.ProgressMonitor;
import arc.xml.XmlDoc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HttpXmlInputMessage implements InMessage {

    private LongInputStream _is;
    private String _data;
    private String _dataMimeType;
    private HttpRequest _r;
    private int _pidx;
    /**
     * Starts at 1 for the XML body; the constructor adds one for an attachment and one for each
     * form part, but only when the request is a form.
     */
    private int _nbPackets = 1;
    private String _encoding;
    private ProgressMonitor _pm;
    private List<XmlDoc.Element> _meta;
    private int _metaIdx;


    public HttpXmlInputMessage(LongInputStream is, HttpRequest request, String enc) throws Throwable {
        _data = null;
        _dataMimeType = null;
        if (request.isAForm()) {
            _data = request.variableValue("attachment");
            if (_data != null) {
                _nbPackets++;
                _dataMimeType = request.variableValue("attachment-type");
                if (_dataMimeType == null) {
                    _dataMimeType = "text/plain";
                }
            }
            _nbPackets += request.numberOfFormParts();
        }
        // Rejects a body of Integer.MAX_VALUE bytes or more before any field is stored.
        if (is.remaining() >= Integer.MAX_VALUE) {
            throw new Exception("XML content is too big: " + is.remaining());
        }
        _is = is;
        _r = request;
        _pidx = 0;
        _encoding = enc;
        _pm = null;
    }


    @Override
    public boolean closeAfterExecute() {
        return false;
    }


    @Override
    public void discard() throws Throwable {
    }


    @Override
    public boolean hasNext() {
        if (nbOfPackets() > 0) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public int nbOfPackets() {
        // Counts the packets still to come: a form with an attachment and two parts has 4, so 3
        // remain after the first next call.
        return _nbPackets - _pidx;
    }


    @Override
    public Packet next() throws Throwable {
        if (!hasNext()) {
            return null;
        }

        Packet p = null;
        if (_pidx == 0) {
            _pidx = _pidx + 1;
            p = new Packet(1, "text/xml", _is);
            p.setCharacterEncoding(_encoding);
            return p;
        } else {
            // The attachment can only be the second packet, so without one, index 1 falls through
            // to the form parts.
            if (_pidx == 1 && _data != null) {
                _pidx = _pidx + 1;
                StringInputStream si = new StringInputStream(_data, _encoding);
                p = new Packet(1, _dataMimeType, si);
                p.setCharacterEncoding(_encoding);
            } else {
                _pidx = _pidx + 1;
                // Form parts come from the request's own cursor, so packets must be taken in order
                // and each one used before the next is read.
                LongInputStream is = _r.next();
                String type = is.type();
                if (type == null) {
                    type = "content/unknown";
                }
                // Only form-part streams get the progress monitor; the XML body and the attachment
                // are never wrapped.
                if (_pm != null) {
                    is = new ProgressMonitoredInputStream(_pm, is, true);
                }
                p = new Packet(1, type, is);
            }
        }
        // meta section
        if (CollectionUtil.isNotEmpty(_meta)) {
            // The i-th metadata element goes to the i-th packet returned; once the list runs out,
            // later packets get no metadata.
            p.setMeta(_meta.get(_metaIdx++));
            if (_metaIdx == _meta.size()) {
                _meta = null; // Release the content
            }
        }
        return p;
    }


    @Override
    public void setCloseAfterExecute(boolean close) {
    }


    @Override
    public void setNbOfPackets(int nb) {
    }


    @Override
    public void setIoMonitor(ProgressMonitor pm) {
        _pm = pm;
    }


    @Override
    public long modifyTime() {
        return Long.MIN_VALUE;
    }


    @Override
    public String name() {
        return null;
    }


    @Override
    public void associateMetaWithPackets(Collection meta) throws Throwable {
        if (CollectionUtil.isNotEmpty(meta)) {
            _meta = new ArrayList<>(meta);
        }
    }


    @Override
    public Object meta(int i) throws Throwable {
        // Once every element has been handed to a packet, _meta is null and this returns null for
        // any index.
        if (!CollectionUtil.isEmpty(_meta) && i < _meta.size()) {
            return _meta.get(i);
        }
        return null;
    }
}
