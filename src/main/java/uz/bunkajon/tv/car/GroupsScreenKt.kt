@file:JvmName("GroupsScreenKt")

package uz.bunkajon.tv.car

import android.graphics.Bitmap
import androidx.car.app.CarContext
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.CarIcon
import androidx.core.graphics.drawable.IconCompat

/** "Oxirgi ko'rilganlar" soxta guruhining kaliti. */
internal const val RECENT = "\u0000recent"

/**
 * Avtomobil ekranida bir vaqtda ko'rsatiladigan ro'yxat satrlari soni
 * (kamida 2; aniqlab bo'lmasa 6).
 */
fun limit(ctx: CarContext): Int {
  var n = 6
  try {
    val c = ctx.getCarService(ConstraintManager::class.java)
    // Hosts without this service throw here, and the default of 6 is kept.
    n = c.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST)
  } catch (_: Exception) { }
  // At least 2, so a page can hold one item plus "next page". With 1, start would stay 0 on every
  // page.
  return n.coerceAtLeast(2)
}

fun img(b: Bitmap): CarIcon = CarIcon.Builder(IconCompat.createWithBitmap(b)).build()
