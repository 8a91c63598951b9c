package arc.utils;

/**
 * A key and its value; the value may be changed or appended to.
 */
public class KeyValuePair
{
	public KeyValuePair(String key,String value) { _key = key; _value = value; }

	public String key() { return _key; }
	public String value() { return _value; }
	public void setValue(String value) { _value = value; }
	/**
	 * Appends to the value; a null value becomes the text.
	 */
	public void addToValue(String s) { _value = (_value == null) ? s : _value + s; }

	private String _key;
	private String _value;
}
