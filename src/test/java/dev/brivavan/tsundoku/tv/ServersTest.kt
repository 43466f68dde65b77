/*
 * Checks the saved-server rules of Servers over a PrefsKeyValue on the Robolectric application's
 * SharedPreferences. Most checks read back through a freshly built Servers, so passing shows each
 * change reached the shared store and not just one object's memory. The tests cover adding,
 * matching, naming, reordering, last-used tracking and forgetting.
 */
package dev.brivavan.tsundoku.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The saved-server rules, kept through the app's own SharedPreferences store. */
@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * Each call builds a new Servers over the same application preferences, so what one instance
     * writes the next can read.
     */
    private fun servers() = Servers(PrefsKeyValue(RuntimeEnvironment.getApplication()))

    @Test
    fun addsRenamesAndKeepsThemAcrossStarts() {
        val s = servers()
        assertTrue(s.add("A:1"))
        // Refused because the test expects it to be the same server as "A:1", with scheme, case
        // and path not counting.
        assertFalse(s.add("http://a:1/web"))
        assertFalse(s.add(" "))
        assertTrue(s.add("http://b:2"))
        // Lookup ignores the path and host case; with no name set, shown falls back to "a:1".
        assertEquals("a:1", s.find("http://A:1/x")?.shown)
        assertTrue(s.rename("http://a:1", "  Den  "))
        // Renaming to the name already held returns false.
        assertFalse(s.rename("http://a:1", "Den"))
        // Per the expected JSON, named trims and uppercases to "ATTIC", while rename keeps case.
        assertTrue(s.named("http://b:2", " attic "))
        assertFalse(s.rename("http://c:3", "x"))
        assertEquals(
            """[{"origin":"http://a:1","name":"Den","shown":"Den"},{"origin":"http://b:2","name":"ATTIC","shown":"ATTIC"}]""",
            servers().toJson(),
        )
        // A blank name still returns true but clears the name to null.
        assertTrue(s.rename("http://a:1", " "))
        assertNull(servers().find("http://a:1")?.name)
    }

    @Test
    fun movesAndForgets() {
        val s = servers()
        listOf("http://a", "http://b", "http://c").forEach { s.add(it) }
        // The moved entry takes the target's index: c leaves [a,b,c], giving [a,b], then goes in
        // at a's index 0, giving [c,a,b].
        assertTrue(s.move("http://c", "http://a"))
        assertEquals(listOf("http://c", "http://a", "http://b"), servers().all().map { it.origin })
        // From [c,a,b], c leaves to give [a,b] and goes in at b's former index 2, giving [a,b,c].
        assertTrue(s.move("http://c", "http://b"))
        assertEquals(listOf("http://a", "http://b", "http://c"), s.all().map { it.origin })
        assertFalse(s.move("http://a", "http://a"))
        assertFalse(s.move("http://a", "http://z"))
        assertTrue(s.visited("http://b/web/index.html"))
        // Visiting the server that is already last used reports false.
        assertFalse(s.visited("http://b"))
        assertFalse(s.visited("http://z"))
        assertEquals("http://b", servers().lastUsed()?.origin)
        assertTrue(s.forget("http://b"))
        assertFalse(s.forget("http://b"))
        // Forgetting the last-used server also clears lastUsed.
        assertNull(servers().lastUsed())
        assertEquals(listOf("http://a", "http://c"), servers().all().map { it.origin })
    }
}
