/*
 * Runs the media viewer's actions through DesktopChatState against a StubBackend whose media map
 * the tests read and edit. A typical test posts an incoming media message through the stub's
 * incoming endpoint, opens the chat and the viewer, calls viewer methods, and waits with
 * awaitUntil for exportBusy, notices or panels to settle. Save, print and clipboard results are
 * caught by replacing the state's sinks with lambdas. Removing an entry from the stub's media map
 * makes the server answer as if the media were deleted. Video tests build real MP4 clips with
 * ffmpeg from the PATH, and the last two tests check pure key and error mappings.
 */
package com.belneto.whatsappcompanion.desktop

import com.belneto.whatsappcompanion.ChatMessage
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Media: the viewer window's state calls from a media message in the conversation, the
 * exports, the image tools, the editor, video play and save, and Ask AI, against the stand-in.
 */
class MediaJobsTest {
    private val sam = "sam@example.com"

    /** [seedWithChats]'s user and chats, with the WhatsApp account connected so that sends go out. */
    private fun seed() = seedWithChats().also { seed ->
        seed.getJSONArray("users").getJSONObject(0).getJSONArray("sessions").getJSONObject(0).put("phone", "15550001111")
    }

    /**
     * This reads the stub's own chat record for Sam by title. Its id is the one the stub's
     * endpoints take, and first throws if no chat matches.
     */
    private fun DesktopSession.stubChat(title: String) =
        backend.stub.state.userByEmail(sam)!!.chats.values.first { it.title == title }

    /** Uma sends [type] media with caption [text]; without [bytes] the stand-in draws a 320x200 PNG. */
    private fun DesktopSession.incoming(text: String, type: String = "image", bytes: ByteArray? = null, mime: String? = null) {
        // Without bytes, the body carries only text and type, and the stub draws the image itself.
        // That drawing is the 320x200 size that the print, copy and text tests check.
        val body = JSONObject().put("text", text).put("message_type", type)
        // The media bytes are sent base64-encoded together with their MIME type.
        if (bytes != null) body.put("media_base64", Base64.getEncoder().encodeToString(bytes)).put("mime_type", mime)
        backend.post("/stub/chats/${stubChat("Uma").id}/incoming", body)
    }

    /** Signs in and opens [title] the way a chat-row click does, loading it as the shell's effect does. */
    private fun DesktopSession.openChat(title: String = "Uma") {
        // Sign-in happens only once, so a test can call openChat after other setup on an already
        // signed-in session.
        if (state.authConfig == null) signInWithEmailCode()
        state.selectedChat = state.chats.first { it.displayTitle() == title }
        // loadMessages suspends, and runBlocking makes sure the page is loaded before the test
        // reads state.messages.
        runBlocking { state.loadMessages() }
    }

    /**
     * This finds a loaded message by its media caption, and first throws if the message is not on
     * the loaded pages.
     */
    private fun DesktopSession.message(caption: String): ChatMessage =
        state.messages.first { it.media?.caption == caption }

    /** Uma's chat with one image, open in the viewer as a click on its thumbnail opens it. */
    private fun DesktopSession.viewImage(caption: String = "beach"): ChatMessage {
        incoming(caption)
        openChat()
        val message = message(caption)
        // settle waits until what the handler started on the state's single-threaded scope has
        // run, before the caller asserts on the viewer.
        OpenMediaViewerHandler(state)(message)
        settle()
        return message
    }

    /**
     * The stub keys stored media by the last path segment of the message's media URL.
     */
    private fun DesktopSession.storedBytes(message: ChatMessage): ByteArray =
        backend.stub.state.media.getValue(message.media!!.url!!.substringAfterLast('/')).bytes

    private fun DesktopSession.awaitExportDone() = awaitUntil { !state.mediaViewer.exportBusy }

    private fun ffmpeg(vararg args: String) {
        // -y lets ffmpeg overwrite the output. stderr is merged into stdout, so one read drains
        // the process and a failure shows its message.
        val process = ProcessBuilder(listOf("ffmpeg", "-y", "-loglevel", "error") + args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // Reading all output before waitFor keeps ffmpeg from stalling on a full pipe.
        check(process.waitFor() == 0) { "ffmpeg failed: $output" }
    }

    /**
     * A three-second H.264 clip made by ffmpeg; with [matrix] its track's display matrix (a, b, c, d
     * in 16.16 fixed point) is set as a camera writes it.
     */
    private fun clip(matrix: IntArray? = null): File {
        val file = File(Files.createTempDirectory("clips").toFile(), "clip.mp4")
        // A 320x240 test pattern at 25 fps for 3 s is encoded as yuv420p H.264.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "3", "-c:v", "libx264", "-pix_fmt", "yuv420p", file.path)
        if (matrix != null) {
            val bytes = file.readBytes()
            // ISO-8859-1 maps each byte to one char, so the string index of tkhd is also its byte
            // offset in the file.
            val tkhd = String(bytes, Charsets.ISO_8859_1).indexOf("tkhd")
            // The byte after the tkhd type is the box version. Version 1 stores 64-bit times and
            // durations, which puts the matrix 52 bytes after that byte instead of 40.
            val at = tkhd + 4 + (if (bytes[tkhd + 4].toInt() == 1) 52 else 40)
            val buffer = java.nio.ByteBuffer.wrap(bytes)
            // The matrix holds nine 4-byte values: a, b, u, c, d, v, x, y, w. Offsets 0, 4, 12 and
            // 16 overwrite a, b, c and d, and leave u and the translation as ffmpeg wrote them.
            buffer.putInt(at, matrix[0]).putInt(at + 4, matrix[1]).putInt(at + 12, matrix[2]).putInt(at + 16, matrix[3])
            file.writeBytes(bytes)
        }
        return file
    }

    /** A phone's portrait clip: turned a quarter clockwise for display. */
    private val portrait = intArrayOf(0, 65536, -65536, 0)

    @Test
    fun `the viewer steps newer and older across the chat, fetching older pages, and zooms, fits, rotates and shows the grid`(): Unit =
        DesktopSession(seed()).use { s ->
            s.incoming("first photo")
            // The 105 text messages between the photos push the first photo past the first loaded
            // page, so stepping older has to fetch an older page.
            repeat(105) { s.backend.post("/stub/chats/${s.stubChat("Uma").id}/incoming", JSONObject().put("text", "line $it")) }
            s.incoming("last photo")
            s.openChat()
            // The first photo is older than the loaded page.
            assertTrue(s.state.messages.none { it.media?.caption == "first photo" })
            OpenMediaViewerHandler(s.state)(s.message("last photo"))
            // Stepping older skips the text messages and lands on the first photo once the older
            // page arrives, which is why the check polls.
            s.state.mediaViewerStepOlder()
            awaitUntil { s.state.mediaViewer.current?.media?.caption == "first photo" }
            s.state.mediaViewerStepNewer()
            assertEquals("last photo", s.state.mediaViewer.current?.media?.caption)
            // Stepping newer from the newest media keeps the current item and sets the
            // AlreadyNewest notice.
            s.state.mediaViewerStepNewer()
            assertEquals(MediaViewerNotice.AlreadyNewest, s.state.mediaViewer.notice)

            s.state.mediaViewerZoomIn()
            assertFalse(s.state.mediaViewer.zoomIsFit)
            s.state.mediaViewerRotate()
            assertEquals(90, s.state.mediaViewer.rotation)
            // The zoom is 1 / density, so density 2 gives 0.5.
            s.state.mediaViewerOneToOne(density = 2f)
            assertEquals(0.5f, s.state.mediaViewer.zoom)
            s.state.mediaViewerFit()
            assertTrue(s.state.mediaViewer.zoomIsFit)
            s.state.mediaViewerToggleGrid()
            assertTrue(s.state.mediaViewer.showGrid)
            // Picking from the grid closes it and shows the picked item, here one that was found
            // in the viewer's store.
            s.state.mediaViewerSelectFromGrid(s.state.mediaViewer.store.byId.values.first { it.message.media?.caption == "first photo" }.message)
            assertFalse(s.state.mediaViewer.showGrid)
            assertEquals("first photo", s.state.mediaViewer.current?.media?.caption)
        }

    @Test
    fun `save as writes the original bytes under the chat's name`(): Unit = DesktopSession(seed()).use { s ->
        val shown = s.viewImage()
        var saved: Pair<ByteArray, String>? = null
        // The sink receives the bytes and file name in place of a file dialog, and its first
        // parameter is ignored here.
        s.state.mediaSaveSink = { _, bytes, name -> saved = bytes to name }
        s.state.mediaViewerSaveAs()
        s.awaitExportDone()
        assertContentEquals(s.storedBytes(shown), saved!!.first)
        // The expected name is the chat title, eight digits, a dash, six digits and the extension
        // .png.
        assertTrue(Regex("Uma-\\d{8}-\\d{6}\\.png").matches(saved!!.second), saved!!.second)
        assertNull(s.state.mediaViewer.notice)
    }

    @Test
    fun `print hands the decoded image to the printer`(): Unit = DesktopSession(seed()).use { s ->
        s.viewImage()
        var printed: BufferedImage? = null
        // The print sink gets the decoded image, which is the stub's 320x200 drawing.
        s.state.mediaPrintSink = { _, image -> printed = image }
        s.state.mediaViewerPrint()
        s.awaitExportDone()
        assertEquals(320 to 200, printed!!.width to printed!!.height)
    }

    @Test
    fun `copy puts the image on the clipboard`(): Unit = DesktopSession(seed()).use { s ->
        s.viewImage()
        var copied: Transferable? = null
        s.state.mediaClipboardSink = { copied = it }
        s.state.mediaViewerCopy()
        s.awaitExportDone()
        // The clipboard content decodes back to the full-size image through the image flavor.
        val image = copied!!.getTransferData(DataFlavor.imageFlavor) as BufferedImage
        assertEquals(320 to 200, image.width to image.height)
    }

    @Test
    fun `open with the system app fetches the original into the media store first`(): Unit = DesktopSession(seed()).use { s ->
        val shown = s.viewImage()
        s.state.mediaViewerOpenWithSystem()
        // The original is stored in the local media store first, and only then is the open with
        // the system app attempted.
        s.awaitExportDone()
        assertContentEquals(s.storedBytes(shown), DesktopMediaStore.getLocalFile(shown.messageId, "image")!!.readBytes())
        // The tests run without a desktop to open it in; the viewer says so.
        assertEquals(MediaViewerNotice.DownloadFailed, s.state.mediaViewer.notice)
    }

    @Test
    fun `locate in chat closes the viewer and jumps to the message, loading older pages`(): Unit = DesktopSession(seed()).use { s ->
        s.incoming("old photo")
        repeat(105) { s.backend.post("/stub/chats/${s.stubChat("Uma").id}/incoming", JSONObject().put("text", "line $it")) }
        s.incoming("new photo")
        s.openChat()
        OpenMediaViewerHandler(s.state)(s.message("new photo"))
        s.state.mediaViewerStepOlder()
        awaitUntil { s.state.mediaViewer.current?.media?.caption == "old photo" }
        val old = s.state.mediaViewer.current!!
        // Locate closes the viewer at once. Older pages load afterwards until the message is in
        // the list, and then it is marked as the jump target.
        s.state.mediaViewerLocateInChat()
        assertFalse(s.state.mediaViewer.open)
        awaitUntil { s.state.pinnedJumpMessageId == old.messageId }
        assertTrue(s.state.messages.any { it.messageId == old.messageId })
    }

    @Test
    fun `keep on top toggles the viewer's request`(): Unit = DesktopSession(seed()).use { s ->
        s.viewImage()
        s.state.mediaViewerToggleAlwaysOnTop()
        assertTrue(s.state.mediaViewer.alwaysOnTop)
        s.state.mediaViewerToggleAlwaysOnTop()
        assertFalse(s.state.mediaViewer.alwaysOnTop)
    }

    @Test
    fun `media the server no longer has loses its local copies and leaves the viewer`(): Unit = DesktopSession(seed()).use { s ->
        s.incoming("kept")
        val gone = s.viewImage("gone")
        // This sink does nothing. The first save only serves to put gone's original into the local
        // media store.
        s.state.mediaSaveSink = { _, _, _ -> }
        s.state.mediaViewerSaveAs()
        s.awaitExportDone()
        assertNotNull(DesktopMediaStore.getLocalFile(gone.messageId, "image"))
        // Removing the entry makes the server report the media as missing.
        s.backend.stub.state.media.remove(gone.media!!.url!!.substringAfterLast('/'))

        // The second save finds the media gone. It deletes the local copy, drops the message from
        // the viewer store and moves the viewer to kept.
        s.state.mediaViewerSaveAs()
        s.awaitExportDone()
        assertEquals(MediaViewerNotice.MediaGone, s.state.mediaViewer.notice)
        assertNull(DesktopMediaStore.getLocalFile(gone.messageId, "image"))
        assertEquals("kept", s.state.mediaViewer.current?.media?.caption)
        assertTrue(conversationMediaMessages(s.state.mediaViewer.store).none { it.messageId == gone.messageId })
    }

    @Test
    fun `extract text shows the image's lines and copies them all`(): Unit = DesktopSession(seed()).use { s ->
        s.backend.stub.state.userByEmail(sam)!!.paid = true
        s.viewImage()
        s.state.mediaViewerExtractText()
        awaitUntil { s.state.mediaViewer.extractPanel.lines.isNotEmpty() }
        val lines = s.state.mediaViewer.extractPanel.lines
        // The stub's text extraction answers with one line naming the image's size.
        assertTrue(lines.single().startsWith("Image 320x200"), lines.toString())
        var copied: String? = null
        // The copy callback reports success by returning true, and copyAllResult keeps that value.
        assertTrue(s.state.mediaViewerCopyAllExtracted { copied = it; true })
        assertEquals(lines.single(), copied)
        assertEquals(true, s.state.mediaViewer.copyAllResult)
    }

    @Test
    fun `translate lays the translated labels over the image`(): Unit = DesktopSession(seed()).use { s ->
        s.backend.stub.state.userByEmail(sam)!!.paid = true
        s.viewImage()
        s.state.mediaViewerTranslate()
        awaitUntil { s.state.mediaViewer.overlay.items.isNotEmpty() }
        val label = s.state.mediaViewer.overlay.items.single()
        // The stub's translation wraps the text in brackets.
        assertTrue(label.text.startsWith("[") && "Image 320x200" in label.text, label.text)
        // A second click shows the original again.
        s.state.mediaViewerTranslate()
        assertFalse(s.state.mediaViewer.overlay.visible)
    }

    @Test
    fun `unpaid accounts get the membership notice from the image tools`(): Unit = DesktopSession(seed()).use { s ->
        s.viewImage()
        // Sam is unpaid here, so translate ends in ProRequired and the overlay stays hidden.
        s.state.mediaViewerTranslate()
        awaitUntil { s.state.mediaViewer.imageToolsError != null }
        assertEquals(OverlayError.ProRequired, s.state.mediaViewer.imageToolsError)
        assertFalse(s.state.mediaViewer.overlay.visible)
        val strings = desktopImageToolsStrings(s.state.accountPreferences?.uiLanguage)
        // overlayErrorText picks the text from the strings for the account's UI language, which
        // for ProRequired is proRequired.
        assertEquals(strings.proRequired, overlayErrorText(s.state.mediaViewer.imageToolsError!!, strings))
        s.state.mediaViewerExtractText()
        awaitUntil { s.state.mediaViewer.imageToolsError != null }
        // Extract text is refused in the same way and its panel is not shown.
        assertFalse(s.state.mediaViewer.extractPanel.visible)
    }

    @Test
    fun `forward from the viewer sends the image to the picked chat`(): Unit = DesktopSession(seed()).use { s ->
        s.viewImage()
        val vic = s.state.chats.first { it.displayTitle() == "Vic" }
        s.state.mediaViewerOpenForward()
        s.state.mediaViewerForwardToggle(vic.chatId)
        s.state.mediaViewerForward()
        awaitUntil { s.state.mediaViewer.forwardPicker?.outcome != null }
        // Outcomes are reported per target, and the single result, for Vic, must be Sent.
        val outcome = s.state.mediaViewer.forwardPicker!!.outcome as ForwardOutcome.PerTarget
        assertEquals(ForwardTargetOutcome.Sent, outcome.results.single().outcome)
        // The message reaches the stub's chat after the outcome is set, so the check polls.
        awaitUntil { s.stubChat("Vic").messages.any { it.media != null } }
        assertEquals("image", s.stubChat("Vic").messages.last().type)
    }

    @Test
    fun `a forward of media the server lost reports it per chat and offers retry`(): Unit = DesktopSession(seed()).use { s ->
        val shown = s.viewImage()
        val vic = s.state.chats.first { it.displayTitle() == "Vic" }
        s.state.mediaViewerOpenForward()
        s.state.mediaViewerForwardToggle(vic.chatId)
        // The media is removed after the picker opened, so only the forward itself finds it
        // missing.
        s.backend.stub.state.media.remove(shown.media!!.url!!.substringAfterLast('/'))
        s.state.mediaViewerForward()
        awaitUntil { s.state.mediaViewer.forwardPicker?.outcome != null }
        val outcome = s.state.mediaViewer.forwardPicker!!.outcome!!
        assertEquals(ForwardTargetOutcome.SourceMissing, (outcome as ForwardOutcome.PerTarget).results.single().outcome)
        // SourceMissing counts as retryable, but the retry meets the same missing media and
        // nothing reaches Vic.
        assertTrue(forwardOutcomeCanRetry(outcome))
        s.state.mediaViewerRetryForward()
        awaitUntil { s.state.mediaViewer.forwardPicker?.outcome != null }
        assertTrue(s.stubChat("Vic").messages.none { it.media != null })
    }

    @Test
    fun `the editor rotates, draws, undoes and redoes, then sends the edited image to the chat`(): Unit = DesktopSession(seed()).use { s ->
        s.viewImage()
        assertTrue(s.state.mediaViewerCanEdit())
        s.state.mediaViewerOpenEditor()
        awaitUntil { s.state.mediaViewer.editor.session != null }
        // Turning the 320x200 image a quarter gives 200x320.
        s.state.mediaEditorApply(EditOp.Rotate90)
        // This is a stroke from (10,10) to (90,90) in opaque ARGB red with width 6.
        s.state.mediaEditorApply(EditOp.Stroke(listOf(EditPoint(10f, 10f), EditPoint(90f, 90f)), 0xFFFF0000.toInt(), 6f))
        // Undo removes the stroke and leaves Rotate90 alone in the history. Redo restores the
        // stroke before the crop.
        s.state.mediaEditorUndo()
        assertEquals(listOf<EditOp>(EditOp.Rotate90), s.state.mediaViewer.editor.session!!.history.ops)
        s.state.mediaEditorRedo()
        // A 200x300 crop is cut from the 200x320 rotated image, so the sent image must be 200x300.
        s.state.mediaEditorApply(EditOp.Crop(EditRect(0, 0, 200, 300)))
        s.state.mediaViewerSendEdited()
        // Sending closes the editor, and after that the chat's last stub message is the outgoing
        // image.
        awaitUntil { s.state.mediaViewer.editor.session == null }
        val sent = s.stubChat("Uma").messages.last()
        assertEquals("outgoing" to "image", sent.direction to sent.type)
        // The sent media is looked up by its mediaId in the stub's map and then decoded.
        val image = ImageIO.read(ByteArrayInputStream(s.backend.stub.state.media.getValue(sent.media!!.mediaId).bytes))
        assertEquals(200 to 300, image.width to image.height)
    }

    @Test
    fun `the edited image can be saved and copied, and discarding changes asks first`(): Unit = DesktopSession(seed()).use { s ->
        s.viewImage()
        s.state.mediaViewerOpenEditor()
        awaitUntil { s.state.mediaViewer.editor.session != null }
        s.state.mediaEditorApply(EditOp.Rotate90)
        var saved: ByteArray? = null
        s.state.mediaSaveSink = { _, bytes, _ -> saved = bytes }
        s.state.mediaViewerSaveEdited()
        awaitUntil { s.state.mediaViewer.editor.session?.notice == MediaEditorNotice.Saved }
        // The saved bytes already show the rotation, at 200x320.
        assertEquals(200 to 320, ImageIO.read(ByteArrayInputStream(saved)).let { it.width to it.height })
        var copied: Transferable? = null
        s.state.mediaClipboardSink = { copied = it }
        s.state.mediaViewerCopyEdited()
        awaitUntil { s.state.mediaViewer.editor.session?.notice == MediaEditorNotice.Copied }
        assertEquals(200, (copied!!.getTransferData(DataFlavor.imageFlavor) as BufferedImage).width)

        // Saved changes close without asking; new ones ask, and "no" keeps the editor.
        s.state.mediaEditorApply(EditOp.Rotate90)
        var asked = 0
        // The discard prompt answers no first and yes second, because asked > 1 is false on the
        // first call.
        s.state.mediaEditorConfirmDiscard = { asked++; asked > 1 }
        // The new Rotate90 is unsaved, so closing asks first, gets no, and keeps the session open.
        assertFalse(s.state.mediaEditorRequestClose())
        assertNotNull(s.state.mediaViewer.editor.session)
        assertTrue(s.state.mediaEditorRequestClose())
        assertNull(s.state.mediaViewer.editor.session)
        assertEquals(2, asked)
    }

    @Test
    fun `a video opens for play from the media store with its display rotation`(): Unit = DesktopSession(seed()).use { s ->
        s.incoming("turned clip", "video", clip(portrait).readBytes(), "video/mp4")
        s.openChat()
        val video = s.message("turned clip")
        OpenMediaViewerHandler(s.state)(video)
        // The viewer shows videos as a play button: no zoom or rotate.
        s.state.mediaViewerZoomIn()
        assertTrue(s.state.mediaViewer.zoomIsFit)
        // fetchAndStore downloads the original into the media store and returns the local file.
        // readMp4Rotation then parses the file's tkhd matrix.
        val stored = DesktopMediaStore.fetchAndStore(s.state.authConfig!!, video)!!
        val read = readMp4Rotation(stored)
        assertEquals(Mp4Rotation.Quarter(90), read)
        // A quarter turn plays the original file with 90 degrees of rotation and no transcode.
        assertEquals(PlaybackPlan.Play(PlaybackFile.Original, 90), playbackPlan(read, transcode = null))
        // For the quarter turn, the expected fit swaps 800 and 600.
        assertEquals(VideoFit(600.0, 800.0, 90), videoFit(90, 800.0, 600.0))
    }

    @Test
    fun `a video the player cannot read as it is is transcoded by ffmpeg and played unrotated`(): Unit {
        // Turned by 45 degrees: no quarter turn the player can apply.
        val turned = clip(intArrayOf(46341, 46341, -46341, 46341))
        // No quarter turn matches, so with no transcode result the plan asks for one first.
        assertEquals(PlaybackPlan.TranscodeFirst, playbackPlan(readMp4Rotation(turned), transcode = null))
        val result = DesktopVideoTranscoder.transcodeToFile(turned)
        assertTrue(result is DesktopTranscodeResult.Success, result.toString())
        // Given the successful transcode result, the plan plays the transcoded file at rotation 0,
        // even for Mp4Rotation.Other.
        assertEquals(PlaybackPlan.Play(PlaybackFile.Transcoded, 0), playbackPlan(Mp4Rotation.Other, result))
        DesktopVideoTranscoder.discard(result.value)
    }

    @Test
    fun `save a video from the chat copies it to the chosen file`(): Unit = DesktopSession(seed()).use { s ->
        val bytes = clip().readBytes()
        s.incoming("clip", "video", bytes, "video/mp4")
        s.openChat()
        val dir = Files.createTempDirectory("saved").toFile()
        // originalSaveFileChooser is a top-level hook, and resetting it in finally keeps the
        // replacement from leaking into later tests.
        originalSaveFileChooser = { _, name -> File(dir, name) }
        try {
            // saveVideoFromChat returns a Job, and join waits until the save has finished.
            runBlocking { s.state.saveVideoFromChat(s.message("clip"), null).join() }
        } finally {
            originalSaveFileChooser = null
        }
        assertEquals("", s.state.status)
        val saved = dir.listFiles()!!.single()
        assertTrue(Regex("Uma-\\d{8}-\\d{6}\\.mp4").matches(saved.name), saved.name)
        assertContentEquals(bytes, saved.readBytes())
    }

    @Test
    fun `a video the server no longer has is not saved and its local copy is deleted`(): Unit = DesktopSession(seed()).use { s ->
        s.incoming("clip", "video", clip().readBytes(), "video/mp4")
        s.openChat()
        val video = s.message("clip")
        // A local copy is stored first so that the test can check it gets deleted.
        DesktopMediaStore.fetchAndStore(s.state.authConfig!!, video)
        s.backend.stub.state.media.remove(video.media!!.url!!.substringAfterLast('/'))
        var chooserOpened = false
        // The chooser records whether it was called and returns null. The test expects it never to
        // be called, because the missing media is found first.
        originalSaveFileChooser = { _, _ -> chooserOpened = true; null }
        try {
            runBlocking { s.state.saveVideoFromChat(video, null).join() }
        } finally {
            originalSaveFileChooser = null
        }
        assertFalse(chooserOpened)
        assertEquals(desktopMediaViewerStrings(s.state.accountPreferences?.uiLanguage).videoGone, s.state.status)
        assertNull(DesktopMediaStore.getLocalFile(video.messageId, "video"))
    }

    @Test
    fun `Ask AI hands the image to the assistant chat and the answer to a question arrives there`(): Unit = DesktopSession(seed()).use { s ->
        s.backend.stub.state.userByEmail(sam)!!.paid = true
        s.viewImage()
        // Ask AI switches to the assistant chat and indexes the image. documentId is set once
        // indexing ends.
        s.state.mediaViewerAskAi()
        awaitUntil { s.state.assistantDocument?.documentId != null }
        val assistant = s.state.selectedChat!!
        assertTrue(assistant.isAssistant)
        runBlocking { s.state.loadMessages() }
        s.state.messageDraft = "What is on it?"
        s.state.sendText()
        // The stub's answer quotes the question in curly quotes. The wait allows up to 20 s for it
        // to arrive.
        awaitUntil(20_000) { s.state.messages.any { it.originalText.orEmpty().startsWith("You asked \u201cWhat is on it?\u201d") } }
    }

    @Test
    fun `a document sent straight into the assistant chat is indexed for questions`(): Unit = DesktopSession(seed()).use { s ->
        s.backend.stub.state.userByEmail(sam)!!.paid = true
        s.openChat("Assistant")
        val document = File(Files.createTempDirectory("doc").toFile(), "notes.txt").apply { writeText("Meeting at noon") }
        // attach takes a picker lambda, and readPickedFile wraps the temporary file as the picked
        // document.
        s.state.attach { readPickedFile(document) }
        awaitUntil { s.state.assistantDocument?.documentId != null }
        // The indexed document is tied to the assistant chat's stub id.
        assertEquals(s.stubChat("Assistant").id, s.state.assistantDocument!!.chatId)
    }

    @Test
    fun `a question still pending when the wait ends is saved, and retry asks again with the same question`(): Unit =
        DesktopSession(seed()).use { s ->
            s.backend.stub.state.userByEmail(sam)!!.paid = true
            s.viewImage()
            s.state.mediaViewerAskAi()
            awaitUntil { s.state.assistantDocument?.documentId != null }
            runBlocking { s.state.loadMessages() }
            // A zero limit makes the question pending at once, so the state saves it with the
            // pending-retry send status.
            s.state.askQaPendingLimitMs = 0
            s.state.messageDraft = "Which colours?"
            s.state.sendText()
            awaitUntil { s.state.status == desktopAskAiStrings(s.state.accountPreferences?.uiLanguage).qaPendingSaved }
            val question = s.state.messages.single { it.originalText == "Which colours?" }
            assertEquals(ASK_PENDING_RETRY_SEND_STATUS, question.sendStatus)
            // The limit is raised to 120 s before retrying, so the retry waits long enough for the
            // answer.
            s.state.askQaPendingLimitMs = 120_000
            s.state.retryFailedSend(question)
            awaitUntil { s.state.messages.any { it.originalText.orEmpty().startsWith("You asked \u201cWhich colours?\u201d") } }
            // The retry asks again without posting the question a second time, since the stub
            // holds it only once.
            assertEquals(1, s.stubChat("Assistant").messages.count { it.text == "Which colours?" })
        }

    @Test
    fun `unpaid accounts get the Pro required notice and no document`(): Unit = DesktopSession(seed()).use { s ->
        s.viewImage()
        // Unpaid, the notice contains the proRequired text and no document is made, yet the
        // assistant chat is still selected.
        s.state.mediaViewerAskAi()
        val strings = desktopAskAiStrings(s.state.accountPreferences?.uiLanguage)
        val notice = askAiIndexFailureText(AskAiErrorKind.ProRequired, strings)
        awaitUntil { s.state.status == notice }
        assertTrue(strings.proRequired in notice)
        assertNull(s.state.assistantDocument)
        assertTrue(s.state.selectedChat!!.isAssistant)
    }

    @Test
    fun `view-once media never opens the viewer and no export leaves it`(): Unit = DesktopSession(seed()).use { s ->
        s.incoming("secret")
        s.openChat()
        // This is a copy of the loaded message with isViewOnce set.
        val once = s.message("secret").copy(isViewOnce = true)
        OpenMediaViewerHandler(s.state)(once)
        assertFalse(s.state.mediaViewer.open)
        // Ask AI, the image tools and saving the video are all withheld for this message.
        assertFalse(askAiAvailable(once, s.state.selectedChat))
        assertTrue(imageToolActionsFor(once, s.state.selectedChat).isEmpty())
        assertFalse(saveVideoOffered(once))
    }

    @Test
    fun `the viewer's keys step, close, zoom, fit, copy, save and print only as the code maps them`() {
        assertEquals(MediaViewerKeyAction.StepOlder, mapMediaViewerKey(MediaViewerLogicalKey.Left, false, false))
        assertEquals(MediaViewerKeyAction.StepNewer, mapMediaViewerKey(MediaViewerLogicalKey.Right, false, false))
        assertEquals(MediaViewerKeyAction.Close, mapMediaViewerKey(MediaViewerLogicalKey.Escape, false, false))
        // Plus with no flags maps to nothing, and zoom in is Equals with the first flag set.
        assertNull(mapMediaViewerKey(MediaViewerLogicalKey.Plus, false, false))
        assertEquals(MediaViewerKeyAction.ZoomIn, mapMediaViewerKey(MediaViewerLogicalKey.Equals, true, false))
        assertEquals(MediaViewerKeyAction.ZoomOut, mapMediaViewerKey(MediaViewerLogicalKey.Minus, true, false))
        // Fit is checked with both flags set.
        assertEquals(MediaViewerKeyAction.Fit, mapMediaViewerKey(MediaViewerLogicalKey.Zero, true, true))
        assertEquals(MediaViewerKeyAction.Copy, mapMediaViewerKey(MediaViewerLogicalKey.C, true, false))
        assertEquals(MediaViewerKeyAction.SaveAs, mapMediaViewerKey(MediaViewerLogicalKey.S, true, false))
        assertEquals(MediaViewerKeyAction.Print, mapMediaViewerKey(MediaViewerLogicalKey.P, true, false))
    }

    @Test
    fun `server answers map to the image tools' errors and the media check's verdicts`() {
        // A 402 answer is split by its code or error field into pro_required, ocr_quota_exceeded
        // and assistant_quota_exceeded. A 402 with an empty object is a plain failure.
        assertEquals(OverlayError.ProRequired, overlayErrorFor(402, """{"error":"pro_required"}"""))
        assertEquals(OverlayError.OcrQuotaExceeded, overlayErrorFor(402, """{"code":"ocr_quota_exceeded","error":"x"}"""))
        assertEquals(OverlayError.AiPointsExhausted, overlayErrorFor(402, """{"error":"assistant_quota_exceeded"}"""))
        assertEquals(OverlayError.Failed, overlayErrorFor(402, "{}"))
        assertEquals(OverlayError.NotFound, overlayErrorFor(404, ""))
        assertEquals(OverlayError.TooLarge, overlayErrorFor(413, ""))
        assertEquals(OverlayError.Unsupported, overlayErrorFor(415, ""))
        // A 404 is Gone when the body names the missing media or chat. An empty body gives Unknown
        // with the status.
        assertEquals(MediaServerCheck.Gone, classifyMediaServerError(404, """{"error":"Media not found"}""", null))
        assertEquals(MediaServerCheck.Gone, classifyMediaServerError(404, """{"error":"Chat not found"}""", null))
        assertEquals(MediaServerCheck.Unknown("status 404"), classifyMediaServerError(404, "", null))
        // A 401 is AuthRevoked only when the third argument is set, and without it the result is
        // Unknown.
        assertEquals(MediaServerCheck.AuthRevoked, classifyMediaServerError(401, "", "1"))
        assertEquals(MediaServerCheck.Unknown("401"), classifyMediaServerError(401, "", null))
        assertEquals(AskAiErrorKind.ProRequired, askAiErrorKind(402, "pro_required"))
    }
}
