package dev.brivavan.tsundoku.tv

import java.util.Locale
import org.json.JSONArray

/** The saved servers, in the user's order, and the last one used; each change is written through
 *  [KeyValue] at once. */
class Servers(private val store: KeyValue) {
    /** Where the list is kept. */
    interface KeyValue {
        fun get(key: String): String?
        fun put(key: String, value: String)
        fun remove(key: String)
    }

    /** A saved server: its origin and the name given to it, if any. */
    data class Server(val origin: String, val name: String?) {
        /** What the user sees: the name, else the origin without its scheme. */
        val shown: String get() = name ?: origin.substringAfter("://")
    }

    /** The list as saved; read afresh each time, so every Servers on one store agrees. */
    private fun load(): MutableList<Server> {
        val saved = runCatching { JSONArray(store.get(LIST) ?: "[]") }.getOrNull() ?: JSONArray()
        return (0 until saved.length()).mapNotNull { i ->
            val o = saved.optJSONObject(i) ?: return@mapNotNull null
            val origin = Address.originOf(o.optString("origin")) ?: return@mapNotNull null
            Server(origin, if (o.isNull("name")) null else o.optString("name"))
        }.distinctBy { it.origin }.toMutableList()
    }

    /** Saved in the form [toJson] gives; [load] reads back the origin and the name. */
    private fun save(list: List<Server>) = store.put(LIST, jsonOf(list))

    private fun jsonOf(list: List<Server>): String = list.joinToString(",", "[", "]") {
        """{"origin":${json(it.origin)},"name":${it.name?.let(::json) ?: "null"},"shown":${json(it.shown)}}"""
    }

    private fun List<Server>.indexOfOrigin(text: String): Int {
        val origin = Address.originOf(text) ?: return -1
        return indexOfFirst { it.origin == origin }
    }

    /** The saved server whose origin [text] names, or null. */
    @Synchronized
    fun find(text: String): Server? = load().let { it.getOrNull(it.indexOfOrigin(text)) }

    /** A copy of the list, in saved order. */
    @Synchronized
    fun all(): List<Server> = load()

    /** Saves [origin] at the end of the list; false when it is not an origin or already saved. */
    @Synchronized
    fun add(origin: String): Boolean {
        val accepted = Address.originOf(origin) ?: return false
        val list = load()
        if (list.indexOfOrigin(accepted) >= 0) return false
        list.add(Server(accepted, null))
        save(list)
        return true
    }

    /** Removes [origin], and forgets it as the last used; false when it is not saved. */
    @Synchronized
    fun forget(origin: String): Boolean {
        val list = load()
        val i = list.indexOfOrigin(origin)
        if (i < 0) return false
        val gone = list.removeAt(i)
        save(list)
        if (store.get(LAST) == gone.origin) store.remove(LAST)
        return true
    }

    /** Gives [origin] the trimmed [name]; a blank name clears it. */
    @Synchronized
    fun rename(origin: String, name: String): Boolean {
        val list = load()
        val i = list.indexOfOrigin(origin)
        if (i < 0) return false
        val given = name.trim().ifEmpty { null }
        if (list[i].name == given) return false
        list[i] = list[i].copy(name = given)
        save(list)
        return true
    }

    /** Stores the name a server gives itself, trimmed and upper-cased. */
    fun named(origin: String, name: String): Boolean = rename(origin, name.trim().uppercase(Locale.ROOT))

    /** Moves [from] to where [to] stands; false when either is not saved or they are one. */
    @Synchronized
    fun move(from: String, to: String): Boolean {
        val list = load()
        val i = list.indexOfOrigin(from)
        val j = list.indexOfOrigin(to)
        if (i < 0 || j < 0 || i == j) return false
        list.add(j, list.removeAt(i))
        save(list)
        return true
    }

    /** The saved server used last, or null. */
    @Synchronized
    fun lastUsed(): Server? = store.get(LAST)?.let(::find)

    /** Marks a saved [origin] as the last used. */
    @Synchronized
    fun visited(origin: String): Boolean {
        val server = find(origin) ?: return false
        if (store.get(LAST) == server.origin) return false
        store.put(LAST, server.origin)
        return true
    }

    /** The list as a JSON array of {"origin","name","shown"}, in saved order. */
    @Synchronized
    fun toJson(): String = jsonOf(load())

    private companion object {
        const val LIST = "servers"
        const val LAST = "last"
    }
}

/** [s] as a quoted JSON string literal. */
fun json(s: String): String {
    val out = StringBuilder("\"")
    for (c in s) {
        when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            // the line and paragraph separators are escaped like control characters
            '\u2028', '\u2029' -> out.append(String.format("\\u%04x", c.code))
            else -> if (c.code < 0x20) out.append(String.format("\\u%04x", c.code)) else out.append(c)
        }
    }
    return out.append('"').toString()
}
