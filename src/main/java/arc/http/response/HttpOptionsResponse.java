/*
 * Builds a 200 reply to an OPTIONS or CORS preflight request. It fills the Allow, Access-Control-*
 * and Content-Type headers from the given options and headers and from the request's Origin and
 * Access-Control-Request-Headers values.
 */
package arc.http.response;

import arc.http.HttpRequest;
import arc.http.HttpVerb;
import arc.utils.CollectionUtil;
import arc.utils.ListUtil;
import arc.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HttpOptionsResponse extends HttpStatusResponse {
    public static final String TEXT_XML = "text/xml";


    public HttpOptionsResponse(HttpRequest r, String[] options) {
        this(r, options, null);
    }


    public HttpOptionsResponse(HttpRequest r, String[] options, String[] headers) {
        super(STATUS_OK);
        // When options is null, every verb from HttpVerb is advertised in upper case, joined as
        // "A, B" in both Allow and Access-Control-Allow-Methods.
        List<String> loptions = (options != null) ? Arrays.asList(options) : Arrays.asList(HttpVerb.asArrayUpperCase());
        if (CollectionUtil.isNotEmpty(loptions)) {
            String opts = StringUtil.concat(loptions, ", ");
            addControl("Allow", opts);
            addControl("Access-Control-Allow-Methods", opts);
        }

        r.controlValue("Access-Control-Request-Method");
        String origin = r.controlValue("Origin");
        // With no Origin header, any origin is allowed through "*"; otherwise the request's origin
        // is sent back as is.
        if (StringUtil.isEmptyOrNull(origin)) {
            origin = "*";
        }
        addControl("Access-Control-Allow-Origin", origin);
        String requestHeaders = r.controlValue("Access-Control-Request-Headers");
        List<String> lheaders = new ArrayList<>();
        if (headers != null) {
            lheaders = ListUtil.addAllTo(lheaders, Arrays.asList(headers));
        }
        if (StringUtil.hasValue(requestHeaders)) {
            // Each requested header is trimmed and added only if it is not already listed, so
            // "X-A, X-B" with headers {"X-A"} gives "X-A, X-B".
            String[] rheaders = requestHeaders.split(",");
            if (rheaders != null) {
                for (String rheader : rheaders) {
                    if (!CollectionUtil.contains(lheaders, rheader.trim())) {
                        lheaders = ListUtil.addTo(lheaders, rheader.trim());
                    }
                }
            }
        }

        if (CollectionUtil.isNotEmpty(lheaders)) {
            String allowedHeaders = StringUtil.concat(lheaders, ", ");
            if (StringUtil.hasValue(allowedHeaders)) {
                addControl("Access-Control-Allow-Headers", allowedHeaders);
            }
        }

        // Lets the client cache the preflight result for 1728000 seconds, which is 20 days.
        addControl("Access-Control-Max-Age", "1728000");
        addControl("Content-Type", TEXT_XML);
    }

}
