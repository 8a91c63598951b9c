package arc.http;

/**
 * HTTP authentication schemes. The value is the scheme word written before the credentials in an
 * Authorization header.
 */
public enum HttpAuthType {
    BASIC("Basic"), OAUTH("OAuth"), NTLM("NTLM"), DIGEST("Digest");

    private String _value;

    HttpAuthType(String value) {
        _value = value;
    }

    public String value() {
        return _value;
    }
}
