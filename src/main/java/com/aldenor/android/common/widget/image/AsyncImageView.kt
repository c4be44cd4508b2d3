/*
 * A Drawee image view that sends URI loads through loadImage. It waits for a measured size,
 * rewrites the size suffix in the URL to the view's own width and height, and builds a request
 * with matching resize options and optional blur. It then installs a controller that reports back
 * to this view. Controller events go to weakly held extra listeners. They are also combined with
 * records that ImageLoadMonitor delivers while the view is attached, and turned into load reports
 * for network requests.
 */
package com.aldenor.android.common.widget.image

import android.content.Context
import android.graphics.drawable.Animatable
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import com.aldenor.android.common.R
import com.aldenor.android.common.monitor.ImageLoadMonitor
import com.aldenor.android.common.monitor.ImageMonitorRecord
import com.aldenor.android.common.monitor.ImageMonitorUtil
import com.facebook.common.util.UriUtil
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference

open class AsyncImageView : SimpleDraweeView, ControllerListener<ImageInfo> {
    /**
     * Unrewritten URI of the last built controller or resource id. The monitor consumer and
     * isCurrentImage compare against it.
     */
    private var imageUri: Uri? = null

    /**
     * String of the last URI given to loadImage, null for a null URI. It drives the duplicate
     * check and the stale check for deferred loads.
     */
    var curImageUrl: String? = null
        private set
    private var blurRadius = 0
    private var resizeEnabled = true

    private var imageRequest: ImageRequest? = null
    /**
     * Cleared with imageRequest in resetRequest, so a record matched for an earlier request is
     * never reported for a new one.
     */
    private var monitorRecord: ImageMonitorRecord? = null

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context, attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initView(context, attrs, defStyle)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        setLegacyVisibilityHandlingEnabled(true)
        SimpleDraweeView.setGlobalLegacyVisibilityHandlingEnabled(true)
    }

    /**
     * Matches the size suffix, e.g. on a 300x200 view "a.jpg~c5_100x100.webp" becomes
     * "a.jpg~c5_300x200.webp".
     */
    val reg = Regex("~c5_[0-9x]*.webp")

    fun loadImage(uri: Uri?, callerContext: Any?, resizeEnabled: Boolean) {
        // 当前设置的Uri和需要加载的没区别，不设置
        if (curImageUrl == uri?.toString()) {
            // Also returns for a null URI while curImageUrl is still null, so a first null load
            // does nothing.
            return
        }

        curImageUrl = uri?.toString()
        this.resizeEnabled = resizeEnabled

        // Unmeasured views defer to their next layout, so the real size can go into the URL and
        // ResizeOptions.
        if (width <= 0 || height <= 0) {
            // wait layout pass
            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // One-shot: the listener removes itself before doing anything else.
                    removeOnLayoutChangeListener(this)
                    // If loadImage was called again with another URI before layout, this older
                    // callback does nothing.
                    if (curImageUrl == uri.toString()) {
                        buildAndSetController(uri, callerContext)
                    }
                }
            })
        } else {
            buildAndSetController(uri, callerContext)
        }
    }

    /**
     * Routes this overload through loadImage with resizing on, so it shares the duplicate check
     * and the deferral.
     */
    override fun setImageURI(uri: Uri?, callerContext: Any?) {
        // 统一所有设置图片入口
        loadImage(uri, callerContext, true)
    }

    protected open fun buildAndSetController(uri: Uri?, callerContext: Any?) {
        //Replace with appropriate image size
        val newUri = if (uri != null && height > 0 && width > 0 && resizeEnabled) {
            val origUrl = uri.toString()
            val newUrl = origUrl.replace(reg, "~c5_${width}x${height}.webp")
            val newUri = Uri.parse(newUrl)
            com.bytedance.common.utility.f.c("ImageView", "mUri: ${newUri.path}")
            newUri
        } else {
            uri
        }
        imageUri = uri
        val builder = ImageRequestBuilder.newBuilderWithSource(newUri)
            .setProgressiveRenderingEnabled(true)
        // Unknown size means no ResizeOptions, so the image decodes at full size.
        if (width > 0 && height > 0) {
            builder.setResizeOptions(ResizeOptions(width, height))
        }

        if (blurRadius > 0) {
            builder.setPostprocessor(IterativeBoxBlurPostProcessor(blurRadius, 90))
        }
        val request = builder.build()
        // Resetting before setController means a record from the previous load cannot be matched
        // to this one.
        resetRequest(request)
        val controller = (controllerBuilder as PipelineDraweeControllerBuilder)
            .setCallerContext(callerContext)
            .setImageRequest(request)
            .setAutoPlayAnimations(true)
            .setOldController(this.controller)
            .setControllerListener(this)
            .build()
        setController(controller)
    }

    override fun setImageRequest(request: ImageRequest?) {
        // Resets monitoring, but leaves imageUri and curImageUrl unchanged.
        resetRequest(request)
        super.setImageRequest(request)
    }

    /**
     * Skips the curImageUrl duplicate check and defers with post rather than a layout listener.
     * The imageUri comparison drops the posted load if another resource id was set meanwhile.
     */
    fun setImageResId(resid: Int, useCacheConfig: Boolean) {
        val uri = Uri.Builder()
            .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
            .path("$resid")
            .build()
        imageUri = uri
        if (width <= 0 || height <= 0) {
            post {
                if (imageUri == uri) {
                    buildAndSetController(uri, null)
                }
            }
        } else {
            buildAndSetController(uri, null)
        }
    }

    /**
     * set blur radius
     */
    fun setBlurEnable(radius: Int) {
        // Only read in buildAndSetController, so it affects the next controller built, not the
        // image already shown.
        blurRadius = radius
    }

    fun setUrl(url: String) {
        this.setImageURI(url)
    }

    /**
     * Weak references do not keep listeners alive. Cleared entries stay in the list and are
     * skipped by get().
     */
    private val listeners = arrayListOf<WeakReference<ControllerListener<ImageInfo>>>()
    fun addControllerListener(listener: ControllerListener<ImageInfo>) {
        listeners.add(WeakReference(listener))
    }

    override fun onFailure(id: String?, throwable: Throwable?) {
        listeners.forEach {
            it.get()?.onFailure(id, throwable)
        }
        reportMonitor(false)
    }

    override fun onRelease(id: String?) {
        listeners.forEach {
            it.get()?.onRelease(id)
        }
    }

    override fun onSubmit(id: String?, callerContext: Any?) {
        listeners.forEach {
            it.get()?.onSubmit(id, callerContext)
        }
    }

    override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
        listeners.forEach {
            it.get()?.onIntermediateImageSet(id, imageInfo)
        }
    }

    override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
        listeners.forEach {
            it.get()?.onIntermediateImageFailed(id, throwable)
        }
    }

    override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
        listeners.forEach {
            it.get()?.onFinalImageSet(id, imageInfo, animatable)
        }
        // Marks which URI actually finished. isCurrentImage compares it with imageUri.
        setTag(R.id.image_content_uri, imageUri?.toString())
        reportMonitor(true)
    }

    /**
     * False while a newer imageUri is still loading. True when both the tag and imageUri are null.
     */
    fun isCurrentImage(): Boolean {
        val contentUri = getTag(R.id.image_content_uri) as? String
        return contentUri == imageUri?.toString()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer is registered only while attached, so records produced while detached are
        // never matched.
        ImageLoadMonitor.addObserver(monitorConsumer)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ImageLoadMonitor.removeObserver(monitorConsumer)
    }

    private fun resetRequest(request: ImageRequest?) {
        imageRequest = request
        monitorRecord = null
    }

    /**
     * Keeps the record whose url equals the current imageUri string and stamps it with the view's
     * size at that moment.
     */
    private val monitorConsumer: Consumer<ImageMonitorRecord> = object :
        Consumer<ImageMonitorRecord> {
        override fun accept(t: ImageMonitorRecord) {
            if (TextUtils.equals(imageUri.toString(), t.url)) {
                t.apply {
                    viewWidth = this@AsyncImageView.width
                    viewHeight = this@AsyncImageView.height
                }
                monitorRecord = t
            }
        }
    }

    /**
     * Reports only network-sourced requests. Other sources are logged and dropped.
     */
    private fun reportMonitor(success: Boolean) {
        // source type 0 is the network source
        val sourceTypeIsNetwork = imageRequest?.sourceUriType == 0
        // Views without a resource entry name, such as those with no id, report an empty viewId.
        val viewId = try {
            resources.getResourceEntryName(id)
        } catch (e: Exception) {
            ""
        }
        com.bytedance.common.utility.f.c(
            "AsyncImageView",
            "${this.hashCode()}: sourceTypeIsNetwork: $sourceTypeIsNetwork, success: $success, viewId: $viewId"
        )
        if (sourceTypeIsNetwork) {
            val record = monitorRecord ?: ImageMonitorRecord(0L, 0L).apply {
                //未找到对应的record就默认为cache命中
                statusCode = ImageMonitorUtil.StatusCode.CACHE.value
            }
            record.viewId = viewId
            ImageMonitorUtil.reportImageLoad(record)
        }
    }

    companion object
}
