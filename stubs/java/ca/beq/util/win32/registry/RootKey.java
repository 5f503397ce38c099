package ca.beq.util.win32.registry;

/**
 * STAND-IN for jRegistryKey's root keys of the Windows registry (see RegistryKey).
 */
public enum RootKey {
	HKEY_CURRENT_USER
}
