package uz.bunkajon.tv.car

import android.graphics.Bitmap
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.model.Action
import androidx.car.app.model.CarIcon
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.core.graphics.drawable.IconCompat
import uz.bunkajon.tv.Art
import uz.bunkajon.tv.Bunka

/** Guruhlar katalogi — har bir guruh o'z kanallar ro'yxatiga olib boradi. */
class GroupsScreen(
  ctx: CarContext,
  private val player: PlayerScreen,
  private val page: Int = 0,
) : Screen(ctx) {

  override fun onGetTemplate(): Template {
    // Oxirgi ko'rilganlardan hozir ham ro'yxatda bor kanallar soni.
    val rec = Bunka.recent(carContext)
    // Only recent names still matching a channel are counted, the same filter ChannelsScreen
    // applies, so the count matches the list shown.
    val recCount = rec.count { r -> Bunka.channels.any { it.name == r } }
    // Bo'sh bo'lmasa, "Oxirgi ko'rilganlar" guruhlar boshiga qo'yiladi.
    val groups = buildList {
      if (recCount > 0) add(RECENT to recCount)
      addAll(Bunka.groups)
    }

    val rows = limit(carContext)
    // Same paging as ChannelsScreen: rows-1 groups plus a "next page" row, except on the last
    // page.
    val last = (groups.size - page * (rows - 1)) <= rows
    val end = if (last) rows else rows - 1
    val start = page * (rows - 1)
    val partial = groups.drop(start).take(end)

    val builder = ItemList.Builder()
    partial.forEach { (title, count) ->
      val ui = if (title == RECENT) "Oxirgi ko'rilganlar" else title
      builder.addItem(
        Row.Builder().setTitle(ui)
          .addText("$count ta kanal")
          .setImage(
            img(
              // Oxirgi ko'rilganlar uchun brend logotipi.
              if (title == RECENT) Art.brand(128) else Art.groupTile(title, 128),
            ),
            Row.IMAGE_TYPE_ICON,
          )
          .setBrowsable(true)
          .setOnClickListener { screenManager.push(ChannelsScreen(carContext, player, title, 0)) }
          .build(),
      )
    }

    if (start + end < groups.size) builder.addItem(
      Row.Builder().setTitle("Keyingi sahifa ›").setBrowsable(true)
        .setOnClickListener { screenManager.pop(); screenManager.push(GroupsScreen(carContext, player, page+1)) }
        .build(),
    )
    // This is shown only when there are neither recents nor groups.
    if (groups.isEmpty()) builder.setNoItemsMessage("Kanallar yuklanmagan")

    return ListTemplate.Builder()
      .setTitle("Kanallar")
      .setHeaderAction(Action.BACK)
      .setSingleList(builder.build())
      .build()
  }
}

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
