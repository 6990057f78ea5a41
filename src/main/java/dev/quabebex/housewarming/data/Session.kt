package dev.quabebex.housewarming.data

import android.content.Context
import android.net.Uri

data class Session(val baseUrl: String, val partyId: String, val hostToken: String) {

    val guestUrl: String get() = "$baseUrl$partyId"

    fun save(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("base", baseUrl)
            .putString("party", partyId)
            .putString("token", hostToken)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("base").remove("party").remove("token")
            .apply()
    }

    companion object {
        private const val PREFS = "pq_session"

        /** Parse a host link of the form {base}/{marker}/{partyId}/{hostToken} into a Session. */
        fun parse(input: String): Session? {
            val trimmed = input.trim()
            val uri = runCatching { Uri.parse(trimmed) }.getOrNull() ?: return null
            if (uri.scheme != "http" && uri.scheme != "https") return null
            val segs = uri.pathSegments ?: return null
            val i = segs.indexOf("h")
            if (i < 0 || segs.size < i + 3) return null
            val partyId = segs[i + 1]
            val hostToken = segs[i + 2]
            if (partyId.isBlank() || hostToken.isBlank()) return null
            val prefix = segs.take(i).joinToString("/")
            val authority = "${uri.scheme}://${uri.authority}"
            val base = if (prefix.isBlank()) authority else "$authority/$prefix"
            return Session(baseUrl = base.trimEnd('/'), partyId = partyId, hostToken = hostToken)
        }

        // The configured server base URL ("{scheme}://{host}[/prefix]"). Empty / unset falls
        // back to the default server.
        fun server(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("server", null) ?: "https://housewarming.example"

        fun saveServer(context: Context, base: String) {
            val b = base.trim().trimEnd('/')
            val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            if (b.isBlank() || b == "https://housewarming.example") editor.remove("server") else editor.putString("server", b)
            editor.apply()
        }

        /** True when the configured server is the default one. */
        fun isDefaultServer(context: Context): Boolean = server(context) == "https://housewarming.example"

        /** Restore the persisted session, but only if it was created on the currently configured
         *  server — otherwise a session from one instance would be used against another. */
        fun load(context: Context): Session? {
            val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val base = p.getString("base", null) ?: return null
            val partyId = p.getString("party", null) ?: return null
            val hostToken = p.getString("token", null) ?: return null
            if (base != server(context)) return null
            return Session(base, partyId, hostToken)
        }
    }
}
