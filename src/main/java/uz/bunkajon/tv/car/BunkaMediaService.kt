/*
 * Exposes the app's channel catalogue as a media library session that car displays and other
 * controllers can browse, search and play. Every library callback runs on one background thread,
 * first calls ensure() to load or refresh the Bunka data, and then builds MediaItems through
 * folder(), note() and channel(). Browse ids form a tree: "root" holds an optional "recent" folder
 * and one "g:<group>" folder per group, and those folders list playable "c:<index>" channel items.
 * Play requests go through resolve() or search() and become a queue via queueFor(), which holds
 * the chosen channel's group. The one ExoPlayer is shared with the session, and both live from
 * onCreate() to onDestroy().
 */
package uz.bunkajon.tv.car

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import uz.bunkajon.tv.Art
import uz.bunkajon.tv.Bunka
import uz.bunkajon.tv.MainActivity
import uz.bunkajon.tv.Media

/**
 * Fon xizmati — avtomobil displeida media session shu yerdan chiqadi.
 * MediaLibrarySession + browse daraxti.
 */
class BunkaMediaService : MediaLibraryService() {
    private lateinit var session: MediaLibrarySession
    private lateinit var player: ExoPlayer
    /**
     * One worker thread runs every library and playback callback in order, so ensure() and the
     * Bunka loading it triggers never overlap.
     */
    private val bg = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor())
    /**
     * Formats programme start times for subtitles; it is only used inside channel(), which runs on
     * the bg thread.
     */
    private val hm = SimpleDateFormat("HH:mm", Locale.US)

    override fun onCreate() {
        super.onCreate()
        // The listener passes player errors to Media.retry, calls Media.remember each time
        // playback becomes ready, and records each new item's title through Bunka.pushRecent,
        // which feeds recentChannels().
        player = Media.build(this).also { p ->
            p.addListener(object : Player.Listener {
                override fun onPlayerError(error: PlaybackException) { Media.retry(p, error) }
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY) Media.remember(p)
                }
                override fun onMediaItemTransition(item: MediaItem?, reason: Int) {
                    item?.mediaMetadata?.title?.let { Bunka.pushRecent(this@BunkaMediaService, it.toString()) }
                }
            })
        }
        // Sessiya faoliyati — bosilganda ilova ochiladi
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The session shares the same player, so playback requests from controllers reach this
        // ExoPlayer, and the Callback decides which items end up in it.
        session = MediaLibrarySession.Builder(this, player, Callback())
            .setSessionActivity(open)
            .build()
    }

    /**
     * Every controller gets the same single session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    // Ijro etilmayotgan bo'lsa, vazifa yopilganda xizmat to'xtatiladi
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Playback counts as active only when it is set to play and the queue is not empty; a
        // paused player or an empty queue lets the service stop once the task is removed.
        val playing = player.playWhenReady && player.mediaItemCount != 0
        if (!playing) stopSelf()
    }

    override fun onDestroy() {
        // The session is released before the player it wraps, and shutting down bg stops the
        // worker from taking new callback tasks.
        session.release(); player.release(); bg.shutdown()
        super.onDestroy()
    }

    /** ok | auth | nosub | boshqa — tarmoqqa chiqishi mumkin, fon oqimida chaqiriladi */
    private fun ensure(): String {
        // Data counts as fresh when channels are loaded and loadedAt is under 600,000 ms (10
        // minutes) old. For example, data loaded 9 minutes ago is reused with only an EPG refresh,
        // while data loaded 11 minutes ago is fetched again.
        val fresh = Bunka.channels.isNotEmpty() && System.currentTimeMillis() - Bunka.loadedAt < 10 * 60_000L
        // On a reload the status string comes straight from Bunka.load, so callers compare it with
        // "ok", "auth" and "nosub".
        if (!fresh) return Bunka.load(this)
        Bunka.refreshEpg()
        return "ok"
    }

    // Avto displeida "Karusel" (katta kartalar) va "Ro'yxat" (qatorlar) ko'rinishini bildiradi
    private fun style(browsable: Int, playable: Int) = Bundle().apply {
        // The browsable hint sets how folder children are drawn, and the playable hint sets how
        // playable children are drawn; values use STYLE_LIST (1) and STYLE_GRID (2).
        putInt(BROWSABLE_HINT, browsable)
        putInt(PLAYABLE_HINT, playable)
    }
    companion object {
        private const val STYLE_GRID = 2
        private const val STYLE_LIST = 1
        private const val BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
        private const val PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
        private const val SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"
    }

    /**
     * Builds a browsable, non-playable folder item; its subfolders are drawn as a list, and its
     * playable children are drawn as a grid unless grid is false.
     */
    private fun folder(id: String, title: String, sub: String, art: Uri?, grid: Boolean = true) =
        MediaItem.Builder().setMediaId(id).setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title).setSubtitle(sub)
                .setIsBrowsable(true).setIsPlayable(false)
                .setArtworkUri(art)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                .setExtras(style(STYLE_LIST, if (grid) STYLE_GRID else STYLE_LIST))
                .build()
        ).build()

    /**
     * Every note shares the id "note" and can be neither browsed nor played, so it only shows a
     * message; onGetItem maps that id back to the root folder.
     */
    private fun note(title: String, sub: String) = MediaItem.Builder().setMediaId("note")
        .setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setSubtitle(sub)
                .setIsBrowsable(false).setIsPlayable(false)
                .setArtworkUri(Art.brandUri()).build()
        ).build()

    /**
     * Builds a playable channel item whose id "c:<index>" is what resolve() and onSetMediaItems
     * parse back.
     */
    private fun channel(c: Bunka.Ch): MediaItem {
        val now = Bunka.nowProg(c.name)
        val next = Bunka.nextProg(c.name)
        // The start value is multiplied by 1000, so it is in seconds; 3,600 becomes 3,600,000 ms
        // before formatting as HH:mm. With no current programme the subtitle falls back to the
        // number and group.
        val sub = now?.let { "${hm.format(Date(it.start * 1000))} ${it.title}" }
            ?: "№ ${c.n} · ${c.group}"
        return MediaItem.Builder().setMediaId("c:${c.index}").setUri(c.url).apply {
            // The M3U8 MIME type is set only when Media.isHls accepts the URL; otherwise the
            // player infers the format.
            if (Media.isHls(c.url)) setMimeType(MimeTypes.APPLICATION_M3U8)
        }.setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(c.name).setDisplayTitle(c.name)
                .setSubtitle(sub)
                .setArtist(now?.title ?: "Jonli efir")
                .setAlbumTitle(next?.let { "Keyin ${hm.format(Date(it.start * 1000))}: ${it.title}" }
                    ?: "BUNKA TV · № ${c.n}")
                .setArtworkUri(Art.chUri(c))
                .setIsBrowsable(false).setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_TV_CHANNEL)
                .build()
        ).build()
    }

    /** mediaId formatlari: c:<index> (kanal) */
    private fun resolve(mediaId: String): MediaItem? {
        // Only channel ids resolve here, so folder, "root" and "note" ids return null.
        if (!mediaId.startsWith("c:")) return null
        // The status from ensure() is ignored here; if loading still leaves the list empty,
        // getOrNull returns null.
        if (Bunka.channels.isEmpty()) ensure()
        // A non-numeric suffix becomes -1, and getOrNull turns both that and an out-of-range index
        // into null.
        return Bunka.channels.getOrNull(mediaId.substring(2).toIntOrNull() ?: -1)?.let(::channel)
    }

    /**
     * Names from the recent list that no loaded channel matches are dropped, and the recent list's
     * order is kept.
     */
    private fun recentChannels(): List<Bunka.Ch> =
        Bunka.recent(this).mapNotNull { n -> Bunka.channels.find { it.name == n } }

    /** page va pageSize bo'yicha bo'lak qaytaradi */
    private fun <T> slice(all: List<T>, page: Int, size: Int): List<T> {
        // A size of zero or less, or Int.MAX_VALUE, means no paging, and the full list is
        // returned.
        if (size <= 0 || size == Int.MAX_VALUE) return all
        val from = page * size
        if (from >= all.size) return emptyList()
        // For example, with 45 items, page 2 and size 20, from is 40 and items 40 to 44 (five
        // items) are returned; page 3 gives from 60 and an empty list.
        return all.subList(from, minOf(all.size, from + size))
    }

    private fun search(q: String): List<Bunka.Ch> {
        // Matching ignores case and surrounding spaces, and a blank query matches nothing.
        val needle = q.trim().lowercase()
        if (needle.isEmpty()) return emptyList()
        // A channel matches on name or group substring, or when the query equals n exactly as
        // text; at most the first 50 matches are kept, in channel order.
        return Bunka.channels.filter {
            it.name.lowercase().contains(needle) ||
                it.group.lowercase().contains(needle) ||
                it.n.toString() == needle
        }.take(50)
    }

    /** Navbat — standart holda shu guruhdagi kanallar */
    private fun queueFor(c: Bunka.Ch, pool: List<Bunka.Ch> =
        Bunka.channels.filter { it.group == c.group }): MediaSession.MediaItemsWithStartPosition {
        // The start index is the channel's place in the pool, or 0 if it is absent, and playback
        // starts at position 0.
        val items = pool.map { channel(it) }
        return MediaSession.MediaItemsWithStartPosition(
            items, pool.indexOf(c).coerceAtLeast(0), 0L
        )
    }

    private inner class Callback : MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Root hints ask for grid display of both folders and channels and announce that
            // search is supported.
            val rootExtras = style(STYLE_GRID, STYLE_GRID).apply { putBoolean(SEARCH_SUPPORTED, true) }
            val root = MediaItem.Builder().setMediaId("root").setMediaMetadata(
                MediaMetadata.Builder().setTitle("BUNKA TV")
                    .setIsBrowsable(true).setIsPlayable(false)
                    .setArtworkUri(Art.brandUri())
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build()
            ).build()
            return Futures.immediateFuture(
                LibraryResult.ofItem(root, LibraryParams.Builder().setExtras(rootExtras).build())
            )
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = bg.submit(Callable {
            // Loading happens before the parent is checked, so while status is not "ok" every
            // parent, root included, shows only a single explanatory note.
            val state = ensure()
            val items = when {
                state == "auth" -> listOf(note(
                    "Hisobga kirilmagan",
                    "Telefonda BUNKA TV ilovasini ochib, hisobingizga kiring"))
                state == "nosub" -> listOf(note(
                    "Obuna faol emas", "Tarifni obuna-tv.example orqali yoqing"))
                state != "ok" -> listOf(note(
                    "Internet bilan muammo", "Birozdan keyin qayta oching"))
                // The recent folder comes first and only when at least one recent channel
                // resolves; its artwork is the latest channel's logo.
                parentId == "root" -> buildList {
                    val recent = recentChannels()
                    if (recent.isNotEmpty())
                        add(folder(
                            "recent", "Oxirgi ko'rilganlar", "${recent.size} ta kanal",
                            Art.chUri(recent.first())))
                    addAll(Bunka.groups.map { (g, n) ->
                        folder("g:$g", g, "$n ta kanal", Art.groupUri(g))
                    })
                }
                parentId == "recent" -> recentChannels().map(::channel)
                parentId.startsWith("g:") -> {
                    val g = parentId.substring(2)
                    Bunka.channels.filter { it.group == g }.map(::channel)
                }
                else -> emptyList()
            }
            // Paging is applied after the whole child list is built, so every page rebuilds every
            // item.
            LibraryResult.ofItemList(ImmutableList.copyOf(slice(items, page, pageSize)), params)
        })

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> = bg.submit(Callable {
            // Ids that resolve to no channel fall back to a folder: a "g:" prefix gives that
            // group's folder, and any other id, including "recent" and "note", gives the root
            // folder.
            val item = resolve(mediaId)
                ?: if (mediaId.startsWith("g:"))
                    folder(mediaId, mediaId.substring(2), "", Art.groupUri(mediaId.substring(2)))
                else folder("root", "BUNKA TV", "", Art.brandUri())
            LibraryResult.ofItem(item, null)
        })

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> = bg.submit(Callable {
            ensure()
            // Only the match count is reported here; onGetSearchResult runs the same search again
            // to build the items.
            session.notifySearchResultChanged(browser, query, search(query).size, params)
            LibraryResult.ofVoid()
        })

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = bg.submit(Callable {
            ensure()
            LibraryResult.ofItemList(
                ImmutableList.copyOf(slice(search(query).map(::channel), page, pageSize)), params
            )
        })

        /** Elementlarni mediaId yoki qidiruv matni bo'yicha tiklaydi */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>
        ): ListenableFuture<MutableList<MediaItem>> = bg.submit(Callable<MutableList<MediaItem>> {
            // Each item is rebuilt from its channel id, or failing that from its search query;
            // items that match neither are dropped from the result.
            mediaItems.mapNotNull { m ->
                resolve(m.mediaId) ?: searchItem(m)
            }.toMutableList()
        })

        /** requestMetadata.searchQuery bo'yicha birinchi mos kanal */
        private fun searchItem(m: MediaItem): MediaItem? {
            val query = m.requestMetadata.searchQuery ?: return null
            ensure()
            // Only the first match is used, and Media.probe is called with its URL before the item
            // is built.
            return search(query).firstOrNull()?.also { Media.probe(it.url) }?.let(::channel)
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> = bg.submit(Callable {
            // A queue is built from the chosen channel's group only when exactly one item is
            // requested; with several items, first is null and the fallback branch runs.
            val first = mediaItems.singleOrNull()
            val id = first?.mediaId ?: ""
            if (Bunka.channels.isEmpty()) ensure()
            val target = when {
                id.startsWith("c:") ->
                    Bunka.channels.getOrNull(id.substring(2).toIntOrNull() ?: -1)
                first != null -> first.requestMetadata?.searchQuery
                    ?.let { q -> search(q).firstOrNull() }
                else -> null
            }
            // A single matched channel replaces the request with its whole group queue, starting
            // on that channel. Otherwise the items that resolve are kept with the requested start
            // index (at least 0) and position.
            if (target != null) {
                Media.probe(target.url)
                queueFor(target)
            } else MediaSession.MediaItemsWithStartPosition(
                mediaItems.mapNotNull { resolve(it.mediaId) }, startIndex.coerceAtLeast(0), startPositionMs)
        })

        /** Service qayta tirilganda — oxirgi kanalni davom ettirish */
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> = bg.submit(Callable {
            ensure()
            // The last channel is looked up by name, and the first loaded channel is used if it is
            // missing; with no channels at all, error() throws and the returned future fails.
            val c = Bunka.channels.find { it.name == Bunka.lastChannel(this@BunkaMediaService) }
                ?: Bunka.channels.firstOrNull()
                ?: error("kanal yo'q")
            Media.probe(c.url)
            queueFor(c)
        })
    }
}
