package com.calbera.mvmonitor

import com.facebook.react.modules.network.OkHttpClientProvider
import com.google.gson.Gson
import com.renmetro.Dashboard.BuildConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Posts the events as one JSON body to BuildConfig.TELEMETRY_URL on OkHttp's own threads. Enums go
 * by name and null fields are left out. onSuccess runs only for a 2xx answer, so after a failed
 * connection or any other status the caller still holds its events.
 */
fun sendStreamTelemetry(
    shardId: Int?,
    nodeId: String,
    client: Client,
    clientApp: ClientApp,
    events: Array<TelemetryEvent>,
    onSuccess: () -> Unit
) {
    val body = Gson().toJson(mapOf(
        "shardId" to shardId,
        "nodeId" to nodeId,
        "client" to client,
        "clientApp" to clientApp,
        "events" to events
    ))

    val request = Request.Builder()
        .url(BuildConfig.TELEMETRY_URL)
        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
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
