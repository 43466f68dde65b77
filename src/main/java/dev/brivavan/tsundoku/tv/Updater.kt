/*
 * Runs the app's self-update as a sequence of states the page can read. check fetches and opens
 * the manifest, download fetches the offered file and compares its length and SHA-256 with the
 * manifest entry, and install streams the kept file into a PackageInstaller session. check and
 * download run their network work on the single io executor, while install runs on the caller's
 * thread. Every result is published through answer, so a step whose attempt number has been
 * overtaken leaves state alone. download needs OFFERED and install needs DOWNLOADED with a kept
 * file, and the installer's verdict arrives as a broadcast to a receiver registered for each
 * install.
 */
package dev.brivavan.tsundoku.tv

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Updates the app from the signed release manifest at `<base>/manifest.json`: [check] finds what
 * it offers, [download] fetches and verifies the file, [install] hands it to the system. Network
 * work runs off the caller's thread; [state] tells the page where it stands.
 */
class Updater(
    private val context: Context,
    private val form: Form,
    private val base: String,
    private val io: ExecutorService = Executors.newSingleThreadExecutor(),
) {
    /**
     * The id strings are what toJson sends to the page as "step".
     */
    enum class Step(val id: String) {
        CHECKING("checking"), CURRENT("current"), OFFERED("offered"), DOWNLOADING("downloading"),
        DOWNLOADED("downloaded"), INSTALLING("installing"), REFUSED("refused"), FAILED("failed"),
    }

    /** Where the update stands, with the release when one is known. */
    data class State(val step: Step, val release: ReleaseCheck.Release? = null, val reason: String? = null) {
        /**
         * Builds JSON by hand with json() quoting each value: State(CURRENT) alone gives
         * {"step":"current"}, and version, date, notes, file and reason appear only when known.
         */
        fun toJson(): String {
            val fields = mutableListOf("\"step\":${json(step.id)}")
            release?.let {
                fields += "\"version\":${json(it.version)}"
                fields += "\"date\":${json(it.date)}"
                fields += "\"notes\":${json(it.notes)}"
                it.apk?.let { apk -> fields += "\"file\":${json(apk.name)}" }
            }
            reason?.let { fields += "\"reason\":${json(it)}" }
            return fields.joinToString(",", "{", "}")
        }
    }

    /** Null until the first [check]. */
    @Volatile
    var state: State? = null
        private set

    /**
     * Numbers each begun step; its monitor also guards every write to state.
     */
    private val attempts = Attempts()
    /**
     * The verified download, set only after its hash matched; install does nothing while it is
     * null.
     */
    private var file: File? = null

    /** Starts a step; only the latest one started may change [state] when it ends. */
    private fun begin(now: State): Int = synchronized(attempts) {
        state = now
        attempts.begin()
    }

    private fun answer(attempt: Int, next: () -> State) {
        // next is evaluated only when Attempts still accepts this number, so a stale result is
        // dropped without touching state.
        synchronized(attempts) { attempts.answer(attempt) { state = next() } }
    }

    /** Fetches the manifest and offers its release when it is newer than this build. */
    fun check() {
        // State turns CHECKING at once on the caller's thread, before the request starts.
        val attempt = begin(State(Step.CHECKING))
        io.execute {
            val next = try {
                // trimEnd removes every trailing slash, so a base ending in "/" or "//" still
                // yields <base>/manifest.json.
                when (val opened = ReleaseCheck.open(fetch("${base.trimEnd('/')}/manifest.json"), form)) {
                    is ReleaseCheck.Opened.Refused -> State(Step.REFUSED, reason = opened.reason)
                    is ReleaseCheck.Opened.Ok ->
                        if (Versions.newer(opened.release.version, BuildConfig.VERSION_NAME)) {
                            // Offered only when Versions reads the release as newer than this
                            // build; an equal, older or unreadable version is CURRENT.
                            State(Step.OFFERED, opened.release)
                        } else {
                            State(Step.CURRENT, opened.release)
                        }
                }
            } catch (e: Exception) {
                // Network, parse and timeout errors all land here; the exception's text becomes
                // the reason in toJson.
                State(Step.FAILED, reason = e.toString())
            }
            answer(attempt) { next }
        }
    }

    /** Downloads the offered release's file and keeps it only when it is the one the manifest
     *  signed. */
    fun download() {
        // Does nothing unless a check offered a release with a file entry.
        val offered = state?.takeIf { it.step == Step.OFFERED } ?: return
        val release = offered.release ?: return
        val apk = release.apk ?: return
        val attempt = begin(State(Step.DOWNLOADING, release))
        io.execute {
            // Downloads go to an updates folder in the app's cache, named after the manifest's
            // file name.
            val target = File(File(context.cacheDir, "updates").apply { mkdirs() }, apk.name)
            val next = try {
                val digest = MessageDigest.getInstance("SHA-256")
                // The digest is computed while bytes stream to disk, so the file is read once.
                DigestInputStream(connect(ReleaseCheck.fileUrl(base, release.version, apk)).inputStream, digest).use { input ->
                    target.outputStream().use { input.copyTo(it) }
                }
                // Lowercase hex, two characters per byte, for comparison with the manifest's hash.
                val sha = digest.digest().joinToString("") { "%02x".format(it) }
                // The length on disk and the hash both go to the manifest entry; a mismatch
                // deletes the file so install can never find it.
                if (ReleaseCheck.matches(apk, target.length(), sha)) {
                    file = target
                    State(Step.DOWNLOADED, release)
                } else {
                    target.delete()
                    State(Step.FAILED, release, "the file is not the one the manifest signed")
                }
            } catch (e: Exception) {
                // A failed or partial download is removed from the cache.
                target.delete()
                State(Step.FAILED, release, e.toString())
            }
            answer(attempt) { next }
        }
    }

    /** Hands the downloaded file to the system's package installer. */
    fun install() {
        val downloaded = state?.takeIf { it.step == Step.DOWNLOADED } ?: return
        val apk = file ?: return
        val attempt = begin(State(Step.INSTALLING, downloaded.release))
        // Runs on the caller's thread; writing the session copies the whole file there.
        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // The session id also serves as the PendingIntent request code, so each install gets
            // its own broadcast.
            val id = installer.createSession(params)
            installer.openSession(id).use { session ->
                session.openWrite(apk.name, 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // fsync flushes the written bytes before the session is committed.
                    session.fsync(out)
                }
                // The receiver is registered before commit, so the first status broadcast has a
                // listener.
                listen(attempt, downloaded)
                // From S a PendingIntent must declare mutability; it is mutable so the installer
                // can add its status extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // setPackage restricts the status broadcast to this app.
                val done = Intent(ACTION).setPackage(context.packageName)
                session.commit(PendingIntent.getBroadcast(context, id, done, flags).intentSender)
            }
        } catch (e: Exception) {
            // Any error setting up or committing the session ends the attempt as FAILED with the
            // error text.
            answer(attempt) { State(Step.FAILED, downloaded.release, e.toString()) }
        }
    }

    /** Hears the installer: it asks the user to confirm, or reports a failure. */
    private fun listen(attempt: Int, downloaded: State) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // A missing status extra counts as failure.
                when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                    // The user must confirm: the installer's intent is started from a non-activity
                    // context, hence NEW_TASK, and the receiver stays registered for the final
                    // status.
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                        c.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    // On success state stays at INSTALLING.
                    PackageInstaller.STATUS_SUCCESS -> c.unregisterReceiver(this)
                    else -> {
                        c.unregisterReceiver(this)
                        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
                        // The failure reaches state only while this install is still the latest
                        // attempt.
                        answer(attempt) { State(Step.FAILED, downloaded.release, message) }
                    }
                }
            }
        }
        // From Tiramisu a runtime receiver must state whether it is exported; this one is not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, IntentFilter(ACTION))
        }
    }

    /** A connection to [url] that answered 2xx; any other answer throws. */
    private fun connect(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        // Reading responseCode performs the request, after both timeouts are set, so a non-2xx
        // answer throws before any body is read.
        if (conn.responseCode !in 200..299) throw java.io.IOException("HTTP ${conn.responseCode}")
        return conn
    }

    /**
     * The whole manifest is read into memory as UTF-8.
     */
    private fun fetch(url: String): String = connect(url).inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }

    private companion object {
        const val ACTION = "dev.brivavan.tsundoku.tv.INSTALLED"
        /**
         * Used for both the connect and the read timeout.
         */
        const val TIMEOUT_MS = 10_000
    }
}
