package ca.beq.util.win32.registry;

/**
 * STAND-IN for jRegistryKey's types of registry values (see RegistryKey).
 */
public enum ValueType {
	REG_SZ, REG_EXPAND_SZ, REG_DWORD
}
