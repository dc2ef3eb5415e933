/*
 * Checks YearProgressRenderer's date arithmetic and its drawing under Robolectric. A helper builds
 * calendars for fixed dates and passes them to computeYearProgress. The tests pin fractions,
 * truncated percents, leap-year totals and label text. Render output is probed by sampling pixel
 * regions at positions recomputed here from fixed proportions of the bitmap size, so those
 * proportions must match the drawing or the samples miss their targets.
 */
package com.solrito.yearprogress

import android.graphics.Bitmap
import android.graphics.Color

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class YearProgressRendererTest {

    /**
     * Takes a 1-based month, while Calendar months start at 0, hence month - 1; clear() drops the
     * current time of day so only the given date counts.
     */
    private fun day(year: Int, month: Int, dayOfMonth: Int) =
        YearProgressRenderer.computeYearProgress(Calendar.getInstance().apply { clear(); set(year, month - 1, dayOfMonth) })

    @Test
    fun todayCountsAsPassedAndPercentIsTruncated() {
        // The current day already counts as passed, so Jan 1 gives 1/365; 0.27% truncates to 0.
        with(day(2026, 1, 1)) {
            assertEquals(1f / 365, yearFraction)
            assertEquals(0, percent)
            assertEquals("1月1日 · 今年已过 1 天 · 还剩 364 天", subtitle)
        }
        // 182/365 = 0.4986, so percent is 49 rather than a rounded 50.
        assertEquals(49, day(2026, 7, 1).percent)  // day 182 of 365 is 49.86%
        // The last day reaches 100, fills its month, and leaves zero days remaining.
        with(day(2026, 12, 31)) {
            assertEquals(100, percent)
            assertEquals(1f, monthFraction)
            assertEquals("12月31日 · 今年已过 365 天 · 还剩 0 天", subtitle)
        }
    }

    @Test
    fun leapYearsFollowTheGregorianRule() {
        // 2000 is divisible by 400, so it is a leap year: Feb 29 is day 31 + 29 = 60 and completes
        // February.
        with(day(2000, 2, 29)) {
            assertEquals(366, totalDays)
            assertEquals(60, dayOfYear)
            assertEquals(1f, monthFraction)
            assertEquals("2月29日", todayLabel)
        }
        // 1900 is divisible by 100 but not 400, so it is not a leap year.
        with(day(1900, 2, 14)) {
            assertEquals(365, totalDays)
            assertEquals(28, daysInMonth)
        }
        assertEquals("12月31日 · 今年已过 366 天 · 还剩 0 天", day(2024, 12, 31).subtitle)
    }

    @Test
    fun rendersTextAndMonthBlocksBeforeCurrentAndAfter() {
        val width = 640
        val height = 320
        val bmp = YearProgressRenderer.render(width, height, day(2026, 5, 10))
        assertEquals(width, bmp.width)
        assertEquals(height, bmp.height)

        // For 640 px: padX 54.4, inner 531.2, gap about 7.44, and twelve blocks share the rest at
        // about 37.45 px each.
        val padX = width * 0.085f
        val inner = width - padX * 2
        val gap = inner * 0.014f
        val blockW = (inner - gap * 11) / 12f
        // For 320 px high: 38.4 + 30.81 gives a baseline near 69.2, and the blocks start at row
        // 93.
        val titleBaseline = height * 0.12f + inner * 0.058f
        val top = (titleBaseline + height * 0.075f).toInt()
        // The middle half of month block i, clear of its rounded corners.
        fun block(i: Int) = region(bmp, (padX + i * (blockW + gap) + blockW / 4).toInt(), (top + blockW / 4).toInt(), (blockW / 2).toInt(), (blockW / 2).toInt())
        // Thresholds are loose so antialiased edges still match; green means the green channel
        // beats red by more than 80.
        val white = { c: Int -> Color.alpha(c) > 200 && Color.red(c) > 230 && Color.blue(c) > 230 }
        val green = { c: Int -> Color.green(c) - Color.red(c) > 80 }

        // May 10 makes index 4 current; indices count from 0 for January.
        assertTrue(block(3).all(white))                       // April: passed, solid
        assertTrue(block(4).any(green))                       // May: current, striped green
        assertTrue(block(5).none { white(it) || green(it) })  // June: still ahead
        // Title above the blocks; percent and subtitle below them, all white text.
        assertTrue(region(bmp, 0, (height * 0.12f).toInt(), width, (titleBaseline - height * 0.12f).toInt()).any(white))
        // Starts 2 px below the block row so block edges are not mistaken for text.
        val below = top + blockW.toInt() + 2
        assertTrue(region(bmp, 0, below, width, (height * 0.78f).toInt() - below).any(white))
        assertTrue(region(bmp, 0, (height * 0.80f).toInt(), width, (height * 0.10f).toInt()).any(white))
    }

    /**
     * The stride equals w, so rows land back to back; getPixels throws if the region leaves the
     * bitmap.
     */
    private fun region(bmp: Bitmap, x: Int, y: Int, w: Int, h: Int): List<Int> {
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, x, y, w, h)
        return pixels.toList()
    }
}
