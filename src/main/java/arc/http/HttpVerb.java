/*
 * Lists the HTTP methods, each paired with its lowercase name. asArray and asArrayUpperCase return
 * those names in declaration order, and fromString maps a name back to its constant without regard
 * to case.
 */
package arc.http;

/**
 * HTTP Verbs/Methods.
 */
public enum HttpVerb
{
    GET("get"), POST("post"), PUT("put"), PATCH("patch"), DELETE("delete"), HEAD("head"), OPTIONS("options"), TRACE("trace");

    private String _value;
    HttpVerb(String value)
    {
	_value = value;
    }

    public String value()
    {
	return _value;
    }

    public static String[] asArray()
    {
	int i = 0;

	String[] v = new String[values().length];
	for (HttpVerb hv: values())
	{
	    v[i++] = hv.value();
	}
	return v;
    }

    public static String[] asArrayUpperCase()
    {
	int i = 0;

	String[] v = new String[values().length];
	for (HttpVerb hv: values())
	{
	    v[i++] = hv.value().toUpperCase();
	}
	return v;
    }

    /**
     * Find the HttpVerb associated with the argument string. Defaults
     * to GET.
     */
    public static HttpVerb fromString(String v)
    {
	for (HttpVerb hv: values())
	{
	    if (hv.value().equalsIgnoreCase(v))
	    {
		return hv;
	    }
	}
	// An unknown name, and null too since equalsIgnoreCase(null) is false, yields GET rather than
	// an error.
	return GET;
    }
}
