package arc.http.response;

import arc.http.HttpOutputStream;
import arc.http.HttpResponse;

/**
 * A response that is only a status and controls: it has no body.
 */
public class HttpStatusResponse extends HttpResponse {

    public HttpStatusResponse(Status status) {
        super(status);
    }


    @Override
    protected void addControls() {
        addControl("Content-Length", "0", true);
    }


    @Override
    protected void writeBody(HttpOutputStream out) {
    }
}
