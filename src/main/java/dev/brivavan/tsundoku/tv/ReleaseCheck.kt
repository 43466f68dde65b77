package dev.brivavan.tsundoku.tv

import java.security.MessageDigest

import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec

import org.json.JSONObject

/**
 * Decides what an update check found in a release manifest. Kept apart from
 * the download and install code so the decision is testable on its own.
 *
 * The manifest is signed with an Ed25519 key, and this build trusts the public
 * half in [RELEASE_KEY]. A manifest that carries no signature, or one the key
 * did not make, is refused.
 */
object ReleaseCheck {

    /**
     * apk is null when the manifest lists no entry for the chosen form. That is still a release,
     * not a refusal.
     */
    data class Release(
        val version: String,
        val date: String,
        val notes: String,
        val apk: ReleaseFile?,
    )

    data class ReleaseFile(val name: String, val size: Long, val sha256: String)

    sealed class Opened {
        data class Ok(val release: Release) : Opened()
        data class Refused(val reason: String) : Opened()
    }

    /**
     * Checks the manifest's signature and contents and answers with the
     * release, or with the reason to refuse it. The signature lives OUTSIDE
     * the signed bytes and is checked FIRST, against exactly the bytes it was
     * made over -- which is why both arrive here as text rather than as a
     * parsed tree.
     *
     * [form] picks the `tv` or the `app` entry of `files.android`.
     */
    fun open(
        text: String,
        form: Form,
        key: String = RELEASE_KEY,
    ): Opened {
        val outer = try {
            JSONObject(text)
        } catch (e: Exception) {
            return Opened.Refused("not JSON")
        }
        // Both must be strings. The signature covers the manifest's exact text, so a manifest
        // given as a nested object cannot be checked and is refused.
        val manifest = outer.opt("manifest") as? String
        val signature = outer.opt("signature") as? String
        if (manifest == null || signature == null) {
            return Opened.Refused("not a signed manifest")
        }
        // The signature is checked before the manifest is parsed, so nothing from unsigned content
        // is ever read.
        if (!verify(manifest, signature, key)) {
            return Opened.Refused("the signature is not the release key's")
        }
        val root = try {
            JSONObject(manifest)
        } catch (e: Exception) {
            return Opened.Refused("the manifest is not JSON")
        }
        // A missing version reads as "", which the pattern rejects.
        val version = root.optString("version")
        if (!VERSION.matches(version)) {
            return Opened.Refused("no version")
        }
        // Only presence is required here. optString below turns any value into text.
        if (!root.has("notes") || !root.has("date")) {
            return Opened.Refused("no notes or date")
        }

        val android = root.optJSONObject("files")?.optJSONObject("android")
        // A missing files, android or form entry leaves apk null. Only an entry that is present
        // but bad refuses the whole manifest.
        val chosen = android?.optJSONObject(if (form == Form.TV) "tv" else "app")
        val apk = chosen?.let {
            fileOf(it) ?: return Opened.Refused("a file entry is malformed")
        }

        return Opened.Ok(
            Release(
                version = version,
                date = root.optString("date"),
                notes = root.optString("notes"),
                apk = apk,
            ),
        )
    }

    /** The release key, as the base64 of its raw Ed25519 public key. */
    const val RELEASE_KEY = "Hlve1oAMzIIHVslirdojPxPNwaqQwwNcWLQmUijh8q0="

    /**
     * Verifies an Ed25519 signature: the base64 of the signature made with the
     * base64-encoded raw [key], over the raw UTF-8 bytes of `manifest`. Any
     * failure to decode or verify answers false.
     */
    fun verify(manifest: String, signature: String, key: String): Boolean = try {
        // A key or signature that does not decode answers false, like any failure thrown below.
        val publicKey = B64.decode(key) ?: return false
        val sig = B64.decode(signature) ?: return false
        val spec = EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519)
        val engine = EdDSAEngine(MessageDigest.getInstance(spec.hashAlgorithm))
        engine.initVerify(EdDSAPublicKey(EdDSAPublicKeySpec(publicKey, spec)))
        engine.update(manifest.toByteArray(Charsets.UTF_8))
        engine.verify(sig)
    } catch (e: Exception) {
        false
    }

    private fun fileOf(o: JSONObject): ReleaseFile? {
        val name = o.optString("name")
        // The -1 default makes a missing or non-numeric size fail the size check.
        val size = o.optLong("size", -1L)
        val sha256 = o.optString("sha256")
        if (!NAME.matches(name) || size <= 0 || !SHA.matches(sha256)) return null
        return ReleaseFile(name, size, sha256)
    }

    /** Where `file` lives for `version`: `base/version/name`. */
    fun fileUrl(base: String, version: String, file: ReleaseFile): String =
        "${base.trimEnd('/')}/$version/${file.name}"

    /** Whether a file of `size` and `sha256` is the file the manifest signed: size and SHA-256 both. */
    fun matches(file: ReleaseFile, size: Long, sha256: String): Boolean =
        size == file.size && sha256.lowercase() == file.sha256

    // version names are YYYY.MM.DD[.n]
    private val VERSION = Regex("""^\d{4}\.\d{2}\.\d{2}(\.\d+)?$""")

    // a plain file name, with no path separators
    private val NAME = Regex("""^[\w.-]+$""")

    /**
     * Lowercase only. matches() lowercases the measured digest before comparing, so both sides
     * agree.
     */
    private val SHA = Regex("""^[0-9a-f]{64}$""")
}
