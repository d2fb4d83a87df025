package com.velnotix.wms.ui.articleinfo

import android.net.Uri
import okhttp3.MultipartBody

/** Builds the multipart body part for the image at [uri]. */
internal class UploadImagePart(
    private val model: ArticleInfoViewModel,
    private val uri: Uri,
) {
    /**
     * Nothing is cached here; each call asks the model to build the part again.
     */
    suspend operator fun invoke(): MultipartBody.Part? = model.buildImagePart(uri)
}
