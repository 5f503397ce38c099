/*
 * STAND-IN for macOS login items (the NativeAutoStart library behind OSXAutoStart), which can't
 * be had here. The login items are kept in the plain file <user.home>/.login-items, one line
 * "name<TAB>path" per application. Each call answers whether the list changed.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *items_path(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
        "(Ljava/lang/String;)Ljava/lang/String;");
    jstring home = (*env)->CallStaticObjectMethod(env, system, getProperty,
        (*env)->NewStringUTF(env, "user.home"));
    const char *chars = (*env)->GetStringUTFChars(env, home, NULL);
    char *path = malloc(strlen(chars) + sizeof "/.login-items");
    sprintf(path, "%s/.login-items", chars);
    (*env)->ReleaseStringUTFChars(env, home, chars);
    return path;
}

/* The file's text, empty when there is no file yet. */
static char *read_items(const char *path)
{
    FILE *file = fopen(path, "r");
    long size = 0;
    char *text;
    if (file != NULL) {
        fseek(file, 0, SEEK_END);
        size = ftell(file);
        rewind(file);
    }
    text = calloc(size + 1, 1);
    if (file != NULL) {
        size = fread(text, 1, size, file);
        fclose(file);
    }
    return text;
}

static jboolean update(JNIEnv *env, jstring name, jstring executable, int add)
{
    const char *nameChars = (*env)->GetStringUTFChars(env, name, NULL);
    const char *executableChars = (*env)->GetStringUTFChars(env, executable, NULL);
    char *line = malloc(strlen(nameChars) + strlen(executableChars) + 3);
    char *path = items_path(env), *text = read_items(path), *found = NULL, *p;
    FILE *file;
    jboolean changed;

    sprintf(line, "%s\t%s\n", nameChars, executableChars);
    for (p = text; p != NULL && *p != '\0'; p = strchr(p, '\n'), p = p == NULL ? NULL : p + 1) {
        if (strncmp(p, line, strlen(line)) == 0) {
            found = p;
            break;
        }
    }
    changed = add ? found == NULL : found != NULL;
    if (changed && (file = fopen(path, "w")) != NULL) {
        if (found != NULL) {
            fwrite(text, 1, found - text, file);
            fputs(found + strlen(line), file);
        } else {
            fputs(text, file);
            fputs(line, file);
        }
        fclose(file);
    } else {
        changed = JNI_FALSE;
    }
    free(line);
    free(path);
    free(text);
    (*env)->ReleaseStringUTFChars(env, name, nameChars);
    (*env)->ReleaseStringUTFChars(env, executable, executableChars);
    return changed;
}

JNIEXPORT jboolean JNICALL Java_com_privavik_pulse_client_common_autostart_OSXAutoStart_enableAutoStart(
    JNIEnv *env, jobject self, jstring applicationName, jstring executablePath)
{
    return update(env, applicationName, executablePath, 1);
}

JNIEXPORT jboolean JNICALL Java_com_privavik_pulse_client_common_autostart_OSXAutoStart_disableAutoStart(
    JNIEnv *env, jobject self, jstring applicationName, jstring executablePath)
{
    return update(env, applicationName, executablePath, 0);
}
