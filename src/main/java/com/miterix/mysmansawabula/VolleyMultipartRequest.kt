package com.miterix.mysmansawabula

import android.os.Handler
import android.os.Looper
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import java.io.ByteArrayOutputStream

/**
 * A Volley request that posts getParams() as text fields and getByteData() as file parts in one
 * multipart/form-data body. The raw NetworkResponse is handed to the listener, so callers read
 * the body from response.data. Upload progress (0-100) is reported on the main thread while the
 * body is written.
 */
open class VolleyMultipartRequest(
    method: Int,
    url: String,
    listener: Response.Listener<NetworkResponse>,
    errorListener: Response.ErrorListener
) : Request<NetworkResponse>(method, url, errorListener) {

    private var mListener: Response.Listener<NetworkResponse>? = listener
    private var progressListener: ((Float) -> Unit)? = null
    private val boundary = "apiclient-" + System.currentTimeMillis()

    /** One file part: its file name, its bytes and its MIME type. */
    class DataPart(val fileName: String, val content: ByteArray, val type: String)

    /** File parts keyed by form field name; none by default. */
    protected open fun getByteData(): Map<String, DataPart>? = null

    fun setOnProgressListener(listener: (Float) -> Unit) {
        progressListener = listener
    }

    override fun getBodyContentType(): String = "multipart/form-data;boundary=$boundary"

    override fun getBody(): ByteArray {
        val charset = charset(paramsEncoding)
        // The body is first laid out as segments so its total size is known before writing.
        val segments = ArrayList<ByteArray>()
        for ((key, value) in getParams() ?: emptyMap()) {
            segments.add(("--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$key\"\r\n\r\n").toByteArray(charset))
            segments.add(value.toByteArray(charset))
            segments.add("\r\n".toByteArray(charset))
        }
        for ((key, part) in getByteData() ?: emptyMap()) {
            segments.add(("--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$key\"; filename=\"${part.fileName}\"\r\n" +
                    "Content-Type: ${part.type}\r\n\r\n").toByteArray(charset))
            segments.add(part.content)
            segments.add("\r\n".toByteArray(charset))
        }
        segments.add("--$boundary--\r\n".toByteArray(charset))

        val total = segments.sumOf { it.size.toLong() }
        val bos = ByteArrayOutputStream(total.toInt())
        var written = 0L
        var lastPercent = -1
        for (segment in segments) {
            var offset = 0
            while (offset < segment.size) {
                val len = minOf(CHUNK_SIZE, segment.size - offset)
                bos.write(segment, offset, len)
                offset += len
                written += len
                val percent = (written * 100 / total).toInt()
                if (percent != lastPercent) {
                    lastPercent = percent
                    reportProgress(percent.toFloat())
                }
            }
        }
        return bos.toByteArray()
    }

    private fun reportProgress(progress: Float) {
        val listener = progressListener ?: return
        Handler(Looper.getMainLooper()).post { listener(progress) }
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<NetworkResponse> {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response))
    }

    override fun deliverResponse(response: NetworkResponse) {
        mListener?.onResponse(response)
    }

    override fun cancel() {
        super.cancel()
        mListener = null
    }

    companion object {
        private const val CHUNK_SIZE = 8192
    }
}
