package com.velnovel.app.core.log

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.text.MatchResult

/**
 * Лёгкий файловый журнал событий.
 *
 * Пишет в `<filesDir>/logs/<processTag>.log` вместе с android.util.Log.
 * Один single-thread executor ⇒ запись не блокирует вызывающий поток.
 * HLog.init(ctx, processTag) — на процесс ДО первого логирования, иначе
 * записи до init попадают только в logcat.
 */
object HLog {

    // Порог ротации файла: 512 KB.
    private const val MAX_BYTES = 512 * 1024

    // Один single-thread демон на процесс: запись идёт последовательно в порядке вызова.
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "hammer-log").apply { isDaemon = true }
    }

    /**
     * SimpleDateFormat keeps mutable state, so every format call is wrapped in synchronized(fmt),
     * because log calls arrive from any thread.
     */
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    // Имя файла фиксируется на процесс в init(): каждый процесс пишет в свой
    // файл под своим тегом.
    @Volatile private var file: File? = null

    /**
     * Привязать журнал к процессу под тегом (его же видно в имени файла).
     * Все последующие d/i/w/e пишутся в `logs/<processTag>.log`.
     */
    fun init(context: Context, processTag: String) {
        // mkdirs() creates the logs directory before the first append. Without it, appendText
        // would fail and the failure would be dropped silently by runCatching in write().
        val dir = File(context.filesDir, "logs").apply { mkdirs() }
        file = File(dir, "$processTag.log")
    }

    // Каталог логов, общий для всех процессов.
    fun logDir(context: Context): File = File(context.filesDir, "logs")

    fun d(cat: String, msg: String) = write("DEBUG", cat, msg)
    fun i(cat: String, msg: String) = write("INFO", cat, msg)
    fun w(cat: String, msg: String) = write("WARN", cat, msg)
    fun e(cat: String, msg: String, t: Throwable? = null) =
        write("ERROR", cat, if (t != null) "$msg: ${t.javaClass.simpleName}: ${t.message}" else msg)

    // Кандидат в IPv6: 3–8 групп через двоеточие. Маскируется только полный
    // адрес из 8 групп (ровно 7 двоеточий) или сжатая запись с «::», так что
    // время «12:34:56.789» не трогается. Первая группа остаётся как префикс.
    private val ipv6 = Regex("(?<![0-9A-Za-z:])[0-9A-Fa-f]{0,4}(?::[0-9A-Fa-f]{0,4}){2,7}(?![0-9A-Za-z:])")

    /**
     * An IPv6 address keeps only its first group, so "fe80::1" becomes "fe80:x". Text that matches
     * the pattern but has no "::" and not exactly 7 colons is left as is.
     */
    private fun maskIpv6(m: String): String = ipv6.replace(m) { r ->
        when {
            r.value == "::" || r.value == "::1" -> r.value  // unspecified/loopback — не PII
            "::" !in r.value && r.value.count { it == ':' } != 7 -> r.value // сам не адрес
            // Оставляем первую группу до ':', режем остальное.
            else -> r.value.substringBefore(':') + ":x"
        }
    }

    // Публичные резолверы, loopback и 0.0.0.0 не маскируются.
    private val keepIps = setOf(
        "1.1.1.1", "1.0.0.1", "8.8.8.8", "8.8.4.4", "127.0.0.1", "0.0.0.0"
    )

    /**
     * IPv4 маскируется до первых двух октетов; адреса из [keepIps], а также
     * 198.18.*, 10.* и 192.168.* остаются как есть.
     */
    private fun sanitizeIpv4(r: MatchResult): CharSequence {
        val ip = r.value
        return if (
            ip in keepIps || ip.startsWith("198.18.") || ip.startsWith("10.") ||
            ip.startsWith("192.168.")
        ) ip else "${r.groupValues[1]}.${r.groupValues[2]}.x.x"
    }

    private val ipv4 = Regex("\\b(\\d{1,3})\\.(\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\b")

    private val urlPath = Regex("(https?://[^/\\s]+)/[^\\s\"']+")

    /**
     * The order of steps matters. Secrets and config links go first, so their hosts and paths
     * never reach the later passes. Next the URL path after the host is cut, then IPv6 is masked,
     * and IPv4 comes last.
     */
    fun sanitize(msg: String): String = ipv4.replace(
        maskIpv6(urlPath.replace(LogRedactor.secrets(msg)) { it.groupValues[1] + "/…" })
    ) { sanitizeIpv4(it) }

    private fun write(level: String, cat: String, raw: String) {
        // Единственная точка, откуда лог попадает наружу (logcat + файл):
        // всё маскируем здесь.
        val msg = sanitize(raw)
        // Logcat receives the already sanitized text. DEBUG and INFO both go to Log.i.
        when (level) {
            "ERROR" -> Log.e("Hammer/$cat", msg)
            "WARN" -> Log.w("Hammer/$cat", msg)
            else -> Log.i("Hammer/$cat", msg)
        }

        // Before init() no file is set, so the line goes only to logcat.
        val f = file ?: return
        // The timestamp is taken on the calling thread, so the file keeps call order even though
        // writing is deferred.
        val now = synchronized(fmt) { fmt.format(Date()) }
        val line = "[$now] [$cat] $level: $msg\n"
        // Запись идёт на executor — вызывающий поток не ждёт файла.
        io.execute {
            // I/O errors are swallowed, so a failed write loses that line and never throws into
            // the caller.
            runCatching {
                // Ротация: оставляем последнюю половину, начиная с целой строки.
                if (f.exists() && f.length() > MAX_BYTES) {
                    // Once the file is over 524288 bytes, only the last 262144 characters are
                    // kept. Text up to the first newline is dropped so the file starts on a whole
                    // line.
                    val tail = f.readText().takeLast(MAX_BYTES / 2)
                    f.writeText(tail.substringAfter('\n'))
                }
                f.appendText(line)
            }
        }
    }

    /**
     * Полный лог = все `.log`-файлы каталога, склеенные по временной метке в
     * начале строки (формат `[HH:mm:ss.SSS]`) — так события разных процессов
     * читаются единой хронологией. Каждая строка помечается именем файла.
     */
    fun readAll(context: Context): String {
        val dir = logDir(context)
        // listFiles returns null when the directory is missing, and then the result is an empty
        // string.
        val src = dir.listFiles { f -> f.name.endsWith(".log") } ?: return ""
        return src
            .flatMap { f ->
                runCatching { f.readLines() }.getOrDefault(emptyList()).map { f.nameWithoutExtension to it }
            }
            .sortedBy { it.second.take(14) } // 14 = "[HH:mm:ss.SSS]"
            .joinToString("\n") { "[${it.first}] ${it.second}" }
    }

    /**
     * Последние [n] непустых строк единого лога, пропущенные через LogRedactor.
     */
    fun tail(context: Context, n: Int): List<String> =
        readAll(context).lines()
            .filter { it.isNotBlank() }
            .takeLast(n)
            .map { LogRedactor.redact(it) }

    /** Сырые строки tunnel.log — для клипборда «события тоннеля» в шторке. */
    fun tunnelEvents(context: Context, n: Int): List<String> {
        val f = java.io.File(logDir(context), "tunnel.log")
        return runCatching { f.readLines() }.getOrDefault(emptyList()).filter { it.isNotBlank() }.takeLast(n)
            .map { LogRedactor.redact(it) }
    }

    /** Очищает все файлы в каталоге логов. */
    fun clear(context: Context) {
        // Files are emptied rather than deleted, so any path stored by init() stays valid.
        logDir(context).listFiles()?.forEach { runCatching { it.writeText("") } }
    }
}
