package uz.bunkajon.tv.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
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

    val movetn = limit(carContext)
    // Same paging as ChannelsScreen: movetn-1 groups plus a "next page" row, except on the last
    // page.
    val last = (groups.size - page * (movetn - 1)) <= movetn
    val end = if (last) movetn else movetn - 1
    val start = page * (movetn - 1)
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
          .setOnClickListener {
            val s = this; val ctx = carContext; val p = player
            s.screenManager.push(ChannelsScreen(ctx, p, title, 0))
          }
          .build(),
      )
    }

    if (start + end < groups.size) builder.addItem(
      Row.Builder().setTitle("Keyingi sahifa ›").setBrowsable(true)
        .setOnClickListener { val s = this; s.screenManager.pop(); s.screenManager.push(GroupsScreen(s.carContext, s.player, s.page+1)) }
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
