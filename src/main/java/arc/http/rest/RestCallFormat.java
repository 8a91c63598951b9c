/*
 * Lists the payload and response formats a REST call can use, and maps a case-insensitive name
 * such as "Json" onto one of them.
 */
package arc.http.rest;

public enum RestCallFormat {

    RAW, FORM, XFORM, XML, JSON;
    
    public static RestCallFormat fromString(String f) {
        if (f.equalsIgnoreCase("xml")) {
            return XML;
        } else if (f.equalsIgnoreCase("form")) {
            return FORM;
        } else if (f.equalsIgnoreCase("xform")) {
            return XFORM;
        } else if (f.equalsIgnoreCase("json")) {
            return JSON;
        } else if (f.equalsIgnoreCase("raw")) {
            return RAW;
        } else {
            // Any unrecognised name yields null rather than an exception, so callers must check
            // the result.
            return null;
        }
    }
    
}
