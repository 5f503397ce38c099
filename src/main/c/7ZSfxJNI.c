/*
 * 7ZSfxJNI: the native side of FileUtils.extract0. Extracts the 7z archive that starts at byte
 * `seek` of a file (a self-extracting installer carries it after its own code) into a folder,
 * keeping the archive's folders. libarchive reads the 7z format; it sees the file from `seek` on.
 *
 * Answers 0 on success, else: 1 the file can't be opened, 2 no 7z archive at that offset,
 * 3 an entry can't be read, 4 an entry can't be written, 5 the monitor was cancelled.
 */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

struct source {
    int fd;
    off_t base;
    char buffer[64 * 1024];
};

static la_ssize_t source_read(struct archive *a, void *data, const void **buffer)
{
    struct source *s = data;
    *buffer = s->buffer;
    return read(s->fd, s->buffer, sizeof s->buffer);
}

/* Offsets seen by libarchive are relative to the start of the archive. */
static la_int64_t source_seek(struct archive *a, void *data, la_int64_t offset, int whence)
{
    struct source *s = data;
    off_t position = lseek(s->fd, whence == SEEK_SET ? s->base + offset : offset, whence);
    return position < 0 ? ARCHIVE_FATAL : position - s->base;
}

static int copy_data(struct archive *in, struct archive *out)
{
    const void *block;
    size_t size;
    la_int64_t offset;
    int r;
    while ((r = archive_read_data_block(in, &block, &size, &offset)) == ARCHIVE_OK) {
        if (archive_write_data_block(out, block, size, offset) != ARCHIVE_OK) {
            return ARCHIVE_FATAL;
        }
    }
    return r == ARCHIVE_EOF ? ARCHIVE_OK : r;
}

static int extract_entries(JNIEnv *env, struct archive *in, const char *target, jobject monitor)
{
    struct archive *out = archive_write_disk_new();
    struct archive_entry *entry;
    jmethodID isCanceled = monitor == NULL ? NULL
        : (*env)->GetMethodID(env, (*env)->GetObjectClass(env, monitor), "isCanceled", "()Z");
    char path[4096];
    int result = 0, r;

    archive_write_disk_set_options(out, ARCHIVE_EXTRACT_TIME | ARCHIVE_EXTRACT_PERM
        | ARCHIVE_EXTRACT_SECURE_NODOTDOT | ARCHIVE_EXTRACT_SECURE_SYMLINKS);
    while ((r = archive_read_next_header(in, &entry)) == ARCHIVE_OK) {
        if (isCanceled != NULL && (*env)->CallBooleanMethod(env, monitor, isCanceled)) {
            result = 5;
            break;
        }
        snprintf(path, sizeof path, "%s/%s", target, archive_entry_pathname(entry));
        archive_entry_set_pathname(entry, path);
        if (archive_write_header(out, entry) != ARCHIVE_OK || copy_data(in, out) != ARCHIVE_OK
            || archive_write_finish_entry(out) != ARCHIVE_OK) {
            result = 4;
            break;
        }
    }
    if (result == 0 && r != ARCHIVE_EOF) {
        result = 3;
    }
    archive_write_free(out);
    return result;
}

JNIEXPORT jint JNICALL Java_com_privavik_pulse2_common_util_FileUtils_extract0(
    JNIEnv *env, jclass type, jstring archive, jlong seek, jstring target, jobject monitor)
{
    const char *archivePath = (*env)->GetStringUTFChars(env, archive, NULL);
    const char *targetPath = (*env)->GetStringUTFChars(env, target, NULL);
    struct source *source = malloc(sizeof *source);
    int result = 1;

    source->fd = open(archivePath, O_RDONLY);
    source->base = seek;
    if (source->fd >= 0 && lseek(source->fd, seek, SEEK_SET) == seek) {
        struct archive *in = archive_read_new();
        archive_read_support_format_7zip(in);
        archive_read_set_callback_data(in, source);
        archive_read_set_read_callback(in, source_read);
        archive_read_set_seek_callback(in, source_seek);
        result = archive_read_open1(in) == ARCHIVE_OK ? extract_entries(env, in, targetPath, monitor) : 2;
        archive_read_free(in);
    }
    if (source->fd >= 0) {
        close(source->fd);
    }
    free(source);
    (*env)->ReleaseStringUTFChars(env, archive, archivePath);
    (*env)->ReleaseStringUTFChars(env, target, targetPath);
    return result;
}
