/*
 * Lays out call participants as square tiles in a GridLayout, either as a two-column wrapping grid
 * or as a single-row or single-column filmstrip. The host calls render with the full participant
 * list each time: it drops tiles for users no longer listed, creates missing tiles keyed by
 * userId, positions and sizes them, and picks per tile between a video feed mounted through
 * VideoBinder and an avatar fallback. Per-tile state (boundVideo, avatarUrl) survives between
 * renders, so feeds are not re-mounted and avatar images are not reloaded on every call.
 * Horizontal swipes are claimed in onInterceptTouchEvent and finished in onTouchEvent, which
 * reports page changes through onSwipePage.
 */
package com.dalrato.agrocom.call.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.TextView

import com.dalrato.agrocom.call.domain.CallParticipant
import com.dalrato.agrocom.call.util.AvatarLoader

import kotlin.jvm.JvmOverloads

/**
 * Participant grid: one square tile per participant.
 *
 * Render modes per participant:
 *  - video on  → feed mounted by [videoBinder]
 *  - video off → avatar fallback (photo over initial letter)
 *
 * At most [MAX_VIDEO_TILES] tiles render video at once.
 */
class ParticipantGridView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : GridLayout(context, attrs) {

    /** Host-provided hook to mount a participant's video view into a tile container. */
    interface VideoBinder {
        /**
         * Called only while a tile has no bound video; local is true when userId equals the
         * myUserId given to render, and container is the tile's video frame, which render empties
         * with removeAllViews when the tile falls back to the avatar.
         */
        fun bind(userId: String, uid: Int, container: ViewGroup, local: Boolean)
    }

    /**
     * If null, render still marks eligible tiles as bound and hides their avatar, so those tiles
     * show only the tile background.
     */
    var videoBinder: VideoBinder? = null

    /** Tap on a tile (single tap). */
    var onParticipant: ((CallParticipant) -> Unit)? = null

    /** Does this participant have an active video publication? (override default rule) */
    var isVideoActive: ((CallParticipant) -> Boolean)? = null

    /** Is this participant currently sharing their screen? Caller-provided. */
    var isSharing: ((CallParticipant) -> Boolean)? = null

    /**
     * Filmstrip mode: a single row (or column) of fixed-size tiles instead of
     * the wrapping grid.
     */
    var filmstrip: Boolean = false

    /** Filmstrip orientation: `true` = single column, `false` = single row. Ignored when [filmstrip] is false. */
    var filmstripVertical: Boolean = false

    /**
     * Keyed by userId; on-screen position comes from each participant's index in the list passed
     * to render, not from map order.
     */
    private val tiles = LinkedHashMap<String, Tile>()

    /* ------------------------------------------------------------------
     * Swipe gauche/droite = pagination. Exposé via [onSwipePage] (+1 = page
     * suivante / swipe gauche, -1 = page précédente). No-op en mode filmstrip.
     * On INTERCEPTE le mouvement horizontal (>2× touchSlop, >1.5× l'axe Y) ;
     * la page ne change qu'au-delà de 48dp au relâchement.
     * ------------------------------------------------------------------ */
    var onSwipePage: ((Int) -> Unit)? = null

    /**
     * Read once on first use; the platform's density-scaled distance a finger must move before the
     * motion counts as a drag.
     */
    private val touchSlop by lazy { android.view.ViewConfiguration.get(context).scaledTouchSlop }

    private var swipeDownX = 0f

    private var swipeDownY = 0f

    private var swiping = false

    /**
     * Only clearly horizontal drags are taken from the children: with touchSlop 8px, a move of
     * dx=20, dy=10 passes (20>16 and 20>15) and is intercepted, while dx=20, dy=14 fails the 1.5×
     * test, so taps and vertical gestures still reach the tile.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Without a listener, or in filmstrip mode, children always keep every event.
        if (filmstrip || onSwipePage == null) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The down position feeds both the intercept test and the final distance in
                // onTouchEvent; swiping is reset so a gesture starts with no state left from the
                // previous one.
                swipeDownX = ev.x; swipeDownY = ev.y; swiping = false
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - swipeDownX
                val dy = ev.y - swipeDownY
                if (kotlin.math.abs(dx) > touchSlop * 2 && kotlin.math.abs(dx) > kotlin.math.abs(dy) * 1.5f) {
                    swiping = true; return true     // intercepte → on détient le geste
                }
            }
        }
        return false
    }

    /**
     * Once the move has been intercepted, the rest of the gesture arrives here. On release the
     * 48dp threshold decides the page: at density 2 it is 96px, so dx=-120 reports +1 (next page)
     * and dx=-60 consumes the gesture without a page change.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_UP -> if (swiping) {
                val dx = ev.x - swipeDownX
                if (kotlin.math.abs(dx) > dp(48)) onSwipePage?.invoke(if (dx < 0) 1 else -1)
                swiping = false; return true
            }
            MotionEvent.ACTION_MOVE -> if (swiping) return true
            // Clearing on cancel keeps an aborted swipe from swallowing the next gesture.
            MotionEvent.ACTION_CANCEL -> swiping = false
        }
        return super.onTouchEvent(ev)
    }

    init {
        // Gives GridLayout's default spacing around each tile.
        useDefaultMargins = true
    }

    /**
     * n is floored at 1 so an empty list still yields valid counts; in grid mode 5 participants
     * give columnCount 2 and rowCount (5+1)/2 = 3, and a single participant gets one full-width
     * column.
     */
    fun render(participants: List<CallParticipant>, isVideo: Boolean, myUserId: String?) {
        val n = participants.size.coerceAtLeast(1)
        // Stale tiles go first, and removing their root view also drops any video mounted in it.
        // The others drop their old cells, so smaller counts below never fall under a child's index.
        val keep = participants.map { it.userId }.toSet()
        tiles.keys.filter { it !in keep }.forEach { id ->
            tiles.remove(id)?.let { removeView(it.root) }
        }
        tiles.values.forEach { it.root.layoutParams = LayoutParams() }
        if (filmstrip && filmstripVertical) {
            orientation = VERTICAL
            columnCount = 1
            rowCount = n
        } else if (filmstrip) {
            orientation = HORIZONTAL
            rowCount = 1
            columnCount = n
        } else {
            orientation = HORIZONTAL
            columnCount = if (n <= 1) 1 else 2
            rowCount = (n + columnCount - 1) / columnCount
        }
        // Grille : 120dp réservés en haut, 96dp en bas.
        // Filmstrip = bande edge-to-edge en padding 0.
        if (filmstrip) {
            setPadding(0, 0, 0, 0)
        } else {
            setPadding(0, dp(120), 0, dp(96))
        }

        // Computed after columnCount is set above, because tileSize divides the display width by
        // the current column count.
        val tileSize = tileSize()
        // Cap visible video tiles to MAX_VIDEO_TILES; surplus rendered as avatar.
        var videoBinds = 0
        // Tiles are reused by userId, so a participant keeps its bound feed and loaded avatar for
        // as long as it stays in the list.
        participants.forEachIndexed { index, p ->
            val tile = tiles.getOrPut(p.userId) {
                createTile().also { addView(it.root) }
            }
            val lp = tile.root.layoutParams as GridLayout.LayoutParams
            lp.width = tileSize
            lp.height = tileSize
            // In filmstrip mode no specs are set and GridLayout places tiles automatically along
            // its single row or column; in grid mode index 3 with two columns lands at row 1,
            // column 1.
            if (!filmstrip) {
                lp.rowSpec = spec(index / columnCount)
                lp.columnSpec = spec(index % columnCount)
            }

            tile.name.text = if (p.muted) "${p.fullName}  (muted)" else p.fullName
            tile.hand.visibility = if (p.handRaised) VISIBLE else GONE
            // Screen-share pill : lambda fournie par l'appelant (false si absente).
            tile.share.visibility = if (isSharing?.invoke(p) == true) VISIBLE else GONE
            // Re-set on every render so a tap reports the latest CallParticipant object for that
            // userId.
            tile.root.setOnClickListener { onParticipant?.invoke(p) }

            // The host's isVideoActive, when set, replaces the participant's own video flag.
            val videoOn = isVideoActive?.invoke(p) ?: p.video
            // The budget is spent in list order, so with eight cameras on only the first six
            // eligible participants get video and the rest show avatars; uid 0 never gets video.
            val shouldRenderVideo = isVideo && videoOn && p.uid != 0 && videoBinds < MAX_VIDEO_TILES
            if (shouldRenderVideo) {
                videoBinds++
                if (!tile.boundVideo) {
                    videoBinder?.bind(p.userId, p.uid, tile.video, p.userId == myUserId)
                    tile.boundVideo = true
                }
                tile.avatar.visibility = GONE
            } else {
                // Avatar fallback : pas d'appel vidéo, caméra coupée, hors budget ou sans uid.
                if (tile.boundVideo) {
                    // Detaching here means that, if the participant becomes eligible again, bind
                    // is called afresh on an empty container.
                    tile.video.removeAllViews()
                    tile.boundVideo = false
                }
                if (p.fullName.isBlank()) {
                    // Profil pas encore résolu : avatar vide + spinner.
                    tile.avatarInitial.visibility = GONE
                    tile.avatarImage.visibility = GONE
                    tile.spinner.visibility = VISIBLE
                    // Clearing the URL forces a reload on the first render after the name
                    // resolves.
                    tile.avatarUrl = null
                } else {
                    tile.spinner.visibility = GONE
                    // Bind l'avatar uniquement s'il CHANGE (ou pas encore visible) :
                    // évite de relancer le chargement à chaque render.
                    if (tile.avatar.visibility != VISIBLE || tile.avatarUrl != p.image) {
                        // The name is not blank in this branch, so trimming leaves a first
                        // character: "  alice" gives "A".
                        tile.avatarInitial.text = p.fullName.trim().firstOrNull()
                            ?.uppercaseChar()?.toString() ?: "?"
                        tile.avatarInitial.visibility = VISIBLE
                        AvatarLoader.load(p.image, tile.avatarImage, tile.avatarInitial)
                        tile.avatarUrl = p.image
                    }
                }
                tile.avatar.visibility = VISIBLE
            }
        }
        // Needed so changed LayoutParams and row/column counts take effect.
        requestLayout()
    }

    /** Refresh layout params of existing tiles without re-binding videos. */
    fun invalidateTileSize() {
        if (tiles.isEmpty()) return
        val size = tileSize()
        tiles.values.forEach { t ->
            (t.root.layoutParams as? GridLayout.LayoutParams)?.let {
                it.width = size; it.height = size
            }
        }
        requestLayout()
    }

    /** Detaches all bound videos so the next [render] binds them again. */
    fun rebindVideos() {
        // Only empties the containers; feeds reappear when the host next calls render, which binds
        // them again within the video budget.
        tiles.values.forEach { tile ->
            if (tile.boundVideo) {
                tile.video.removeAllViews()
                tile.boundVideo = false
            }
        }
        requestLayout()
    }

    /**
     * Re-applique les couleurs du thème courant à toutes les tiles déjà créées.
     * À appeler quand `mbp_video_tile`/`mbp_on_avatar` changent. Les couleurs
     * sont fixées à la création des tiles, donc on doit reset manuellement.
     */
    fun applyThemeColors() {
        // Colors are read from the context at call time, so they follow the theme now in effect.
        val bg = androidx.core.content.ContextCompat.getColor(context, com.dalrato.agrocom.call.R.color.mbp_video_tile)
        val onAvatar = androidx.core.content.ContextCompat.getColor(context, com.dalrato.agrocom.call.R.color.mbp_on_avatar)
        tiles.values.forEach { tile ->
            tile.root.setBackgroundColor(bg)
            // Reset puis rechargement du drawable pour qu'il soit résolu
            // avec le thème courant.
            tile.avatar.background = null
            tile.avatar.setBackgroundResource(com.dalrato.agrocom.call.R.drawable.bg_call_avatar)
            tile.avatarInitial.setTextColor(onAvatar)
            tile.name.setTextColor(onAvatar)
        }
    }

    /**
     * Children are added in order video, avatar, name, hand, share, and later children draw on
     * top, so the overlays stay visible above a running feed; the new tile starts with boundVideo
     * false.
     */
    private fun createTile(): Tile {
        val root = FrameLayout(context).apply {
            // Fond + coins arrondis + bordure via foreground drawable.
            setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, com.dalrato.agrocom.call.R.color.mbp_video_tile))
            // Inside a GridLayout subclass this is GridLayout.LayoutParams, which render and
            // invalidateTileSize cast to.
            layoutParams = LayoutParams()
            // Coins arrondis 16dp, appliqués aussi au contenu vidéo via clipToOutline.
            clipToOutline = true
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
                    // Recomputed from the view's current size, so the rounded clip follows tile
                    // resizes.
                    outline.setRoundRect(0, 0, view.width, view.height, dp(16).toFloat())
                }
            }
            foreground = androidx.core.content.ContextCompat.getDrawable(context, com.dalrato.agrocom.call.R.drawable.bg_call_tile_border)
        }
        val video = FrameLayout(context)
        // The feed fills the tile and is clipped by the root's rounded outline.
        root.addView(video, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // Avatar fallback content (88dp). Stack 3 layers :
        //   1. avatarInitial (TextView lettre) — sous la photo au cas où
        //      l'image tarde / échoue.
        //   2. avatarImage (ImageView) — caché par défaut ; placé après dans
        //      l'ordre Z = rendu par-dessus la lettre.
        //   3. ProgressBar — visible quand le fullName n'est pas encore résolu.
        val avatarSize = dp(88)
        val avatarInitial = TextView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            gravity = android.view.Gravity.CENTER
            setTextColor(androidx.core.content.ContextCompat.getColor(context, com.dalrato.agrocom.call.R.color.mbp_on_avatar))
            textSize = 28f
            typeface = Typeface.DEFAULT_BOLD
            text = "?"
        }
        val avatarImage = android.widget.ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            visibility = GONE
        }
        val spinner = android.widget.ProgressBar(context).apply {
            layoutParams = FrameLayout.LayoutParams(dp(36), dp(36), android.view.Gravity.CENTER)
            indeterminateTintList = android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(context, com.dalrato.agrocom.call.R.color.mbp_on_avatar)
            )
            visibility = GONE
        }
        val avatar = FrameLayout(context).apply {
            setBackgroundResource(com.dalrato.agrocom.call.R.drawable.bg_call_avatar)
            // Clip natif sur le container pour cropper l'image dans un cercle.
            clipToOutline = true
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
                    // The avatar container is a fixed 88dp square, so the oval is a circle.
                    outline.setOval(0, 0, view.width, view.height)
                }
            }
            visibility = GONE
            addView(avatarInitial)
            addView(avatarImage)
            addView(spinner)
        }
        root.addView(avatar, FrameLayout.LayoutParams(avatarSize, avatarSize, android.view.Gravity.CENTER))

        // Nom overlay : pill en bottom-left.
        val name = TextView(context).apply {
            setTextColor(androidx.core.content.ContextCompat.getColor(context, com.dalrato.agrocom.call.R.color.mbp_on_avatar))
            textSize = 13f
            setPadding(dp(10), dp(5), dp(10), dp(5))
            setBackgroundResource(com.dalrato.agrocom.call.R.drawable.bg_call_tile_name_pill)
        }
        root.addView(name, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM or android.view.Gravity.START
        ).apply { leftMargin = dp(8); bottomMargin = dp(8) })

        val hand = TextView(context).apply {
            text = "✋"
            textSize = 18f
            setPadding(dp(10), dp(10), 0, 0)
            visibility = GONE
        }
        root.addView(hand, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.TOP or android.view.Gravity.START))

        val share = android.widget.ImageView(context).apply {
            setImageResource(com.dalrato.agrocom.call.R.drawable.ic_call_screen_share)
            imageTintList = android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(context, com.dalrato.agrocom.call.R.color.mbp_on_avatar)
            )
            setPadding(dp(6), dp(6), dp(6), dp(6))
            visibility = GONE
        }
        root.addView(share, FrameLayout.LayoutParams(dp(28), dp(28), android.view.Gravity.TOP or android.view.Gravity.END))

        return Tile(root, video, avatar, avatarInitial, avatarImage, spinner, name, hand, share, false)
    }

    /**
     * Square tile size: fixed in filmstrip mode, otherwise the display width
     * split evenly across the columns.
     */
    private fun tileSize(): Int {
        // Fixed at 100dp however many participants are in the strip.
        if (filmstrip) return dp(100)
        val cols = columnCount.coerceAtLeast(1)
        // A 1080px-wide display with two columns gives 540px tiles; padding and default margins
        // are not subtracted.
        return resources.displayMetrics.widthPixels / cols
    }

    /**
     * Truncates toward zero: 48dp at density 2.625 gives 126px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /**
     * Holds direct references to every child view so render can update a tile without looking
     * views up.
     */
    private class Tile(
        val root: FrameLayout,
        val video: FrameLayout,
        val avatar: FrameLayout,
        val avatarInitial: TextView,
        val avatarImage: android.widget.ImageView,
        val spinner: android.widget.ProgressBar,
        val name: TextView,
        val hand: TextView,
        // Pill « partage d'écran » affichée quand le participant partage.
        // Toggled par [render] via [ParticipantGridView.isSharing].
        val share: android.widget.ImageView,
        var boundVideo: Boolean,
        // URL d'avatar courante posée sur [avatarImage]. Permet à [render] de
        // ne recharger l'image que si l'URL change.
        var avatarUrl: String? = null,
    )

    private companion object {
        /** Maximum number of tiles rendering video at once; the rest show the avatar fallback. */
        const val MAX_VIDEO_TILES = 6
    }
}
