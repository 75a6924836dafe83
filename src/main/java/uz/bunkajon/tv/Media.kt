package uz.bunkajon.tv

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets

/**
 * ExoPlayer quruvchi + HLS/progressive aniqlash (URL, redirect, Content-Type
 * va body ning dastlabki baytlari bo'yicha).
 */
object Media {

  private const val UA =
    "Mozilla/5.0 (Linux; Android) ${Bunka.UA_TAG} ExoPlayer"

  /** URL → true(HLS)/false(progressive) — test natijasini eslab qolamiz. */
  private val kind = ConcurrentHashMap<String, Boolean>()

  /** Qaysi URL uchun xato bo'yicha qayta urinish qilingani (vaqti) — cheksiz
   *  halqadan saqlanish. Cheklov URL bo'yicha; 60 s dan keyin yana urinib
   *  ko'riladi. */
  private val retried = ConcurrentHashMap<String, Long>()

  fun build(ctx: Context): ExoPlayer {
    // Cross-protocol redirects let http↔https hops through.
    val http = DefaultHttpDataSource.Factory()
      .setUserAgent(UA).setAllowCrossProtocolRedirects(true)
      .setConnectTimeoutMs(10000).setReadTimeoutMs(20000)

    val factory = DefaultMediaSourceFactory(DefaultDataSource.Factory(ctx, http))
    return ExoPlayer.Builder(ctx)
      .setMediaSourceFactory(factory)
      .setAudioAttributes(
        AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),
        true,
      )
      .setHandleAudioBecomingNoisy(true)
      .build()
  }

  /**
   * A cached probe, retry or remember result overrides the file-name guess.
   */
  fun isHls(url: String): Boolean = kind[url] ?: url.contains(".m3u8", ignoreCase = true)

  /** URL haqiqatan HLS manifestmi? Redirectlar kuzatiladi, so'ng HTTP
   *  Content-Type va body ning dastlabki baytlari tekshiriladi; natija
   *  eslab qolinadi. */
  fun probe(url: String): Boolean {
    kind[url]?.let { return it }
    // Names with .m3u8 are trusted without a network check and are not cached.
    if (url.contains(".m3u8", ignoreCase = true)) return true

    val found = try {
      var u = url
      var hls = false
      // At most five hops are followed. If all five are redirects without reaching a .m3u8
      // address, hls stays false.
      for (attempt in 0 until 5) {  // 5 tagachalik redirect — aylanib turmasligi uchun
        val c = (URL(u).openConnection() as HttpURLConnection).apply {
          instanceFollowRedirects = false  // redirectlarni o'zimiz kuzatamiz
          connectTimeout = 8000; readTimeout  = 8000
          setRequestProperty("User-Agent", UA)
        }
        try {
          if (c.responseCode in 300..399) {
            val loc = c.getHeaderField("Location") ?: break
            // Location may be relative, so it is resolved against the URL that was just requested.
            u = URL(URL(u), loc).toString()
            // A redirect target containing .m3u8 counts as HLS without fetching it. Other targets
            // are fetched on the next pass.
            if (!u.contains(".m3u8", ignoreCase = true)) continue
            hls = true
          } else {
            val ct = (c.contentType ?: "").lowercase()
            hls = if ("mpegurl" in ct) true else
              c.inputStream.use { s ->
                // Dastlabki 16 bayt — HLS manifesti '#EXTM3U' bilan boshlanadi.
                val b = ByteArray(16); val n = s.read(b); if (n > 0) String(b, 0, n, Charsets.UTF_8)
                  .trimStart('\uFEFF',' ','\r','\n').startsWith("#EXTM3U")
                else false
              }
          }
        } finally { c.disconnect() }
        break
      }
      hls
      } catch (_: Exception) {
        // Tarmoq xatosi → URL nomidan kutilgan javobni taxmin qilamiz
        return isHls(url)
      }
    // Negative results are cached too, so a URL is probed over the network at most once.
    kind[url] = found
    return found
  }

  fun item(url: String, hls: Boolean = isHls(url)): MediaItem =
    MediaItem.Builder().setUri(url).apply {
      if (hls) setMimeType(MimeTypes.APPLICATION_M3U8)
    }.build()

  /** Belgilangan URL ni pleyerga ulaydi va ijrosini boshlaydi. */
  fun open(p: ExoPlayer, url: String) {
    p.setMediaItem(item(url))
    p.prepare()
    p.playWhenReady = true
  }

  /**
   * Tarmoq yoki parsing xatosida (2000..3999 kodlar) joriy elementni teskari
   * formatda (HLS ↔ progressive) qayta ochadi. Bir URL uchun 60 sekundda
   * ko'pi bilan bir marta.
   */
  fun retry(p: ExoPlayer, e: PlaybackException): Boolean {
    // Media3 uses codes 2xxx for IO errors and 3xxx for parsing errors.
    val typeErr = e.errorCode in 2000 until 4000
    if (!typeErr) return false
    val item = p.currentMediaItem ?: return false
    val url = item.localConfiguration?.uri?.toString() ?: return false
    // Bir xil URL uchun 60 sekundda ko'pi bilan bir marta.
    val now = System.currentTimeMillis()
    // A URL not yet retried reads as 0, so its first retry is always allowed. Later ones must be
    // at least 60 000 ms apart.
    if (now - (retried[url] ?: 0L) < 60_000L) return false
    retried[url] = now
    val isHls = item.localConfiguration?.mimeType == MimeTypes.APPLICATION_M3U8
    // The flipped guess is cached so that later isHls/item calls open this URL in the new format
    // too.
    kind[url] = !isHls
    val ni = item.buildUpon()
      .setMimeType(if (isHls) null else MimeTypes.APPLICATION_M3U8).build()
    // The item is removed and added anew at the same index: replaceMediaItem would update the old
    // source in place and prepare it again in the old format.
    val i = p.currentMediaItemIndex
    p.removeMediaItem(i); p.addMediaItem(i, ni); p.seekToDefaultPosition(i)
    p.prepare(); p.playWhenReady = true
    return true
  }

  /** Joriy elementning formatini (HLS yoki yo'q) eslab qoladi. */
  fun remember(p: ExoPlayer) {
    val item = p.currentMediaItem ?: return
    kind[item.localConfiguration?.uri?.toString() ?: return] =
      item.localConfiguration?.mimeType == MimeTypes.APPLICATION_M3U8
  }
}
