/*
 * Connects the Flutter UI to Android features over method channels. It handles a startup lifecycle
 * signal, picks receipt images or PDFs, fetches the newest screenshot, rasterizes PDF pages to PNG
 * and runs on-device Gemini Nano prompts through ML Kit GenAI. configureFlutterEngine registers
 * every handler and builds the widget bridge. A document pick spans two calls: the channel handler
 * parks its reply in pendingReply, and onActivityResult later completes it. Widget launch routes
 * arrive through the activity intent and are consumed on engine setup and on every new intent.
 */
package dev.steiner.local_budget

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.ImagePart
import com.google.mlkit.genai.prompt.TextPart
import com.google.mlkit.genai.prompt.java.GenerativeModelFutures
import dev.steiner.local_budget.widget.WidgetBridge
import dev.steiner.local_budget.widget.WidgetRoutes
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {

    /**
     * Nano status and prompt callbacks run on this single background thread, so they complete one
     * at a time in the order their futures finish; each hands its reply to the main thread, the
     * only one that Flutter takes replies on. It is shut down when the activity is destroyed.
     */
    private val nanoExecutor = Executors.newSingleThreadExecutor()
    /**
     * Cache for the Nano client. It is filled by the first successful nanoClient call and reused
     * afterwards; a failed creation leaves it null, so creation is retried on the next call.
     */
    private var nanoModel: GenerativeModelFutures? = null

    /**
     * Null until configureFlutterEngine runs; consumeWidgetRoute checks it to decide whether a
     * route can be pushed now or must be parked.
     */
    private var widgetBridge: WidgetBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // Transfer MethodChannel
        TransferBridge(applicationContext).register(flutterEngine.dartExecutor.binaryMessenger)
        // Widget ↔ Flutter bridge
        widgetBridge = WidgetBridge(
            applicationContext,
            flutterEngine.dartExecutor.binaryMessenger,
        )
        // Runs after widgetBridge is assigned, so a route carried by the launch intent goes
        // straight through the bridge instead of being stored as pending.
        consumeWidgetRoute()

        // Startup lifecycle channel (reportFullyDrawn from Flutter)
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            LIFECYCLE_CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "reportFullyDrawn" -> {
                    // Lets Flutter tell the platform when its first meaningful frame is drawn,
                    // rather than using the first native frame.
                    reportFullyDrawn()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        // Share receipt images and PDFs with Flutter. Two paths:
        //  - "openDocument": SAF picker for an image or a PDF.
        //  - "latestScreenshot": best-effort newest screenshot from MediaStore.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "openDocument" -> {
                    // There is a single pendingReply slot, so a second pick while one is open is
                    // rejected instead of overwriting the first reply, which would then never be
                    // answered.
                    if (pendingReply != null) {
                        result.error("busy", "A document pick is already open", null)
                        return@setMethodCallHandler
                    }
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        // The broad type together with EXTRA_MIME_TYPES lets the picker offer both
                        // images and PDFs in one request.
                        type = "*/*"
                        putExtra(
                            Intent.EXTRA_MIME_TYPES,
                            arrayOf("image/*", "application/pdf")
                        )
                    }
                    try {
                        // The reply is parked before the picker starts so onActivityResult can
                        // find it. If the launch throws, the slot is cleared so later picks are
                        // not refused as busy.
                        pendingReply = result
                        startActivityForResult(intent, REQ_OPEN_DOCUMENT)
                    } catch (e: Exception) {
                        pendingReply = null
                        result.error("unavailable", e.message, null)
                    }
                }
                "latestScreenshot" -> result.success(latestScreenshot())
                // Render page 1 of a PDF natively (PdfRenderer) to a PNG.
                "renderPdfFirstPage" -> {
                    val pdf = call.argument<ByteArray>("pdf")
                    if (pdf == null) result.error("bad_args", "pdf bytes required", null)
                    else result.success(renderPdfFirstPage(pdf))
                }
                // Render up to maxPages pages to PNGs in one call.
                "renderPdfPages" -> {
                    val pdf = call.argument<ByteArray>("pdf")
                    // A missing maxPages falls back to 1; renderPdfPages raises zero or negative
                    // values to 1 as well.
                    val maxPages = call.argument<Int>("maxPages") ?: 1
                    if (pdf == null) result.error("bad_args", "pdf bytes required", null)
                    else result.success(renderPdfPages(pdf, maxPages))
                }
                // On-device Gemini Nano (ML Kit GenAI Prompt API).
                // On unsupported devices both answer false/null instead of
                // throwing.
                "nanoStatus" -> nanoStatus(result)
                "nanoPrompt" -> nanoPrompt(call, result)
                else -> result.notImplemented()
            }
        }
    }

    /**
     * Holds the reply of the one open document pick. onActivityResult clears it before answering,
     * so each reply is used exactly once.
     */
    private var pendingReply: MethodChannel.Result? = null

    override fun onActivityResult(
        requestCode: Int, resultCode: Int, data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes are ignored here after the superclass has seen them.
        if (requestCode != REQ_OPEN_DOCUMENT) return
        // Without a parked reply there is nobody to answer, for example when the pick was not
        // started from the channel.
        val reply = pendingReply ?: return
        pendingReply = null
        val uri: Uri? = data?.data
        // A cancelled picker or a result without a URI is reported as a null success, not an
        // error, so Dart can treat it as "nothing chosen".
        if (resultCode != RESULT_OK || uri == null) {
            reply.success(null)
            return
        }
        try {
            reply.success(readContent(uri))
        } catch (e: Exception) {
            reply.error("read_failed", e.message, null)
        }
    }

    private fun readContent(uri: Uri): Map<String, Any> {
        // The whole document is read into memory because it is sent to Dart as one byte array.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("cannot read $uri")
        var name: String? = null
        contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { c ->
                if (c.moveToFirst()) name = c.getString(0)
            }
        // Falls back to "receipt.pdf" whenever the provider returns no row or a null display name,
        // whatever the document type.
        return mapOf("name" to (name ?: "receipt.pdf"), "bytes" to bytes)
    }

    /**
     * Newest image whose relative path looks like a screenshot. Reads the
     * `_data` file directly when it is readable, otherwise streams from the
     * content URI. Returns null on any failure.
     */
    private fun latestScreenshot(): ByteArray? {
        return try {
            val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            contentResolver.query(
                collection,
                arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA),
                "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?",
                arrayOf("%Screenshot%"),
                "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )?.use { c ->
                if (!c.moveToFirst()) return@use null
                // The DATA column may be null, in which case only the content URI path below is
                // tried.
                val path = if (c.isNull(1)) null else c.getString(1)
                val byFile = path?.let {
                    val f = File(it)
                    if (f.canRead()) f.readBytes() else null
                }
                // This return leaves latestScreenshot itself, because use is inline, so a readable
                // file skips the content resolver stream.
                if (byFile != null) return byFile
                // The content URI is rebuilt from the row _ID when the file path is missing or
                // unreadable.
                val uri = Uri.withAppendedPath(collection, c.getLong(0).toString())
                contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Rasterizes page 1 of a PDF to PNG via the platform [PdfRenderer].
     * Targets ~1200px width. Returns null on an unreadable or empty PDF
     * instead of throwing.
     */
    private fun renderPdfFirstPage(pdf: ByteArray): ByteArray? {
        // PdfRenderer reads from a seekable file descriptor, so the bytes are written to a
        // temporary file in cacheDir first.
        val file = File.createTempFile("render", ".pdf", cacheDir)
        var pfd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        var page: PdfRenderer.Page? = null
        return try {
            file.writeBytes(pdf)
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(pfd)
            // An empty document returns null; the finally block still closes the descriptor and
            // deletes the temp file.
            if (renderer.pageCount == 0) return null
            page = renderer.openPage(0)
            // Scales the page to about 1200 px wide, clamped to 0.25–4.0. For a 612×792 page the
            // scale is about 1.96, giving 1200×1552. A 6000-wide page would need 0.2, which is
            // raised to 0.25, so the bitmap is 1500 wide.
            val scale = (1200.0 / page.width).coerceIn(0.25, 4.0)
            val bmp = Bitmap.createBitmap(
                (page.width * scale).toInt().coerceAtLeast(1),
                (page.height * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            bmp.eraseColor(Color.WHITE) // white behind transparent pages
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            ByteArrayOutputStream().also {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                // Pixel memory is freed right after compression, since only the PNG bytes are
                // returned.
                bmp.recycle()
            }.toByteArray()
        } catch (e: Exception) {
            null
        } finally {
            // Close in reverse open order, each independently safe: a throw
            // from one must not skip the rest and leak the platform FD.
            runCatching { page?.close() }
            runCatching { renderer?.close() }
            runCatching { pfd?.close() }
            // Runs on every exit, including the early null return and thrown errors, so no temp
            // PDF stays in the cache.
            file.delete()
        }
    }

    /**
     * Renders up to [maxPages] pages (at least one) to ~1200px-wide PNGs.
     * Returns an empty list on failure.
     */
    private fun renderPdfPages(pdf: ByteArray, maxPages: Int): List<ByteArray> {
        val file = File.createTempFile("render", ".pdf", cacheDir)
        var pfd: ParcelFileDescriptor? = null
        var renderer: PdfRenderer? = null
        return try {
            file.writeBytes(pdf)
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            renderer = PdfRenderer(pfd)
            // Renders min(pageCount, max(maxPages, 1)) pages. For example, maxPages 0 on a 3-page
            // PDF renders 1 page; maxPages 5 on 3 pages renders 3; a 0-page PDF yields an empty
            // list.
            val pages = minOf(renderer.pageCount, maxOf(maxPages, 1))
            buildList(pages) {
                for (index in 0 until pages) {
                    // If any page throws, the outer catch returns an empty list, so pages already
                    // rendered are dropped too.
                    val page = renderer.openPage(index)
                    try {
                        val scale = (1200.0 / page.width).coerceIn(0.25, 4.0)
                        val bmp = Bitmap.createBitmap(
                            (page.width * scale).toInt().coerceAtLeast(1),
                            (page.height * scale).toInt().coerceAtLeast(1),
                            Bitmap.Config.ARGB_8888
                        )
                        bmp.eraseColor(Color.WHITE)
                        page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        add(
                            ByteArrayOutputStream().also {
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                                bmp.recycle()
                            }.toByteArray()
                        )
                    } finally {
                        // PdfRenderer allows only one open page at a time, so each page is closed
                        // before the next openPage, even when rendering it failed.
                        runCatching { page.close() }
                    }
                }
            }
        } catch (e: Exception) {
            emptyList()
        } finally {
            runCatching { renderer?.close() }
            runCatching { pfd?.close() }
            file.delete()
        }
    }

    /**
     * Lazily creates the Nano client; any failure is treated as "unsupported"
     * and yields null rather than crashing a channel call.
     */
    private fun nanoClient(): GenerativeModelFutures? = try {
        // Catching Throwable rather than Exception also turns Errors raised while creating the
        // client into the null "unsupported" answer.
        nanoModel ?: GenerativeModelFutures.from(Generation.getClient()).also { nanoModel = it }
    } catch (e: Throwable) {
        null
    }

    private fun nanoStatus(result: MethodChannel.Result) {
        val client = nanoClient()
        if (client == null) {
            result.success(false)
            return
        }
        try {
            Futures.addCallback(
                client.checkStatus(),
                object : FutureCallback<Int> {
                    // A null status also yields false.
                    override fun onSuccess(status: Int?) {
                        // 3 = feature available
                        runOnUiThread { result.success(status == 3) }
                    }

                    override fun onFailure(t: Throwable) {
                        runOnUiThread { result.success(false) }
                    }
                },
                nanoExecutor
            )
        } catch (e: Throwable) {
            // Covers a throw from checkStatus or addCallback itself, so the channel call is always
            // answered.
            result.success(false)
        }
    }

    /**
     * Answers with a bad_args error only when text is missing. Every other failure, including no
     * client, a failed future or a throw while building the request, answers a null success.
     */
    private fun nanoPrompt(call: MethodCall, result: MethodChannel.Result) {
        val text = call.argument<String>("text")
        if (text == null) {
            result.error("bad_args", "text required", null)
            return
        }
        val client = nanoClient()
        if (client == null) {
            result.success(null)
            return
        }
        try {
            val image = call.argument<ByteArray>("image")
            val builder = if (image == null) {
                GenerateContentRequest.Builder(TextPart(text))
            } else {
                // With an image, the request carries the image part first and then the text part.
                GenerateContentRequest.Builder(ImagePart(image), TextPart(text))
            }
            // Caps the length of the generated reply at NANO_MAX_TOKENS.
            builder.setMaxOutputTokens(NANO_MAX_TOKENS)
            Futures.addCallback(
                client.generateContent(builder.build()),
                object : FutureCallback<GenerateContentResponse> {
                    override fun onSuccess(response: GenerateContentResponse?) {
                        // Only the first candidate's text is returned; a null response or an empty
                        // candidate list gives null.
                        runOnUiThread { result.success(response?.candidates?.firstOrNull()?.text) }
                    }

                    override fun onFailure(t: Throwable) {
                        runOnUiThread { result.success(null) }
                    }
                },
                nanoExecutor
            )
        } catch (e: Throwable) {
            result.success(null)
        }
    }

    companion object {
        /**
         * These names must equal the ones the Dart side opens, or its calls never reach these
         * handlers.
         */
        private const val CHANNEL = "localbudget/capture"
        private const val LIFECYCLE_CHANNEL = "localbudget/lifecycle"
        private const val NANO_MAX_TOKENS = 400
        /**
         * Matched in onActivityResult to recognise the document picker's result.
         */
        private const val REQ_OPEN_DOCUMENT = 17157
    }

    override fun onDestroy() {
        nanoExecutor.shutdown()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // consumeWidgetRoute reads the activity's intent, so it must be replaced with the new one
        // first.
        setIntent(intent)
        consumeWidgetRoute()
    }

    private fun consumeWidgetRoute() {
        val route = intent?.getStringExtra("widget_route") ?: return
        // The extra is removed so the same intent cannot deliver the route a second time, for
        // example when the engine is configured again.
        intent?.removeExtra("widget_route")
        val bridge = widgetBridge
        if (bridge != null) {
            bridge.pushRoute(route)
        } else {
            // Before the bridge exists the route is handed to WidgetRoutes.setPending instead of
            // being lost.
            WidgetRoutes.setPending(route)
        }
    }
}
