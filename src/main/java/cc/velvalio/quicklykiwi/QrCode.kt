/*
 * Renders text as a square QR image. qrMatrix asks ZXing for a bit matrix with a one-module margin
 * and medium error correction. encodeQr then paints set bits QR_DARK and clear bits QR_LIGHT into
 * an ARGB bitmap wrapped for Compose.
 */
package cc.velvalio.quicklykiwi

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/// Генератор QR через ZXing core.
/// encodeQr возвращает ImageBitmap, готовый для вставки в @Composable.
///
/// Цвета: тёмные точки на белом фоне.

private const val QR_DARK: Int = 0xFF0E1224.toInt()
private const val QR_LIGHT: Int = 0xFFFFFFFF.toInt()

/**
 * ZXing scales the code up to the requested size, so the matrix is sizePx square unless the code
 * needs more pixels.
 */
fun qrMatrix(text: String, sizePx: Int): BitMatrix {
    val hints = mapOf(
        EncodeHintType.MARGIN to 1,
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
    )
    return QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints)
}

fun encodeQr(text: String, sizePx: Int): ImageBitmap {
    val bits = qrMatrix(text, sizePx)
    val w = bits.width; val h = bits.height
    val pixels = IntArray(w * h)
    // Row-major order, so index y*w+x matches setPixels with offset 0 and stride w.
    for (y in 0 until h) for (x in 0 until w) {
        pixels[y * w + x] = if (bits.get(x, y)) QR_DARK else QR_LIGHT
    }
    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    bmp.setPixels(pixels, 0, w, 0, 0, w, h)
    return bmp.asImageBitmap()
}
