package com.calbera.mvmonitor

import com.facebook.react.modules.network.OkHttpClientProvider
import com.renmetro.Dashboard.BuildConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

/**
 * Posts the events as one JSON body to BuildConfig.TELEMETRY_URL on OkHttp's own threads. Enums go
 * by name and null fields are left out (JSONObject.put drops a null). onSuccess runs only for a 2xx
 * answer, so after a failed connection or any other status the caller still holds its events.
 */
fun sendStreamTelemetry(
    shardId: Int?,
    nodeId: String,
    client: Client,
    clientApp: ClientApp,
    events: Array<TelemetryEvent>,
    onSuccess: () -> Unit
) {
    val body = JSONObject()
        .put("shardId", shardId)
        .put("nodeId", nodeId)
        .put("client", JSONObject().put("os", client.os).put("osVersion", client.osVersion)
            .put("userId", client.userId).put("userEmail", client.userEmail))
        .put("clientApp", JSONObject().put("name", clientApp.name)
            .put("appVersion", clientApp.appVersion).put("buildVersion", clientApp.buildVersion))
        .put("events", JSONArray(events.map { toJson(it) }))

    val request = Request.Builder()
        .url(BuildConfig.TELEMETRY_URL)
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    OkHttpClientProvider.getOkHttpClient().newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {}

        override fun onResponse(call: Call, response: Response) {
            val ok = response.use { it.isSuccessful }
            if (ok) {
                onSuccess()
            }
        }
    })
}

private fun toJson(event: TelemetryEvent): JSONObject {
    val camera = event.cameraInfo
    val stream = event.streamProperties
    return JSONObject()
        .put("cameraInfo", JSONObject().put("nodeId", camera.nodeId)
            .put("nodeGroupId", camera.nodeGroupId).put("orgId", camera.orgId)
            .put("videoChannelId", camera.videoChannelId).put("model", camera.model)
            .put("firmwareVersion", camera.firmwareVersion)
            .put("firmwareBuild", camera.firmwareBuild).put("tunnelHost", camera.tunnelHost))
        .put("streamProperties", JSONObject().put("streamId", stream.streamId)
            .put("videoMode", stream.videoMode.name).put("streamType", stream.streamType.name)
            .put("feature", stream.feature.name).put("bitrate", stream.bitrate)
            .put("height", stream.height).put("connectionType", stream.connectionType))
        .put("performance", event.performance?.let { performance ->
            JSONObject().put("smoothness", performance.smoothness)
                .put("bufferingCount", performance.bufferingCount)
                .put("bufferingEvents", JSONArray(performance.bufferingEvents.map {
                    JSONObject().put("startTime", it.startTime).put("duration", it.duration)
                }))
                .put("latency", performance.latency?.let {
                    JSONObject().put("average", it.average).put("max", it.max).put("min", it.min)
                })
        })
        .put("type", event.type.name)
        .put("succeeded", event.succeeded)
        .put("failureReason", event.failureReason?.name)
        .put("startTime", event.startTime)
        .put("endTime", event.endTime)
        .put("duration", event.duration)
        .put("errorCode", event.errorCode)
        .put("errorCodeName", event.errorCodeName)
        .put("errorMessage", event.errorMessage)
}
