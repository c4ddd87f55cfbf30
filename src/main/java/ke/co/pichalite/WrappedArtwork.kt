/*
 * Draws one of four shareable story cards from a WrappedStats summary into a new bitmap, and gives
 * a plain-text description for each card. render fills a background chosen by page, then draws a
 * shared header, a fan of three photo-like cards, a page-specific block of headline, big figure
 * and metric rows, and a common footer. Every draw goes through one Paint, and each private helper
 * sets the properties it needs before drawing.
 */
package ke.co.pichalite

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

object WrappedArtwork {
    /**
     * Number of pages render accepts, so valid indices run 0 to CARD_COUNT - 1; the sharing code
     * also uses it to build the full page list.
     */
    const val CARD_COUNT = 4

    private val ink = 0xFF202D32.toInt()
    private val cream = 0xFFFAF7F0.toInt()
    private val orange = 0xFFD5502B.toInt()
    private val green = 0xFF33684C.toInt()
    private val peach = 0xFFF2CEB4.toInt()

    /**
     * Returns a new ARGB_8888 bitmap that the caller owns. A page outside 0..3 or a width outside
     * 1..1080 throws IllegalArgumentException.
     */
    fun render(stats: WrappedStats, page: Int, width: Int = 1080): Bitmap {
        require(page in 0 until CARD_COUNT)
        // The 1080 cap equals the logical width, so the canvas scale is never above 1; height
        // keeps 9:16 with integer division, e.g. width 540 gives height 960 and scale 0.5, width
        // 1000 gives 1777.
        require(width in 1..1080)
        // Drawing uses 1080-wide logical coordinates, scaled to the output width.
        val height = width * 16 / 9
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.scale(width / 1080f, width / 1080f)
        // Pages 0 and 2 get dark backgrounds and pages 1 and 3 light ones; lightCard follows the
        // same split to pick text, rule and accent colours that contrast with it.
        val accent = when (page) {
            0 -> ink
            1 -> peach
            2 -> green
            else -> cream
        }
        val lightCard = page == 1 || page == 3
        val foreground = if (lightCard) ink else cream
        canvas.drawColor(accent)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        renderText(foreground, paint, canvas, "pichalite", 78f, 120f, 48f, bold = true)
        renderText(foreground, paint, canvas, "MY WRAPPED  /  ALL TIME", 78f, 192f, 24f, bold = true)
        // Page counter, e.g. page 0 renders "01 / 04"; the leading zero is literal text.
        renderText(foreground, paint, canvas, "0${page + 1} / 04", 836f, 120f, 28f)

        // The outer save and translate move the origin to the artwork centre (540, 522), so the
        // card and circle coordinates below are relative to it.
        canvas.save()
        canvas.translate(540f, 522f)
        repeat(3) { index ->
            canvas.save()
            // Fans the cards at -18, -2 and 14 degrees; each card has its own save and restore, so
            // rotations do not add up from card to card.
            canvas.rotate(-18f + index * 16f)
            val card = when (index) {
                1 -> peach
                2 -> orange
                else -> 0xFF698473.toInt()
            }
            paint.color = card
            canvas.drawRoundRect(RectF(-215f, -190f, 215f, 190f), 28f, 28f, paint)
            paint.color = cream
            canvas.drawRoundRect(RectF(-180f, -155f, 180f, 108f), 12f, 12f, paint)
            paint.color = if (page == 2) green else ink
            // Silhouette whose base lies on the bottom edge of the cream inner panel (y 108) and
            // spans its full width, with the orange dot drawn over it afterwards.
            canvas.drawPath(
                Path().apply {
                    moveTo(-180f, 108f)
                    lineTo(-45f, -48f)
                    lineTo(40f, 36f)
                    lineTo(105f, -18f)
                    lineTo(180f, 108f)
                    close()
                },
                paint,
            )
            paint.color = orange
            canvas.drawCircle(92f, -78f, 32f, paint)
            canvas.restore()
        }
        // These two circles come after the per-card restore, so they use the translated but
        // unrotated frame and sit outside the fan.
        paint.color = if (lightCard) green else peach
        canvas.drawCircle(318f, -172f, 38f, paint)
        canvas.drawCircle(-330f, 130f, 16f, paint)
        canvas.restore()

        when (page) {
            0 -> {
                renderText(foreground, paint, canvas, "Room for", 78f, 865f, 94f, bold = true)
                renderText(foreground, paint, canvas, "what's next.", 78f, 974f, 94f, bold = true)
                renderFitted(paint, foreground, canvas, wrappedBytes(stats.reclaimedBytes), 1190f)
                renderText(foreground, paint, canvas, "SPACE RECLAIMED ON MY PHONE", 78f, 1250f, 29f, bold = true)
                renderMetric(paint, foreground, canvas, lightCard, "Photos finished", stats.finished.count(), 1390f)
                renderMetric(paint, foreground, canvas, lightCard, "Local originals replaced", stats.replaced.count(), 1480f)
                renderText(foreground, paint, canvas, "Counted after verified replacement and cleanup.", 78f, 1620f, 28f)
            }
            1 -> {
                renderText(foreground, paint, canvas, "Small files.", 78f, 865f, 94f, bold = true)
                renderText(foreground, paint, canvas, "Big difference.", 78f, 974f, 94f, bold = true)
                renderFitted(paint, foreground, canvas, wrappedBytes(stats.reducedBytes), 1190f)
                renderText(foreground, paint, canvas, "TOTAL COMPRESSION REDUCTION", 78f, 1250f, 29f, bold = true)
                renderMetric(paint, foreground, canvas, lightCard, "Photos made smaller", stats.smaller.count(), 1390f)
                renderMetric(paint, foreground, canvas, lightCard, "Reduction across smaller photos", "${stats.averageReductionPercent}%", 1480f)
                renderText(foreground, paint, canvas, "Compression reduction includes copies not yet replaced.", 78f, 1620f, 27f)
            }
            2 -> {
                renderText(foreground, paint, canvas, "Every photo.", 78f, 865f, 94f, bold = true)
                renderText(foreground, paint, canvas, "Part of the story.", 78f, 964f, 83f, bold = true)
                // Plain-count and percent figures start from 180 instead of the default 156, and
                // are still shrunk by renderFitted when too wide.
                renderFitted(paint, foreground, canvas, stats.finished.count(), 1150f, 180f)
                renderText(foreground, paint, canvas, "PHOTOS FINISHED", 78f, 1210f, 29f, bold = true)
                renderMetric(paint, foreground, canvas, lightCard, "Imported", stats.imported.count(), 1330f)
                renderMetric(paint, foreground, canvas, lightCard, "Local originals retained", stats.retained.count(), 1420f)
                renderMetric(paint, foreground, canvas, lightCard, "In the queue", stats.pending.count(), 1510f)
                renderMetric(paint, foreground, canvas, lightCard, "Need a retry", stats.failed.count(), 1600f)
            }
            else -> {
                renderText(foreground, paint, canvas, "My biggest", 78f, 865f, 94f, bold = true)
                renderText(foreground, paint, canvas, "little win.", 78f, 974f, 94f, bold = true)
                renderFitted(paint, foreground, canvas, "${stats.bestReductionPercent}%", 1170f, 180f)
                renderText(foreground, paint, canvas, "BEST SINGLE-PHOTO REDUCTION", 78f, 1230f, 29f, bold = true)
                renderMetric(paint, foreground, canvas, lightCard, "Largest file reduction", wrappedBytes(stats.largestReduction), 1360f)
                renderMetric(paint, foreground, canvas, lightCard, "Finished originals, combined", wrappedBytes(stats.sourceBytes), 1450f)
                renderMetric(paint, foreground, canvas, lightCard, "Generated JPEGs, combined", wrappedBytes(stats.outputBytes), 1540f)
                renderText(foreground, paint, canvas, "My photos. Lighter. All processed on my phone.", 78f, 1650f, 30f)
            }
        }

        // Footer divider and lines are identical on every page apart from the colours set by
        // lightCard and foreground.
        renderRule(paint, lightCard, canvas, 1745f)
        renderText(foreground, paint, canvas, "YOUR PHOTOS. LIGHTER.", 78f, 1810f, 25f, bold = true)
        renderText(foreground, paint, canvas, "Made with PichaLite", 78f, 1858f, 27f)
        renderText(foreground, paint, canvas, "No photos shared. Just my stats.", 565f, 1858f, 25f)

        return bitmap
    }

    /**
     * Sets colour, size and typeface on the shared Paint before drawing, so state left by an
     * earlier call never changes this text; color defaults to foreground.
     */
    private fun renderText(
        foreground: Int,
        paint: Paint,
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        bold: Boolean = false,
        color: Int = foreground,
    ) {
        paint.color = color
        paint.textSize = size
        paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        canvas.drawText(value, x, y, paint)
    }

    /**
     * Draws a page's big figure in bold at x 78, shrunk to fit 920 units (x 78 to 998). It
     * measures at the base size with the same bold typeface and scales linearly: a value measuring
     * 1200 at 156 becomes 156 × 920 / 1200 ≈ 119.6, while anything narrower keeps 156.
     * coerceAtLeast(1f) avoids dividing by zero for an empty string.
     */
    private fun renderFitted(paint: Paint, foreground: Int, canvas: Canvas, value: String, y: Float, size: Float = 156f) {
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        paint.textSize = size
        val fittedSize = minOf(size, size * 920f / paint.measureText(value).coerceAtLeast(1f))
        renderText(foreground, paint, canvas, value, 78f, y, fittedSize, bold = true)
    }

    /**
     * Draws a 2-unit divider across the text column from x 78 to 1002, in a translucent tint
     * picked by lightCard.
     */
    private fun renderRule(paint: Paint, lightCard: Boolean, canvas: Canvas, y: Float) {
        paint.color = if (lightCard) 0x33202D32 else 0x44FAF7F0
        paint.strokeWidth = 2f
        canvas.drawLine(78f, y, 1002f, y, paint)
    }

    /**
     * Draws a label on the left and its value right-aligned to x 1002, then a divider 30 units
     * below the baseline.
     */
    private fun renderMetric(
        paint: Paint,
        foreground: Int,
        canvas: Canvas,
        lightCard: Boolean,
        label: String,
        value: String,
        y: Float,
    ) {
        renderText(foreground, paint, canvas, label, 78f, y, 32f)
        // Typeface and size match what renderText will apply, so measureText returns the drawn
        // width and the value's right edge lands on 1002.
        paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        paint.textSize = 38f
        renderText(foreground, paint, canvas, value, 1002f - paint.measureText(value), y, 38f, bold = true)
        renderRule(paint, lightCard, canvas, y + 30f)
    }

    /**
     * Text version of each render page with the same figures; unlike render it does not validate
     * page, so any value above 2 takes the last case.
     */
    fun description(stats: WrappedStats, page: Int): String = when (page) {
        0 -> "My PichaLite Wrapped. ${wrappedBytes(stats.reclaimedBytes)} space reclaimed, ${stats.finished} photos finished, ${stats.replaced} local originals replaced."
        1 -> "${wrappedBytes(stats.reducedBytes)} compression reduction. ${stats.smaller} photos made smaller, ${stats.averageReductionPercent}% average reduction across smaller photos."
        2 -> "${stats.finished} photos finished of ${stats.imported} imported. ${stats.retained} local originals retained, ${stats.pending} queued, ${stats.failed} need retry."
        else -> "Best single-photo reduction ${stats.bestReductionPercent}%. Largest reduction ${wrappedBytes(stats.largestReduction)}. Finished originals total ${wrappedBytes(stats.sourceBytes)}, generated JPEGs total ${wrappedBytes(stats.outputBytes)}."
    }
}
