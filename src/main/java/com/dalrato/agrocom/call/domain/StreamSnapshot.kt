/*
 * Turns the server's stream JSON into an immutable snapshot, from either raw text or an already
 * parsed object. The text entry point parses the text and delegates to the object one, turning any
 * exception into a logged null. Optional scalar fields become null when the key is missing or JSON
 * null, and optional strings also become null when blank. Enum fields go through their own wire
 * lookups, and nested people, viewers and comments are parsed one element at a time, with a
 * missing array giving an empty list.
 */
package com.dalrato.agrocom.call.domain

import com.dalrato.agrocom.call.util.Logger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The full stream snapshot, parsed from the server's JSON.
 */
data class StreamSnapshot(
    val streamId: String,
    val title: String?,
    val visibility: StreamVisibility,
    val state: StreamState,
    val scheduledAt: Long?,
    val startedAt: Long?,
    val shareToken: String?,
    val channel: String,
    val cdnPlaybackUrl: String?,
    val host: StreamPerson?,
    val cohosts: List<StreamPerson>,
    val viewerCount: Int,
    val recentViewers: List<StreamViewer>,
    val yourRole: StreamRole,
    val comments: List<StreamComment>,
) {
    companion object {
        private const val TAG = "StreamSnapshot"
        /**
         * Invalid JSON text and a non-object array element both end here as a logged null.
         */
        fun fromJson(json: String): StreamSnapshot? = try {
            fromJson(JSONObject(json))
        } catch (e: Exception) { Logger.e(TAG, "fromJson(string) failed", e); null }

        /**
         * Throws if an array element is not an object. Example: {"streamId":"s1","channel":""}
         * yields channel "s1", viewerCount 0, a null host and empty lists.
         */
        fun fromJson(j: JSONObject): StreamSnapshot = StreamSnapshot(
            streamId = j.optString("streamId"),
            title = if (j.isNull("title")) null else j.optString("title").ifBlank { null },
            visibility = StreamVisibility.fromWire(j.optString("visibility")),
            state = StreamState.fromWire(j.optString("state")),
            scheduledAt = if (j.isNull("scheduledAt")) null else j.optLong("scheduledAt"),
            startedAt = if (j.isNull("startedAt")) null else j.optLong("startedAt"),
            shareToken = if (j.isNull("shareToken")) null else j.optString("shareToken").ifBlank { null },
            // A blank channel falls back to the stream id.
            channel = j.optString("channel").ifBlank { j.optString("streamId") },
            cdnPlaybackUrl = if (j.isNull("cdnPlaybackUrl")) null else j.optString("cdnPlaybackUrl").ifBlank { null },
            host = j.optJSONObject("host")?.let { StreamPerson.fromJson(it) },
            cohosts = persons(j, "cohosts"),
            viewerCount = j.optInt("viewerCount", 0),
            recentViewers = j.optJSONArray("recentViewers")?.let { arr ->
                (0 until arr.length()).map { StreamViewer.fromJson(arr.getJSONObject(it)) }
            } ?: emptyList(),
            yourRole = StreamRole.fromWire(j.optString("yourRole")),
            comments = j.optJSONArray("comments")?.let { arr ->
                (0 until arr.length()).map { StreamComment.fromJson(arr.getJSONObject(it)) }
            } ?: emptyList(),
        )

        private fun persons(j: JSONObject, key: String): List<StreamPerson> {
            // A missing key or a non-array value returns an empty list before any element is read.
            val arr: JSONArray = j.optJSONArray(key) ?: return emptyList()
            return (0 until arr.length()).map { StreamPerson.fromJson(arr.getJSONObject(it)) }
        }
    }
}
