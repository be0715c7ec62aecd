/*
 * Reads and writes string and boolean settings in one private SharedPreferences file; apply
 * updates memory at once and disk later, and clear drops every key, the token included.
 */
package bf.lebinaire.wabackup

import android.content.Context

/** Jeton du compte et réglages de l'application (SharedPreferences). */
object Prefs {
    private fun sp(c: Context) = c.getSharedPreferences("wab", Context.MODE_PRIVATE)
    fun s(c: Context, key: String, def: String = ""): String = sp(c).getString(key, def) ?: def
    fun b(c: Context, key: String, def: Boolean = false): Boolean = sp(c).getBoolean(key, def)
    fun put(c: Context, key: String, v: String) = sp(c).edit().putString(key, v).apply()
    fun put(c: Context, key: String, v: Boolean) = sp(c).edit().putBoolean(key, v).apply()
    fun clear(c: Context) = sp(c).edit().clear().apply()
}
