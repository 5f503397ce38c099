/*
 * STAND-IN for the native libraries jshortcut and jregistrykey, which need Windows. Their Java
 * stand-ins under stubs/java need no native code, so both libraries are built empty from this
 * file, only to be found and loaded as the real ones are.
 */
