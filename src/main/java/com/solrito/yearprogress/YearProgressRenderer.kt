/*
 * Turns a calendar date into year-progress figures and draws them as a translucent card bitmap.
 * computeYearProgress derives day counts, fractions, a whole percent and Chinese label text from a
 * Calendar. render takes that YearData and a pixel size and paints, top to bottom, a rounded glass
 * background with a gradient highlight and border, a title, a row of twelve month squares, and a
 * large percentage above the subtitle. Every size is a fraction of the width or height, so the
 * layout scales with the bitmap, and the current month's square gets green diagonal stripes from
 * drawDiagonalStripes.
 */
package com.solrito.yearprogress

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import java.util.Calendar

/**
 * 桌面小组件视觉渲染：Apple 液态玻璃风格。
 *
 * 布局纵向从上到下：
 * - 顶部标题"今年已经过去"，白色粗体无衬线
 * - 中部 12 块圆角月份块（当月绘制对角线纹理）
 * - 底部大号百分比 + 副标题
 */
object YearProgressRenderer {

    /**
     * Snapshot of one day's progress; the fractions are day counts divided by the month or year
     * length, so they reach 1.0 on the last day of the month or year.
     */
    data class YearData(
        val year: Int,
        val totalDays: Int,
        val dayOfYear: Int,
        val month: Int,          // 1..12
        val dayOfMonth: Int,     // 1..31
        val daysInMonth: Int,
        val monthFraction: Float,
        val yearFraction: Float,
        val percent: Int,
        val todayLabel: String,  // "M月d日"
        val subtitle: String     // "M月d日 · 今年已过 N 天 · 还剩 X 天"
    )

    /**
     * Year and day-of-year come from the calendar, while the month and year lengths come from the
     * Gregorian helpers below. For example, 1 March of a leap year gives dayOfYear 61, totalDays
     * 366 and a yearFraction of about 0.1667.
     */
    fun computeYearProgress(cal: Calendar): YearData {
        val year = cal.get(Calendar.YEAR)
        val leap = isLeapYear(year)
        val totalDays = if (leap) 366 else 365
        val dayOfYear = cal.get(Calendar.DAY_OF_YEAR)
        /**
         * Calendar.MONTH is zero-based, so one is added to get 1..12.
         */
        val month = cal.get(Calendar.MONTH) + 1
        val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
        val daysInMonth = daysInMonth(year, month)
        val monthFraction = dayOfMonth.toFloat() / daysInMonth.toFloat()
        val yearFraction = dayOfYear.toFloat() / totalDays.toFloat()
        /**
         * Truncated, not rounded: 61/366 gives 16.67, shown as 16; the last day of the year gives
         * exactly 100.
         */
        val percent = (yearFraction * 100).toInt()
        val todayLabel = "${month}月${dayOfMonth}日"
        /**
         * Days remaining excludes today, so the last day of the year reports 0.
         */
        val left = totalDays - dayOfYear
        val subtitle = "$todayLabel · 今年已过 $dayOfYear 天 · 还剩 $left 天"
        return YearData(year, totalDays, dayOfYear, month, dayOfMonth, daysInMonth, monthFraction, yearFraction, percent, todayLabel, subtitle)
    }

    /**
     * 渲染小组件主体位图。
     *
     * @param isDark 暂未启用（始终使用液态玻璃配色）。
     */
    fun render(width: Int, height: Int, data: YearData, @Suppress("UNUSED_PARAMETER") isDark: Boolean = false): Bitmap {
        // ARGB_8888 keeps an alpha channel, which the semi-transparent card colours need.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Apple 液态玻璃配色
        val glassFill   = Color.argb(0x4A, 0x10, 0x10, 0x14)  // 玻璃底色（压暗透明）
        val glassBorder = Color.argb(0x78, 0xFF, 0xFF, 0xFF)  // 玻璃描边
        val glassHi     = Color.argb(0x28, 0xFF, 0xFF, 0xFF)  // 高光
        val blockActive = Color.argb(0xF2, 0xFF, 0xFF, 0xFF)  // 已过月：白
        val blockLocked = Color.argb(0x30, 0xFF, 0xFF, 0xFF)  // 未过月：白低透
        val barAccent   = Color.parseColor("#3DDC84")          // 对角线绿色
        val textWhite   = Color.parseColor("#FFFFFF")
        val textSub     = Color.argb(0xD2, 0xFF, 0xFF, 0xFF)   // 次级白
        val textShadow  = Color.argb(0x82, 0x00, 0x00, 0x00)

        // The radius scales with width and is reused for the fill, the highlight and the border,
        // so their outlines match.
        val cornerR = width * 0.075f  // 玻璃圆角较大

        // 1. 整卡片底：玻璃圆角矩形
        val bgRect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(bgRect, cornerR, cornerR, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = glassFill })

        // 轻微顶部高光（液态玻璃折射）
        val hlShader = LinearGradient(
            0f, 0f,
            width * 0.7f, height * 0.7f,
            glassHi, Color.argb(0, 0xFF, 0xFF, 0xFF),
            Shader.TileMode.CLAMP
        )
        // Second pass over the same shape: the gradient fades from the highlight colour at the
        // top-left to fully transparent at 70% of the way across and down, and stays transparent
        // beyond that point.
        canvas.drawRoundRect(bgRect, cornerR, cornerR, Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = hlShader })

        // 2. 玻璃描边
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = glassBorder
            style = Paint.Style.STROKE
            strokeWidth = width * 0.004f
        }
        // A stroke is centred on its path, so the rect is inset by half the stroke width to keep
        // the whole border inside the bitmap.
        canvas.drawRoundRect(
            RectF(borderPaint.strokeWidth / 2, borderPaint.strokeWidth / 2, width - borderPaint.strokeWidth / 2, height - borderPaint.strokeWidth / 2),
            cornerR, cornerR, borderPaint
        )

        // 3. 顶部标题
        val padX = width * 0.085f
        val titleTopPad = height * 0.12f
        // Text sizes derive from the content width between the paddings; the baseline sits one
        // text size below the top pad, which leaves room for the glyphs above it.
        val titleSize = (width - padX * 2) * 0.058f
        val titleBaseline = titleTopPad + titleSize

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textWhite
            textSize = titleSize
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            setShadowLayer(width * 0.006f, 0f, height * 0.004f, textShadow)
        }
        canvas.drawText("今年已经过去", padX, titleBaseline, titlePaint)

        // 4. 12 月块（横排）
        val blockGap = (width - padX * 2) * 0.014f
        // Twelve squares and eleven gaps exactly fill the content width W: each gap is 0.014W and
        // each square is (W - 11 gaps) / 12, about 0.0705W.
        val blockW = ((width - padX * 2) - blockGap * 11) / 12f
        val blockH = blockW
        val blocksTop = titleBaseline + height * 0.075f
        val blockR = blockW * 0.22f

        val blockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        for (i in 0 until 12) {
            val x = padX + i * (blockW + blockGap)
            val rect = RectF(x, blocksTop, x + blockW, blocksTop + blockH)
            // Months before the current one are bright, and the current and later months are dim;
            // the current month is then overdrawn with stripes.
            blockPaint.color = if (i < data.month - 1) blockActive else blockLocked
            canvas.drawRoundRect(rect, blockR, blockR, blockPaint)
        }
        // 当月对角线纹理
        run {
            // Uses the same x formula as the loop, and a ratio of 1 so the stripes cover the whole
            // square.
            val x = padX + (data.month - 1) * (blockW + blockGap)
            val rect = RectF(x, blocksTop, x + blockW, blocksTop + blockH)
            drawDiagonalStripes(canvas, rect, passedRatio = 1f, stripeColor = barAccent, cornerRadius = blockR)
        }

        // 5. 底部：副标题（日期与天数）
        val blocksBottom = blocksTop + blockH
        val subSize = (width - padX * 2) * 0.040f
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textSub
            textSize = subSize
            typeface = Typeface.SANS_SERIF
            setShadowLayer(width * 0.004f, 0f, height * 0.003f, textShadow)
        }
        // The subtitle baseline is fixed 10% above the bottom edge, and the percentage area is
        // fitted between the squares and this line.
        val subBaseline = height - height * 0.10f

        // 百分比大字（位于底部信息上方，最大占宽 20%）
        val percentAreaTop = blocksBottom + height * 0.035f
        // Leaves room above the subtitle for its text height plus a gap of 0.7 times that height.
        val percentAreaBottom = subBaseline - subSize - subSize * 0.7f
        val areaHeight = percentAreaBottom - percentAreaTop
        val percentMaxByWidth = (width - padX * 2) * 0.20f
        // Dividing by 0.78 lets a font whose digits stand about 0.78 of its size fill the area's
        // height.
        val percentMaxByHeight = areaHeight / 0.78f
        // Takes the smaller of the two limits, then raises it to at least 10% of the content
        // width; that floor applies even when the height limit is lower.
        val percentSize = percentMaxByWidth.coerceAtMost(percentMaxByHeight).coerceAtLeast((width - padX * 2) * 0.1f)
        // The percentage sits on the bottom of its area, left-aligned with the title and the
        // squares.
        val percentBaseline = percentAreaBottom

        val percentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = textWhite
            textSize = percentSize
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            setShadowLayer(width * 0.006f, 0f, height * 0.004f, textShadow)
        }
        canvas.drawText("${data.percent}%", padX, percentBaseline, percentPaint)
        canvas.drawText(data.subtitle, padX, subBaseline, subPaint)

        return bmp
    }

    /**
     * 月份块上的对角线纹理。
     */
    private fun drawDiagonalStripes(
        canvas: Canvas,
        rect: RectF,
        passedRatio: Float,
        stripeColor: Int,
        cornerRadius: Float
    ) {
        // A non-positive ratio draws nothing; otherwise only the left ratio share of the square's
        // width is striped, so 0.5 would cover the left half.
        val ratio = passedRatio.coerceIn(0f, 1f)
        if (ratio <= 0f) return

        val filledWidth = rect.width() * ratio
        if (filledWidth <= 0f) return

        // Clipping to the rounded shape keeps the stripes inside the square's corners; the save
        // and restore limit the clip to this call.
        val clipPath = Path().apply {
            addRoundRect(RectF(rect.left, rect.top, rect.left + filledWidth, rect.bottom), cornerRadius, cornerRadius, Path.Direction.CW)
        }
        canvas.save()
        canvas.clipPath(clipPath)

        // 对角线纹理
        val stripePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = stripeColor
            strokeWidth = rect.height() * 0.20f
            style = Paint.Style.STROKE
        }
        val step = rect.height() * 0.34f
        // Each line rises from bottom to top over a horizontal run equal to the height, a
        // 45-degree slope. Offsets run from -(h + w) to h + w in steps of 0.34h, which is wide
        // enough for lines to cross every point of the square.
        var x = -rect.height() - rect.width()
        while (x < rect.height() + rect.width()) {
            val p1x = rect.left + x
            val p1y = rect.bottom
            val p2x = rect.left + x + rect.height()
            val p2y = rect.top
            canvas.drawLine(p1x, p1y, p2x, p2y, stripePaint)
            x += step
        }
        canvas.restore()
    }

    /**
     * Gregorian rule: 2024 and 2000 are leap years, while 1900 is not.
     */
    private fun isLeapYear(year: Int): Boolean =
        (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)

    /**
     * Month is 1-based; any value outside 1..12 falls back to 30.
     */
    private fun daysInMonth(year: Int, month: Int): Int = when (month) {
        1, 3, 5, 7, 8, 10, 12 -> 31
        4, 6, 9, 11 -> 30
        2 -> if (isLeapYear(year)) 29 else 28
        else -> 30
    }
}
