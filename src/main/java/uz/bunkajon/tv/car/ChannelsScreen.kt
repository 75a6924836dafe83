/*
 * Shows one page of channels on the car screen, either one group or the recently watched ones. The
 * first template build starts a background thread that loads this page's logos and refreshes the
 * EPG, then invalidates the screen so the template is rebuilt with current programme text. Tapping
 * a channel asks the PlayerScreen to play it and returns to the root screen. The next-page row
 * replaces this screen with one for page+1.
 */
package uz.bunkajon.tv.car

import android.os.Handler
import android.os.Looper
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import uz.bunkajon.tv.Art
import uz.bunkajon.tv.Bunka
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Bitta guruhdagi kanallar — logotip va hozirgi dastur bilan, sahifalab. */
class ChannelsScreen(
  ctx: CarContext,
  private val player: PlayerScreen,
  private val group: String,
  private val page: Int,
) : Screen(ctx) {

  private val hm = SimpleDateFormat("HH:mm", Locale.US)
  /**
   * This is set before the thread starts, so rebuilds triggered by invalidate do not start a
   * second fetch.
   */
  private var fetched = false

  /**
   * For RECENT, names are matched to channels in recent order, and names no longer in
   * Bunka.channels are dropped.
   */
  private fun channels(): List<Bunka.Ch> =
    if (group == RECENT) Bunka.recent(carContext)
      .mapNotNull { n -> Bunka.channels.firstOrNull { it.name == n } }
    else Bunka.channels.filter { it.group == group }

  override fun onGetTemplate(): Template {
    val all = channels()
    val rows = limit(carContext)
    // A page that is not the last shows rows-1 channels plus a "next page" row. With rows=6
    // and 14 channels, the pages hold 5, 5 and 4 channels.
    val last = (all.size - page * (rows - 1)) <= rows
    val end = if (last) rows else rows - 1
    val start = page * (rows - 1)
    // With rows=6 and 14 channels, page 2 gives start=10 and end=6, so take yields only the
    // remaining 4.
    val part = all.drop(start).take(end)

    // Logotiplar va EPG birinchi marta fonda yuklanadi, so'ng ekran yangilanadi.
    if (!fetched) {
      fetched = true
      Thread {
        part.forEach { Art.logo(carContext, it.logo) }
        Bunka.refreshEpg()
        // The thread posts invalidate to the main looper rather than calling it from the
        // background thread.
        Handler(Looper.getMainLooper()).post { invalidate() }
      }.start()
    }

    val list = ItemList.Builder()
    part.forEach { ch ->
      val prog = Bunka.nowProg(ch.name)
      // The programme start is in seconds, so it is multiplied by 1000 for Date.
      list.addItem(
        Row.Builder()
          .setTitle(ch.name)
          .addText(prog?.let { "${hm.format(Date(it.start*1000))}  ${it.title}" } ?: "№ ${ch.n} · Jonli efir")
          .setImage(
            img(Art.channelTile(carContext, ch, 128, false, false)), Row.IMAGE_TYPE_ICON)
          .setOnClickListener { player.play(ch.index); screenManager.popToRoot() }
          .build(),
      )
    }
    if (start + end < all.size) list.addItem(Row.Builder()
      .setTitle("Keyingi sahifa ›").setBrowsable(true)
      .setOnClickListener { screenManager.pop(); screenManager.push(ChannelsScreen(carContext, player, group, page+1)) }
      .build())
    if (all.isEmpty()) list.setNoItemsMessage("Bu yerda kanal yo'q")

    return ListTemplate.Builder()
      .setTitle(if (group == RECENT) "Oxirgi ko'rilganlar" else group)
      .setHeaderAction(Action.BACK).setSingleList(list.build()).build()
  }
}
