/*
 * Holds one package photo's preview bitmap, its upload progress or error, and the key set after
 * upload.
 */
package com.velnotix.wms.ui.packing

import android.graphics.Bitmap

data class PackagePhotoState(
    val slot: Int = 1,
    val title: String? = null,
    val preview: Bitmap,
    val photoKey: String? = null,
    val uploading: Boolean = false,
    val uploadError: String? = null,
)
