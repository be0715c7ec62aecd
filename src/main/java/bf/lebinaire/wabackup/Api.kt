package bf.lebinaire.wabackup

import android.content.Context
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Client du serveur de l'application (appels bloquants : à lancer hors du thread principal). */
object Api {
    /** Adresse du serveur ; la propriété système wab.base la remplace (serveur local). */
    val BASE: String get() = System.getProperty("wab.base") ?: "https://app.example"
    val http = OkHttpClient()

    /** ok : réponse 2xx ; j : corps JSON (vide sinon) ; err : "error" du corps ou cause de l'échec. */
    class Res(val ok: Boolean, val j: JSONObject, val err: String, val code: Int = 0)

    fun call(ctx: Context, method: String, path: String, body: JSONObject? = null, auth: Boolean = true): Res = try {
        val rb = body?.toString()?.toRequestBody("application/json".toMediaType())
            ?: if (method == "POST") ByteArray(0).toRequestBody() else null
        val req = Request.Builder().url(BASE + path).method(method, rb)
        if (auth) req.header("Authorization", "Bearer " + Prefs.s(ctx, "token"))
        http.newCall(req.build()).execute().use { r ->
            val j = try { JSONObject(r.body.string()) } catch (_: Exception) { JSONObject() }
            Res(r.isSuccessful, j, j.optString("error").ifBlank { if (r.isSuccessful) "" else "Erreur ${r.code}" }, r.code)
        }
    } catch (e: Exception) {
        Res(false, JSONObject(), e.message ?: "Réseau indisponible")
    }

    /** Télécharge vers f ; rend le code HTTP (-1 si le réseau échoue). */
    fun download(ctx: Context, path: String, f: File): Int = try {
        val req = Request.Builder().url(BASE + path).header("Authorization", "Bearer " + Prefs.s(ctx, "token")).build()
        http.newCall(req).execute().use { r ->
            if (r.code == 200) { f.parentFile?.mkdirs(); f.outputStream().use { r.body.byteStream().copyTo(it) } }
            r.code
        }
    } catch (_: Exception) { -1 }

    /** Recharge le profil ; un 401 signifie que le jeton n'est plus valable. */
    fun refreshMe(ctx: Context) {
        if (Prefs.s(ctx, "token").isEmpty()) return
        val r = call(ctx, "GET", "/api/me")
        if (r.ok) AppState.me.value = r.j else if (r.code == 401) AppState.loggedOut.value = true
    }
}
