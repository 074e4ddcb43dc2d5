/*
 * Fetches call data from the REST API on a private single-thread executor and passes each outcome
 * to the caller's callback on that worker thread. Each public method wraps its request in
 * runCatching, so configuration, auth, HTTP status and JSON parsing errors arrive as
 * Result.failure instead of being thrown. Every request goes through fetchEnvelope, which picks a
 * bearer token and returns the parsed response object; get and getArray then read its data field
 * as an object or an array. Requests run one at a time in submission order.
 */
package com.dalrato.agrocom.call.net

import android.content.Context
import com.dalrato.agrocom.call.config.ManifestConfig
import com.dalrato.agrocom.call.domain.CallCandidate
import com.dalrato.agrocom.call.domain.CallSnapshot
import com.dalrato.agrocom.call.session.AuthTokenStore
import com.dalrato.agrocom.call.util.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * 통화 REST 클라이언트 (HttpURLConnection 직접). 통화 조회/후보 검색.
 *
 * 인증은 RtcAuthClient 의 RTC 토큰을 우선 시도하고, 부재 시 [AuthTokenStore] 토큰으로 fallback.
 *
 * 자체 ExecutorService 로 호출하며, 콜백은 같은 워커 스레드에서 호출된다.
 */
class CallRestClient(context: Context) {

    private val appContext = context.applicationContext
    private val io = Executors.newSingleThreadExecutor()

    /**
     * The getter calls ManifestConfig.load on every access instead of caching, so each request
     * sees the configuration current at that moment.
     */
    private val baseUrl: String
        get() = ManifestConfig.load(appContext).apiBaseUrl

    /** 현재 active 통화. envelope 의 data 가 null 이면 null. */
    fun activeCall(onResult: (Result<CallSnapshot?>) -> Unit) {
        io.execute {
            onResult(
                runCatching {
                    // A null data field yields Result.success(null), not a failure.
                    get("/api/v1/calls/active")?.let(CallSnapshot::fromJson)
                }
            )
        }
    }

    /** callId 의 통화 metadata. */
    fun call(callId: String, onResult: (Result<CallSnapshot?>) -> Unit) {
        io.execute {
            onResult(
                runCatching {
                    get("/api/v1/calls/$callId")?.let(CallSnapshot::fromJson)
                }
            )
        }
    }

    /**
     * 부재중 통화 후보 검색. response.data 배열을 List 로 반환한다.
     */
    fun candidates(callId: String, page: Int, limit: Int, onResult: (Result<List<CallCandidate>>) -> Unit) {
        io.execute {
            onResult(
                runCatching {
                    // If data is missing or not an array, items is null and the callback receives an
                    // empty list.
                    val items = getArray("/api/v1/calls/$callId/candidates?page=$page&limit=$limit")
                    buildList {
                        if (items != null) {
                            for (i in 0 until items.length()) {
                                add(CallCandidate.fromJson(items.getJSONObject(i)))
                            }
                        }
                    }
                }
            )
        }
    }

    // --- HTTP helpers ---

    private fun get(path: String): JSONObject? {
        val envelope = fetchEnvelope(path)
        // isNull is true both for an absent key and for a JSON null. A data value that is not an
        // object also gives null through optJSONObject.
        return if (envelope.isNull("data")) null else envelope.optJSONObject("data")
    }

    private fun getArray(path: String): JSONArray? {
        // optJSONArray returns null when data is absent or is not an array.
        return fetchEnvelope(path).optJSONArray("data")
    }

    /**
     * GET [path] 를 수행해 envelope(`{data:...}`) JSONObject 를 반환한다.
     *
     * 인증은 RtcAuthClient 토큰으로 시도하고, 부재 시 AuthTokenStore 토큰으로 fallback 한다.
     * 실패는 예외로 전파해 호출부 runCatching 이 잡도록 한다.
     */
    private fun fetchEnvelope(path: String): JSONObject {
        // Read once, so the check and the URL below come from the same config load.
        val base = baseUrl
        if (base.isBlank()) throw IllegalStateException("API_BASE_URL not configured (manifest meta-data)")

        val token = bearer()
        // When neither source yields a token, this throws before any connection is opened.
        if (token.isNullOrBlank()) {
            throw IllegalStateException("no auth (bind device or set token)")
        }

        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
        }
        return try {
            val code = conn.responseCode
            // errorStream can be null; the safe call and orEmpty then turn raw into an empty
            // string.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val raw = stream?.use { it.reader().buffered().readText() }.orEmpty()
            Logger.d(TAG, "GET $path → $code")
            if (code !in 200..299) {
                // Only the first 200 characters of the error body go into the message.
                throw RuntimeException("GET $path failed: HTTP $code ${raw.take(200)}")
            }
            // A 2xx body that is not a JSON object throws JSONException, which the caller's
            // runCatching turns into a failure.
            JSONObject(raw)
        } finally {
            conn.disconnect()
        }
    }

    internal companion object {
        private const val TAG = "CallRestClient"
        /**
         * Applied separately to connect and to read, so one request can wait up to about 30
         * seconds.
         */
        private const val TIMEOUT_MS = 15000

        /** The bearer for the backend, also used by CallManager and StreamManager to connect. Blocking. */
        fun bearer(): String? {
            // RTC 토큰을 만료 임박이면 갱신 후 취하고, 없으면 fallback 토큰을 갱신 후 사용한다.
            val rtcToken = RtcAuthClient.ensureFreshToken()
            // The fallback source is consulted only when the RTC token is null or blank. Example:
            // with a null RTC token, TokenRefresher.ensureFresh runs and AuthTokenStore.token is
            // used.
            return if (!rtcToken.isNullOrBlank()) {
                rtcToken
            } else {
                TokenRefresher.ensureFresh()
                AuthTokenStore.token
            }
        }
    }
}
