/*
 * Backs the saved-server store with the private "pairing" SharedPreferences, writing each put or
 * remove synchronously through commit, so the change is stored before the call returns.
 */
package dev.brivavan.tsundoku.tv

import android.content.Context
import android.content.SharedPreferences

/** [Servers.KeyValue] backed by the "pairing" SharedPreferences. */
class PrefsKeyValue(context: Context) : Servers.KeyValue {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("pairing", Context.MODE_PRIVATE)

    /**
     * Null when the key was never stored or was removed.
     */
    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }
}
