/*
 * Supplies the app's line icons as Compose ImageVectors, each built once on first access and then
 * reused. Every glyph goes through icon, which sets a 24×24 viewport at 24 dp, so one path unit is
 * one dp at the default size. Its shapes come from strokePath, which draws rounded outlines 1.8
 * units wide, or fillPath, which draws solid shapes; both paint with the shared black brush.
 * Callers reach the glyphs only through of, which maps each AppGlyph to one vector, and media,
 * which maps three string keys; both return the same microphone vector.
 */
package com.belneto.whatsappcompanion.desktop

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Vector glyph set of line icons rendered as `ImageVector`s.
 *
 * Each glyph is built from a small SVG-style path string parsed at first use.
 */
internal object FloreIcons {

    /** Builds a glyph at 24×24 from one or more path strings drawn with a single paint. */
    private fun icon(name: String, build: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply(build).build()

    /**
     * One brush shared by all paths: strokePath uses it as the outline paint and fillPath uses it
     * as the fill.
     */
    private val stroke = SolidColor(Color.Black)

    /**
     * Adds an outline-only path with no fill, so closed shapes such as the chat bubble stay
     * hollow; rounded caps and joins soften line ends and corners.
     */
    private fun ImageVector.Builder.strokePath(data: String) {
        addPath(
            pathData = PathParser().parsePathString(data).toNodes(),
            stroke = stroke,
            strokeLineWidth = 1.8f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }

    /**
     * Adds a filled path with no stroke; the dots in moreHorizontal rely on this to render as
     * solid discs.
     */
    private fun ImageVector.Builder.fillPath(data: String) {
        addPath(pathData = PathParser().parsePathString(data).toNodes(), fill = stroke)
    }

    /**
     * The lazy delegate defers parsing the path strings until the first time this property is
     * read, and the same ImageVector is returned on every later read.
     */
    private val chat: ImageVector by lazy {
        icon("chat") { strokePath("M21 15a2.5 2.5 0 0 1-2.5 2.5H8.5L3.5 21V5.5A2.5 2.5 0 0 1 6 3h12.5A2.5 2.5 0 0 1 21 5.5z") }
    }
    private val contact: ImageVector by lazy {
        icon("contact") { strokePath("M12 11.5a4 4 0 1 0 0-8 4 4 0 0 0 0 8z"); strokePath("M4.5 20.5v-.5a6 6 0 0 1 6-6h3a6 6 0 0 1 6 6v.5") }
    }
    private val star: ImageVector by lazy {
        icon("star") { strokePath("M12 3.5l2.6 5.3 5.9.85-4.25 4.15 1 5.85L12 16.9l-5.25 2.75 1-5.85L3.5 9.65l5.9-.85z") }
    }
    private val search: ImageVector by lazy {
        icon("search") { strokePath("M11 17.5a6.5 6.5 0 1 0 0-13 6.5 6.5 0 0 0 0 13z"); strokePath("M15.8 15.8 21 21") }
    }
    private val menu: ImageVector by lazy {
        // Three equal bars run from x 4 to 20 at y 6.5, 12 and 17.5 in the 24-unit viewport.
        icon("menu") { strokePath("M4 6.5h16"); strokePath("M4 12h16"); strokePath("M4 17.5h16") }
    }
    /** Settings — three uneven sliders. */
    private val settings: ImageVector by lazy {
        icon("settings") {
            // Each row is a line, then a circle of radius 2 as the knob, then the rest of the
            // line, with a 0.5-unit gap on each side of the knob; in this row the line runs from 4
            // to 12.5, the knob spans 13 to 17 and the line resumes at 17.5.
            strokePath("M4 6.5h8.5"); strokePath("M15 8.5a2 2 0 1 0 0-4 2 2 0 0 0 0 4z"); strokePath("M17.5 6.5H20")
            strokePath("M4 12h2"); strokePath("M8.5 14a2 2 0 1 0 0-4 2 2 0 0 0 0 4z"); strokePath("M11 12h9")
            strokePath("M4 17.5h9"); strokePath("M15.5 19.5a2 2 0 1 0 0-4 2 2 0 0 0 0 4z"); strokePath("M18 17.5h2")
        }
    }
    /** More — three filled horizontal dots. */
    private val moreHorizontal: ImageVector by lazy {
        icon("more-h") {
            // Each dot is two arcs of radius 1.7 that together close a full circle; the three dots
            // are centred at x 5, 12 and 19.
            fillPath("M3.3 12a1.7 1.7 0 1 0 3.4 0a1.7 1.7 0 1 0-3.4 0")
            fillPath("M10.3 12a1.7 1.7 0 1 0 3.4 0a1.7 1.7 0 1 0-3.4 0")
            fillPath("M17.3 12a1.7 1.7 0 1 0 3.4 0a1.7 1.7 0 1 0-3.4 0")
        }
    }
    /** Info — a circled i. */
    private val info: ImageVector by lazy {
        icon("info") { strokePath("M3.25 12a8.75 8.75 0 1 0 17.5 0a8.75 8.75 0 1 0-17.5 0"); strokePath("M12 11.25v5"); strokePath("M12 7.9v.1") }
    }
    /** Info panel off — a window with its sidebar divider. */
    private val panel: ImageVector by lazy {
        icon("panel") { strokePath("M5.5 5h13a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2h-13a2 2 0 0 1-2-2v-10a2 2 0 0 1 2-2z"); strokePath("M14.5 5v14") }
    }

    private val attach: ImageVector by lazy {
        icon("attach") { strokePath("M20.8 11.2l-8.6 8.6a5.5 5.5 0 0 1-7.8-7.8l8.6-8.6a3.68 3.68 0 0 1 5.2 5.2l-8.3 8.3a1.9 1.9 0 0 1-2.7-2.7l7.9-7.8") }
    }
    private val send: ImageVector by lazy {
        icon("send") { strokePath("M21 3.5 10.5 14"); strokePath("M21 3.5 14 20.5l-3.5-6.5L4 10.5z") }
    }
    private val sparkle: ImageVector by lazy {
        icon("sparkle") {
            strokePath("M11 3.75l1.7 4.55L17.25 10l-4.55 1.7L11 16.25l-1.7-4.55L4.75 10l4.55-1.7z")
            strokePath("M17.75 14.5l.8 2.2 2.2.8-2.2.8-.8 2.2-.8-2.2-2.2-.8 2.2-.8z")
        }
    }
    private val refresh: ImageVector by lazy {
        icon("refresh") { strokePath("M20 5v5h-5"); strokePath("M19.4 10A7.5 7.5 0 1 0 19.5 13.5") }
    }
    private val chevronDown: ImageVector by lazy {
        icon("chevron-down") { strokePath("M6 9.25l6 6 6-6") }
    }
    private val pin: ImageVector by lazy {
        icon("pin") { strokePath("M9.25 3.5h5.5V8l2.5 4h-10.5L9.25 8z"); strokePath("M12 12v7.5") }
    }
    /** Mute — a bell with a slash through it. */
    private val bellSlash: ImageVector by lazy {
        icon("bell-slash") {
            strokePath("M8.4 6.1A4 4 0 0 1 16 10.5c0 2.3.65 3.9 2.25 5.5H9.5")
            strokePath("M6.9 9.4c-.1 3-.75 4.7-1.15 5.3-.3.45-.65.85-1 1.3h2.4")
            strokePath("M10.4 19a1.75 1.75 0 0 0 3.2 0")
            // The diagonal slash is added last, so it is painted over the bell outline.
            strokePath("M4.5 4.5l15 15")
        }
    }

    /**
     * This is a when expression with no else branch, so the compiler requires every AppGlyph to be
     * mapped, and a new glyph will not compile until it gets a vector here.
     */
    fun of(glyph: AppGlyph): ImageVector = when (glyph) {
        AppGlyph.Chats -> chat
        AppGlyph.Contacts -> contact
        AppGlyph.Favorites -> star
        AppGlyph.Search -> search
        AppGlyph.More -> moreHorizontal
        AppGlyph.Info -> info
        // InfoOff reuses the window-with-divider outline rather than a crossed-out info glyph.
        AppGlyph.InfoOff -> panel
        AppGlyph.Attach -> attach
        AppGlyph.Send -> send
        AppGlyph.Sparkle -> sparkle
        // mic is declared further down; the forward reference works because of can only run after
        // the object's initializer has created every lazy delegate.
        AppGlyph.Mic -> mic
        AppGlyph.Refresh -> refresh
        AppGlyph.ChevronDown -> chevronDown
        AppGlyph.Pin -> pin
        AppGlyph.Muted -> bellSlash
        AppGlyph.Menu -> menu
        AppGlyph.Settings -> settings
    }

    private val mic: ImageVector by lazy {
        icon("mic") {
            strokePath("M12 14.5a3 3 0 0 0 3-3v-5a3 3 0 0 0-6 0v5a3 3 0 0 0 3 3z")
            strokePath("M5.75 11.5a6.25 6.25 0 0 0 12.5 0")
            strokePath("M12 17.75v3")
        }
    }
    /**
     * file and video are reachable only through media, not through of.
     */
    private val file: ImageVector by lazy {
        icon("file") { strokePath("M13.5 3.5H7A1.5 1.5 0 0 0 5.5 5v14A1.5 1.5 0 0 0 7 20.5h10a1.5 1.5 0 0 0 1.5-1.5V8.5z"); strokePath("M13.5 3.5v5h5") }
    }
    private val video: ImageVector by lazy {
        icon("video") { strokePath("M5 6.75h8a2 2 0 0 1 2 2v6.5a2 2 0 0 1-2 2h-8a2 2 0 0 1-2-2v-6.5a2 2 0 0 1 2-2z"); strokePath("M15 10.75 21 7.5v9l-6-3.25z") }
    }

    /** Media-type glyph for the keys `MIC`, `DOC` and `VID`, else null. */
    fun media(glyph: String): ImageVector? = when (glyph) {
        "MIC" -> mic; "DOC" -> file; "VID" -> video; else -> null
    }
}
