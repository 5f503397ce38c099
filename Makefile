# Builds the JNI libraries into target/native for this machine (Maven runs it with JAVA_HOME set).
NATIVE = target/native
CFLAGS = -shared -fPIC -O2 -Wall -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux

all: $(NATIVE)/lib7ZSfxJNI.so $(NATIVE)/libNativeAutoStart.so $(NATIVE)/libjshortcut.so $(NATIVE)/libjregistrykey.so

$(NATIVE)/lib7ZSfxJNI.so: src/main/c/7ZSfxJNI.c
	mkdir -p $(NATIVE) && $(CC) $(CFLAGS) -o $@ $< -larchive

$(NATIVE)/libNativeAutoStart.so: stubs/native/NativeAutoStart.c
	mkdir -p $(NATIVE) && $(CC) $(CFLAGS) -o $@ $<

$(NATIVE)/libjshortcut.so $(NATIVE)/libjregistrykey.so: stubs/native/empty.c
	mkdir -p $(NATIVE) && $(CC) $(CFLAGS) -o $@ $<
