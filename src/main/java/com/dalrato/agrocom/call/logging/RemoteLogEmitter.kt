/*
 * Buffers log events in a bounded deque and uploads them as JSON arrays from one background
 * thread. emit builds an event from device details, enqueues it and schedules a flush, but only
 * when uploading is enabled and an SDK context exists. flush drains up to BATCH_SIZE events and
 * posts them to the configured base URL. If posting throws, the batch goes back to the front of
 * the queue; otherwise another flush is scheduled while events remain. The single-thread executor
 * keeps posts sequential, so batches leave in queue order.
 */
package com.dalrato.agrocom.call.logging

import android.util.Log
import com.dalrato.agrocom.call.config.ManifestConfig
import com.dalrato.agrocom.call.init.SdkContext
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque

/**
 * 리모트 로그 큐 + 일괄 전송기.
 *
 * [emit] 을 호출하면 큐에 쌓이고, 모아서 backend [ENDPOINT_PATH] 에 POST 한다.
 *
 * 설계 원칙 — "로그가 통화 로직을 절대 망가뜨리지 않는다":
 *   - [emit] 은 항상 non-blocking. 큐가 가득 차면 가장 오래된 항목을 버린다.
 *   - 전송 중 예외가 나면 warn 로그 후 배치를 큐 앞쪽으로 되돌린다.
 *   - 서버가 2xx 가 아닌 응답을 주면 warn 로그만 남기고 배치는 버린다.
 *
 * 활성화: [enabled] 가 true 일 때만 동작. false 면 완전한 no-op.
 */
object RemoteLogEmitter {

    private const val RAW_TAG = "CallSDK-RemoteLog"

    /** backend 인제스트 엔드포인트. */
    private const val ENDPOINT_PATH = "/api/v1/logs"

    /** 큐 상한. 초과 시 가장 오래된 항목 폐기. */
    private const val MAX_QUEUE = 300

    /** 한 POST 에 묶는 최대 건수. */
    private const val BATCH_SIZE = 20

    private const val TIMEOUT_MS = 10_000

    /** 각 로그 이벤트에 appVersion 으로 실리는 SDK 버전. */
    private const val SDK_VERSION = "0.3.1"

    /** 로그 업로드 on/off. */
    @Volatile
    var enabled: Boolean = false

    /**
     * The capacity bound makes offer return false when the queue is full, which is how emit
     * detects overflow.
     */
    private val queue = LinkedBlockingDeque<LogEvent>(MAX_QUEUE)
    private val io = Executors.newSingleThreadExecutor()
    /**
     * The flag is set before a task is submitted and cleared when that task starts. Events emitted
     * while a task waits in the executor add no duplicate task, but events emitted during a
     * running flush can schedule the next one.
     */
    @Volatile private var flushScheduled = false

    /**
     * 큐에만 적재하고 best-effort 로 플러시를 예약.
     * 어떤 상황에서도 예외를 던지지 않는다.
     */
    fun emit(
        level: LogLevel,
        tag: String,
        message: String,
        callId: String? = null,
        throwable: Throwable? = null,
        payload: Map<String, Any?> = emptyMap(),
    ) {
        if (!enabled) return
        val ctx = SdkContext.get() ?: return
        // Any exception while gathering device details drops this event instead of reaching the
        // caller.
        val event = runCatching {
            LogEvent(
                level = level,
                tag = tag,
                message = message,
                deviceName = DeviceContext.deviceName(),
                deviceType = DeviceContext.deviceType(ctx),
                localIp = DeviceContext.localIp(),
                appVersion = SDK_VERSION,
                osVersion = DeviceContext.osVersion(),
                callId = callId,
                error = throwable?.stackTraceToString(),
                payload = payload,
            )
        }.getOrNull() ?: return

        // 오버플로면 가장 오래된 걸 버리고 넣는다(최신 상태가 더 가치 있음).
        if (!queue.offer(event)) {
            queue.pollFirst()
            queue.offer(event)
        }
        scheduleFlush()
    }

    private fun scheduleFlush() {
        if (flushScheduled) return
        flushScheduled = true
        io.execute {
            flushScheduled = false
            flush()
        }
    }

    /** 큐에서 BATCH_SIZE 건씩 꺼내 순차 전송. 실패 시 큐 앞쪽으로 되돌려 다음 플러시 때 재시도. */
    private fun flush() {
        val ctx = SdkContext.get() ?: return
        // A config load failure is treated like a blank URL. Returning here leaves the events
        // queued until a later emit schedules another flush.
        val baseUrl = runCatching { ManifestConfig.load(ctx).apiBaseUrl }.getOrElse { "" }
        if (baseUrl.isBlank()) return

        val batch = ArrayList<LogEvent>(BATCH_SIZE)
        // Example: with 45 events queued, this takes 20, success reschedules for the next 20, and
        // a third task takes the last 5.
        while (batch.size < BATCH_SIZE) {
            val event = queue.pollFirst() ?: break
            batch.add(event)
        }
        if (batch.isEmpty()) return

        // Only exceptions such as connect, timeout or I/O errors count as failure. A non-2xx
        // response returns normally from post, so that batch counts as handled.
        val ok = runCatching { post(baseUrl, batch) }.onFailure { e ->
            Log.w(RAW_TAG, "flush failed, will retry later (${batch.size} events): ${e.message}")
        }.isSuccess

        if (!ok) {
            // 실패분은 순서를 보존하며 큐 앞으로 복귀(큐가 가득 차면 되돌리지 못한 항목은 버려짐).
            for (i in batch.indices.reversed()) {
                queue.offerFirst(batch[i])
            }
            return
        }
        // 성공 — 큐에 더 남아 있으면 이어서 플러시(현재 io 태스크가 끝난 뒤 새 태스크로).
        if (queue.isNotEmpty()) scheduleFlush()
    }

    /**
     * Each event is serialized through toJson into one array, sent as a UTF-8 body.
     */
    private fun post(baseUrl: String, batch: List<LogEvent>) {
        val arr = JSONArray()
        batch.forEach { arr.put(it.toJson()) }
        val body = arr.toString()

        val conn = (URL("$baseUrl$ENDPOINT_PATH").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request and waits for the status, bounded by
            // readTimeout.
            val code = conn.responseCode
            if (code !in 200..299) {
                // 서버 거부. 로그 후 포기한다(배치는 이미 큐에서 빠져나옴).
                Log.w(RAW_TAG, "POST $ENDPOINT_PATH -> HTTP $code (${batch.size} events)")
            }
        } finally {
            // Runs even when writing the body throws, so the connection is released on every path.
            conn.disconnect()
        }
    }
}
