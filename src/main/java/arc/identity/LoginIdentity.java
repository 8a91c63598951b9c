package arc.identity;

/**
 * An identity a user can log on with.
 */
public interface LoginIdentity {

	/**
	 * The kind of identity. toString() gives the name used on the wire.
	 */
	enum Type {
		CREDENTIAL("credential"), CERTIFICATE("certificate");

		private final String _name;

		Type(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Returns the type with the given wire name, or null for a type this client does not
		 * know, so that one unknown method does not spoil a list of them.
		 */
		public static Type fromString(String name) {
			for (Type t : values()) {
				if (t._name.equalsIgnoreCase(name)) {
					return t;
				}
			}
			return null;
		}
	}

	LoginMethod loginMethod();

}
