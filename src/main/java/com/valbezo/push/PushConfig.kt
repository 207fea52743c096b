package com.valbezo.push

import org.json.JSONObject

// Parses the configuration JSON; interval and lead are normalized on read.
object PushConfig {
    data class Parsed(val token: String, val url: String, val interval: Int, val lead: Int)

    // Returns null for malformed JSON, an invalid token or a disallowed URL.
    fun parse(json: String): Parsed? = try {
        val o = JSONObject(json)
        val token = o.optString("token", "")
        /**
         * An explicit empty "url" falls back to the default instead of failing the host check.
         */
        val url = o.optString("url", PushLogic.DEFAULT_URL).ifEmpty { PushLogic.DEFAULT_URL }
        val interval = PushLogic.validInterval(o.optInt("intervalMinutes", PushLogic.DEFAULT_INTERVAL))
        /**
         * A lead of 90 becomes 60; an interval outside INTERVALS becomes the default.
         */
        val lead = o.optInt("leadMinutes", PushLogic.DEFAULT_LEAD).coerceIn(0, 60)
        if (PushLogic.isValidToken(token) && PushLogic.isAllowedUrl(url)) Parsed(token, url, interval, lead)
        else null
    } catch (e: Exception) {
        // Malformed JSON throws from JSONObject and yields null here.
        null
    }
}
