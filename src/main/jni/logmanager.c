/*
 * liblogmanager: the native side of LogWriterThread. It reads the kernel log device of a log type
 * (the logger driver's records) and stages its records as text lines into a file:
 *
 *   HEADER_TIME:<first record ms>
 *   HEADER_TIME:<last record ms>
 *   <one line per record>
 *
 * The device folder is the environment variable LOGMANAGER_DEVICE_DIR (default /dev/log/). A
 * stage polls the device for records, so it ends within a poll interval once a rotation is asked.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* LogType names by ordinal: the logcat types MAIN through KERNEL. */
static const char *const LOG_NAMES[] = {
    "main", "amazon_main", "system", "events", "radio", "metrics", "kernel"
};
#define LOG_NAME_COUNT ((int) (sizeof(LOG_NAMES) / sizeof(LOG_NAMES[0])))

/* The logger driver's record header; the payload of len bytes follows it. */
struct logger_entry {
    uint16_t len;
    uint16_t pad;
    int32_t pid;
    int32_t tid;
    int32_t sec;
    int32_t nsec;
};

#define POLL_INTERVAL_US 20000
#define MAX_WRITERS 256

/* Events log value types. */
#define EVENT_TYPE_INT 0
#define EVENT_TYPE_LONG 1
#define EVENT_TYPE_STRING 2
#define EVENT_TYPE_LIST 3
#define EVENT_TYPE_FLOAT 4

static int g_build_shipping;

/* Rotation requests of each writer thread, keyed by its LogWriterThread object. */
static struct {
    jweak writer;
    int rotations;
} g_writers[MAX_WRITERS];
static pthread_mutex_t g_writers_lock = PTHREAD_MUTEX_INITIALIZER;

/* Device state of the writer thread that runs on this thread. */
static __thread int t_fd = -1;
static __thread off_t t_offset;
static __thread int t_seen_rotations;

struct text {
    char *data;
    size_t len;
    size_t cap;
};

static void throw_io_exception(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static int writer_slot(JNIEnv *env, jobject writer) {
    int slot = -1;
    pthread_mutex_lock(&g_writers_lock);
    for (int i = 0; i < MAX_WRITERS; i++) {
        if (g_writers[i].writer != NULL) {
            if ((*env)->IsSameObject(env, g_writers[i].writer, writer)) {
                pthread_mutex_unlock(&g_writers_lock);
                return i;
            }
            if ((*env)->IsSameObject(env, g_writers[i].writer, NULL)) {
                (*env)->DeleteWeakGlobalRef(env, g_writers[i].writer);
                g_writers[i].writer = NULL;
            }
        }
        if (g_writers[i].writer == NULL && slot < 0) {
            slot = i;
        }
    }
    if (slot >= 0) {
        g_writers[slot].writer = (*env)->NewWeakGlobalRef(env, writer);
        __atomic_store_n(&g_writers[slot].rotations, 0, __ATOMIC_SEQ_CST);
    }
    pthread_mutex_unlock(&g_writers_lock);
    return slot;
}

static int append(struct text *text, const char *format, ...) __attribute__((format(printf, 2, 3)));

static int append(struct text *text, const char *format, ...) {
    for (;;) {
        va_list args;
        va_start(args, format);
        size_t room = text->cap - text->len;
        int n = vsnprintf(text->data == NULL ? NULL : text->data + text->len, room, format, args);
        va_end(args);
        if (n < 0) {
            return -1;
        }
        if ((size_t) n < room) {
            text->len += n;
            return 0;
        }
        size_t cap = text->cap == 0 ? 65536 : text->cap * 2;
        while (cap - text->len <= (size_t) n) {
            cap *= 2;
        }
        char *data = realloc(text->data, cap);
        if (data == NULL) {
            return -1;
        }
        text->data = data;
        text->cap = cap;
    }
}

/* Appends one events log value; returns the bytes it took, or -1 when the payload is short. */
static int append_event_value(struct text *text, const unsigned char *p, size_t size) {
    if (size < 1) {
        return -1;
    }
    switch (p[0]) {
    case EVENT_TYPE_INT: {
        int32_t v;
        if (size < 5) return -1;
        memcpy(&v, p + 1, 4);
        append(text, "%d", v);
        return 5;
    }
    case EVENT_TYPE_LONG: {
        int64_t v;
        if (size < 9) return -1;
        memcpy(&v, p + 1, 8);
        append(text, "%lld", (long long) v);
        return 9;
    }
    case EVENT_TYPE_FLOAT: {
        float v;
        if (size < 5) return -1;
        memcpy(&v, p + 1, 4);
        append(text, "%f", v);
        return 5;
    }
    case EVENT_TYPE_STRING: {
        int32_t n;
        if (size < 5) return -1;
        memcpy(&n, p + 1, 4);
        if (n < 0 || (size_t) n > size - 5) return -1;
        append(text, "%.*s", (int) n, (const char *) p + 5);
        return 5 + n;
    }
    case EVENT_TYPE_LIST: {
        size_t used = 2;
        if (size < 2) return -1;
        append(text, "[");
        for (int i = 0; i < p[1]; i++) {
            int n = append_event_value(text, p + used, size - used);
            if (n < 0) return -1;
            used += n;
            if (i + 1 < p[1]) append(text, ",");
        }
        append(text, "]");
        return (int) used;
    }
    default:
        return -1;
    }
}

static char priority_letter(unsigned char priority) {
    static const char LETTERS[] = "??VDIWEF";
    return priority < sizeof(LETTERS) - 1 ? LETTERS[priority] : '?';
}

/* Appends one record as a line in logcat's threadtime form. */
static void append_record(struct text *text, const struct logger_entry *entry, const unsigned char *payload,
                          int is_events) {
    struct tm tm;
    time_t sec = entry->sec;
    localtime_r(&sec, &tm);
    char prefix[64];
    snprintf(prefix, sizeof(prefix), "%02d-%02d %02d:%02d:%02d.%03d %5d %5d", tm.tm_mon + 1, tm.tm_mday, tm.tm_hour,
             tm.tm_min, tm.tm_sec, entry->nsec / 1000000, entry->pid, entry->tid);
    if (is_events) {
        int32_t tag = 0;
        if (entry->len >= 4) {
            memcpy(&tag, payload, 4);
        }
        append(text, "%s I %d: ", prefix, tag);
        if (entry->len <= 4 || append_event_value(text, payload + 4, entry->len - 4) < 0) {
            append(text, "<binary>");
        }
        append(text, "\n");
    } else {
        /* Priority byte, tag and message, each string ending in a NUL. */
        const char *tag = (const char *) payload + 1;
        size_t tag_len = entry->len > 1 ? strnlen(tag, entry->len - 1) : 0;
        const char *message = (const char *) payload + tag_len + 2;
        int message_len = entry->len > tag_len + 2 ? (int) strnlen(message, entry->len - tag_len - 2) : 0;
        while (message_len > 0 && message[message_len - 1] == '\n') {
            message_len--;
        }
        append(text, "%s %c %.*s: %.*s\n", prefix, priority_letter(entry->len > 0 ? payload[0] : 0), (int) tag_len,
               tag, message_len, message);
    }
}

/* Reads the next whole record at the device offset; returns 1 when one was read, else 0. */
static int read_record(struct logger_entry *entry, unsigned char *payload) {
    struct stat st;
    if (fstat(t_fd, &st) != 0) {
        return 0;
    }
    if (st.st_size < t_offset) {
        t_offset = 0;
    }
    if (st.st_size - t_offset < (off_t) sizeof(*entry)
        || pread(t_fd, entry, sizeof(*entry), t_offset) != (ssize_t) sizeof(*entry)
        || st.st_size - t_offset < (off_t) (sizeof(*entry) + entry->len)
        || pread(t_fd, payload, entry->len, t_offset + sizeof(*entry)) != (ssize_t) entry->len) {
        return 0;
    }
    t_offset += sizeof(*entry) + entry->len;
    return 1;
}

JNIEXPORT void JNICALL Java_com_amazon_device_logmanager_LogWriterThread_postLibraryLoadInit(
        JNIEnv *env, jclass cls, jboolean build_shipping) {
    g_build_shipping = build_shipping;
}

JNIEXPORT void JNICALL Java_com_amazon_device_logmanager_LogWriterThread_openDeviceNative(
        JNIEnv *env, jobject thiz, jint log_type) {
    char path[4096];
    if (log_type < 0 || log_type >= LOG_NAME_COUNT) {
        throw_io_exception(env, "Not a log device type");
        return;
    }
    const char *dir = getenv("LOGMANAGER_DEVICE_DIR");
    if (dir == NULL || dir[0] == '\0') {
        dir = "/dev/log/";
    }
    snprintf(path, sizeof(path), "%s%s%s", dir, dir[strlen(dir) - 1] == '/' ? "" : "/", LOG_NAMES[log_type]);
    int fd = open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) {
        char message[4200];
        snprintf(message, sizeof(message), "Cannot open %s: %s", path, strerror(errno));
        throw_io_exception(env, message);
        return;
    }
    if (t_fd >= 0) {
        close(t_fd);
    }
    t_fd = fd;
    t_offset = 0;
}

JNIEXPORT void JNICALL Java_com_amazon_device_logmanager_LogWriterThread_closeDeviceNative(
        JNIEnv *env, jobject thiz, jint log_type) {
    if (t_fd >= 0) {
        close(t_fd);
        t_fd = -1;
    }
}

JNIEXPORT void JNICALL Java_com_amazon_device_logmanager_LogWriterThread_rotateNative(
        JNIEnv *env, jobject thiz, jint log_type) {
    int slot = writer_slot(env, thiz);
    if (slot >= 0) {
        __atomic_add_fetch(&g_writers[slot].rotations, 1, __ATOMIC_SEQ_CST);
    }
}

JNIEXPORT void JNICALL Java_com_amazon_device_logmanager_LogWriterThread_stageNextEntryNative(
        JNIEnv *env, jobject thiz, jint log_type, jstring staged_file_path, jboolean is_events_log, jint entry_size) {
    if (t_fd < 0) {
        throw_io_exception(env, "Log device is not open");
        return;
    }
    int slot = writer_slot(env, thiz);
    struct text text = {NULL, 0, 0};
    struct logger_entry entry;
    unsigned char *payload = malloc(UINT16_MAX + 1);
    long long first_ms = -1;
    long long last_ms = -1;
    while (payload != NULL && text.len < (size_t) entry_size) {
        if (read_record(&entry, payload)) {
            last_ms = entry.sec * 1000LL + entry.nsec / 1000000;
            if (first_ms < 0) {
                first_ms = last_ms;
            }
            append_record(&text, &entry, payload, is_events_log);
            continue;
        }
        int rotations = slot < 0 ? t_seen_rotations : __atomic_load_n(&g_writers[slot].rotations, __ATOMIC_SEQ_CST);
        if (rotations != t_seen_rotations) {
            t_seen_rotations = rotations;
            break;
        }
        usleep(POLL_INTERVAL_US);
    }
    free(payload);

    const char *path = (*env)->GetStringUTFChars(env, staged_file_path, NULL);
    FILE *staged = path == NULL ? NULL : fopen(path, "w");
    if (staged == NULL) {
        throw_io_exception(env, "Cannot write the staged file");
    } else {
        if (first_ms >= 0) {
            fprintf(staged, "HEADER_TIME:%lld\nHEADER_TIME:%lld\n", first_ms, last_ms);
            fwrite(text.data, 1, text.len, staged);
        }
        if (fclose(staged) != 0) {
            throw_io_exception(env, "Cannot write the staged file");
        }
    }
    if (path != NULL) {
        (*env)->ReleaseStringUTFChars(env, staged_file_path, path);
    }
    free(text.data);
}
