package ca.beq.util.win32.registry;

/**
 * STAND-IN for jRegistryKey's registry value (see RegistryKey): a name, a type and its data.
 */
public class RegistryValue {

	final String name;
	final ValueType type;
	final String data;

	public RegistryValue( String name, ValueType type, String data ) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public RegistryValue( String name, ValueType type, int data ) {
		this( name, type, String.valueOf( data ) );
	}

	/**
	 * @return the data as text; a DWORD as its decimal text
	 */
	public String getStringValue() {
		return data;
	}
}
