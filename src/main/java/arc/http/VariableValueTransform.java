package arc.http;

/**
 * Massage of value of variables, i.e. dress the output.
 */
public interface VariableValueTransform {
  /**
   * Receives a variable's name and value, and returns the value to use in its place.
   */
  String variableValue(String name, String value);
}
