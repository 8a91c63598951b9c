package arc.http;

/**
 * Told of each plain variable of a multipart form as it is parsed.
 */
public interface FormVariableListener
{
	void encounteredVariable(MultipartFormInputStream f,String name,String value) throws Throwable;
}
