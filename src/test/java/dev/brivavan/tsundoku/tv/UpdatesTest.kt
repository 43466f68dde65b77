/*
 * Signs release manifests with an Ed25519 key pair made per test and checks what ReleaseCheck.open
 * accepts or refuses under that key's public bytes. It also checks how the picked file, download
 * URL and size-and-hash match come out. Updater is then pointed at a LocalServer holding a
 * manifest signed with the test key, which it must refuse since it is never given that key. It is
 * also pointed at a dead address, where it must fail. settle waits out the CHECKING step, since
 * check finishes off the calling thread.
 */
package dev.brivavan.tsundoku.tv

import java.security.MessageDigest
import java.util.Base64
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Release manifests: what ReleaseCheck accepts under a key the test makes, and what the Updater
 *  does with a manifest the release key did not sign. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val pair = KeyPairGenerator().generateKeyPair()
    /**
     * The raw public key bytes, base64-encoded, are what ReleaseCheck.open takes as its key
     * argument.
     */
    private val key = Base64.getEncoder().encodeToString((pair.public as EdDSAPublicKey).abyte)
    private val sha = "ab".repeat(32)
    /**
     * One entry per form under "android", spliced into manifests so ReleaseCheck can pick the app
     * or tv file.
     */
    private val files = """"files":{"android":{"app":{"name":"app.apk","size":5,"sha256":"$sha"},"tv":{"name":"tv.apk","size":6,"sha256":"$sha"}}}"""

    /**
     * The signature covers the manifest text's exact bytes, and the envelope carries that text as
     * a string, so any edit to it breaks verification.
     */
    private fun signed(manifest: String): String {
        val engine = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
        engine.initSign(pair.private)
        engine.update(manifest.toByteArray())
        return """{"manifest":${json(manifest)},"signature":"${Base64.getEncoder().encodeToString(engine.sign())}"}"""
    }

    private fun open(manifest: String, form: Form = Form.MOBILE) = ReleaseCheck.open(signed(manifest), form, key)

    @Test
    fun releaseCheckOpensOnlyWhatTheKeySigned() {
        val text = """{"version":"2027.01.02","date":"2 Jan","notes":"n",$files}"""
        val release = (open(text) as ReleaseCheck.Opened.Ok).release
        assertEquals(ReleaseCheck.ReleaseFile("app.apk", 5, sha), release.apk)
        assertEquals("tv.apk", ((open(text, Form.TV) as ReleaseCheck.Opened.Ok).release.apk)?.name)
        // A manifest with no files still opens, with apk null.
        assertEquals(null, (open("""{"version":"2027.01.02","date":"d","notes":"n"}""") as ReleaseCheck.Opened.Ok).release.apk)
        assertEquals("https://u/2027.01.02/app.apk", ReleaseCheck.fileUrl("https://u/", release.version, release.apk!!))
        // Size must match exactly, while the hash compares regardless of letter case.
        assertTrue(ReleaseCheck.matches(release.apk!!, 5, sha.uppercase()))
        assertTrue(!ReleaseCheck.matches(release.apk!!, 6, sha))

        fun refused(opened: ReleaseCheck.Opened) = (opened as ReleaseCheck.Opened.Refused).reason
        // Without the key argument ReleaseCheck uses another key, so a test-signed manifest is
        // refused.
        assertEquals("the signature is not the release key's", refused(ReleaseCheck.open(signed(text), Form.MOBILE)))
        // Changing the signed text after signing makes the signature fail.
        assertEquals("the signature is not the release key's", refused(ReleaseCheck.open(signed(text).replace("2027", "2028"), Form.MOBILE, key)))
        // The manifest must be a JSON string; an object is refused.
        assertEquals("not a signed manifest", refused(ReleaseCheck.open("""{"manifest":{},"signature":"x"}""", Form.MOBILE, key)))
        assertEquals("not JSON", refused(ReleaseCheck.open("<html>", Form.MOBILE, key)))
        // A version not shaped like "2027.01.02" counts as missing.
        assertEquals("no version", refused(open("""{"version":"27.1.2","date":"d","notes":"n"}""")))
        assertEquals("no notes or date", refused(open("""{"version":"2027.01.02","notes":"n"}""")))
        // A file name with a path part is refused as malformed.
        assertEquals("a file entry is malformed", refused(open(text.replace("app.apk", "../app.apk"))))
    }

    /**
     * Polls every 20 ms for at most 15 seconds while CHECKING, then returns whatever state was
     * reached.
     */
    private fun settle(updater: Updater): String {
        val until = System.currentTimeMillis() + 15_000
        while (updater.state?.step == Updater.Step.CHECKING && System.currentTimeMillis() < until) Thread.sleep(20)
        return updater.state!!.toJson()
    }

    @Test
    fun updaterRefusesAManifestTheReleaseKeyDidNotSign() {
        val manifest = signed("""{"version":"2099.01.01","date":"d","notes":"n",$files}""").toByteArray()
        LocalServer(mapOf("/manifest.json" to (200 to manifest))).use {
            // Updater is given no key, so the manifest signed with the test key must be refused.
            val updater = Updater(RuntimeEnvironment.getApplication(), Form.MOBILE, it.origin + "/")
            updater.check()
            assertEquals("""{"step":"refused","reason":"the signature is not the release key's"}""", settle(updater))
        }
    }

    @Test
    fun updaterFailsOnADeadAddress() {
        val updater = Updater(RuntimeEnvironment.getApplication(), Form.MOBILE, LocalServer.dead())
        // Before check there is no state at all.
        assertEquals(null, updater.state)
        updater.check()
        // Only the prefix is checked, since the failure reason comes from the connection error.
        assertTrue(settle(updater).startsWith("""{"step":"failed","reason":"""))
    }
}
