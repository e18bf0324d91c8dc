/*
 * Draws either a donut chart or a two-series bar chart from the data passed to the constructor.
 * When slices is non-empty, each slice gets an arc sized by its share of the positive total,
 * starting at the top and running clockwise. Otherwise, each point becomes a pair of bars scaled
 * against the largest value. Four labelled gridlines sit behind the bars, and each point's label
 * is drawn under its pair. One shared Paint serves every drawing step, so its style, color, alpha
 * and alignment are set before each use.
 */
package fr.zentelin.personalfinance

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import java.text.NumberFormat
import kotlin.math.max
import kotlin.math.min

class FinanceChartView(
    context: Context,
    private val points: List<Triple<String, Double, Double>>,
    private val slices: List<Pair<String, Double>> = emptyList(),
    private val foreground: Int,
    private val muted: Int
) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val palette = intArrayOf(
        0xFF0C8C7D.toInt(), 0xFF7064D8.toInt(), 0xFFE6A540.toInt(),
        0xFFDC7893.toInt(), 0xFF4989C6.toInt(), 0xFF75A950.toInt()
    )
    private val density = resources.displayMetrics.density

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Donut chart when slices are given, otherwise a grouped bar chart of the points.
        if (slices.isNotEmpty()) {
            // Negative slice values are clamped to zero so they take no space; if no value is
            // positive, nothing is drawn.
            val total = slices.sumOf { max(0.0, it.second) }
            if (total <= 0) return
            // The donut square is the smaller view side less a 16dp margin on each side, centred
            // by the next two lines.
            val size = min(width.toFloat(), height.toFloat()) - 32 * density
            val left = (width - size) / 2f
            val top = (height - size) / 2f
            // The arc path sits at 18% to 82% of the square and the stroke is 16% wide, so the
            // ring spans radii from 24% to 40% of the square's size.
            val rect = RectF(left + size * 0.18f, top + size * 0.18f, left + size * 0.82f, top + size * 0.82f)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = size * 0.16f
            paint.strokeCap = Paint.Cap.BUTT
            var start = -90f
            slices.forEachIndexed { index, slice ->
                val sweep = (max(0.0, slice.second) / total * 360).toFloat()
                paint.color = palette[index % palette.size]
                // Slices of 1 degree or less are skipped, but start still advances so later slices
                // keep their positions.
                if (sweep > 1f) canvas.drawArc(rect, start + 0.5f, sweep - 1f, false, paint)
                start += sweep
            }
            paint.style = Paint.Style.FILL
            return
        }
        if (points.isEmpty()) return
        val top = 22 * density
        val bottom = height - 32 * density
        val left = 50 * density
        val right = width - 14 * density
        // The scale top is at least 1, so all-zero or negative data never divides by zero.
        val maximum = max(1.0, points.maxOf { max(it.second, it.third) })
        paint.textSize = 10 * density
        paint.strokeWidth = 1f * density
        for (step in 0..3) {
            // Lines sit at 0, 1/3, 2/3 and the full plot height; with a maximum of 1200 their
            // labels read 0, 400, 800 and 1200.
            val y = bottom - ((bottom - top) * step / 3f)
            paint.color = muted
            // Alpha is set after color because assigning a color replaces the alpha too; it is
            // restored to 255 so the label is opaque.
            paint.alpha = 50
            canvas.drawLine(left, y, right, y, paint)
            paint.alpha = 255
            val value = maximum * step / 3.0
            // Labels use locale digit grouping with no decimals.
            val format = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 0 }
            canvas.drawText(format.format(value), 4 * density, y + 3 * density, paint)
        }
        val spacing = (right - left) / points.size
        // Each point gets an equal horizontal slot, and each bar is at most 15dp wide or 27% of
        // that slot.
        val barWidth = min(15 * density, spacing * 0.27f)
        points.forEachIndexed { index, point ->
            val centerX = left + spacing * (index + 0.5f)
            listOf(point.second, point.third).forEachIndexed { seriesIndex, value ->
                val barHeight = (max(0.0, value) / maximum * (bottom - top)).toFloat()
                paint.color = palette[seriesIndex]
                // The first series sits left of the slot centre and the second right of it,
                // leaving 4dp between them.
                val offset = if (seriesIndex == 0) -barWidth - 2 * density else 2 * density
                // Zero or negative values produce no bar.
                if (barHeight > 0) {
                    canvas.drawRoundRect(
                        centerX + offset, bottom - barHeight,
                        centerX + offset + barWidth, bottom, 3 * density, 3 * density,
                        paint
                    )
                }
            }
            paint.color = foreground
            paint.textAlign = Paint.Align.CENTER
            canvas.drawText(point.first, centerX, height - 9 * density, paint)
            // Alignment is returned to LEFT so the gridline labels on the next draw start at their
            // x position.
            paint.textAlign = Paint.Align.LEFT
        }
    }
}
