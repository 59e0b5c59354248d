/*
 * Renders RenderData templates through TemplateRender into a TavCut player and its LAKCutSession.
 * It then checks the session's clip assets, effect and music entities, the editor, volume and
 * music changes, and export. setUp initialises ICreateKit and registers a 10 s 1920x1080 game
 * video plus template resources, whose durations the metadata retriever reports. It then binds a
 * fresh player. template() wraps the given effects around that one clip. Template times are
 * milliseconds, while the session holds microseconds on the timeline, after speed, freeze and
 * replay effects have split the clip into several assets.
 */
package com.tencent.icreate.render

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import awaitMain
import com.tencent.icreate.render.model.ClipsData
import com.tencent.icreate.render.model.EffectData
import com.tencent.icreate.render.model.EffectExt
import com.tencent.icreate.render.model.PositionConfig
import com.tencent.icreate.render.model.RenderData
import com.tencent.tavcut.core.TavCut
import com.tencent.tavcut.core.render.exporter.ExportOutput
import com.tencent.tavcut.core.render.exporter.IExporter
import com.tencent.tavcut.core.render.player.TavCutPlayer
import com.tencent.tavcut.core.session.LAKCutSession
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.light.lightAssetKit.Entity
import org.light.lightAssetKit.components.AudioSource
import org.light.lightAssetKit.components.LutFilter
import org.light.lightAssetKit.components.ScreenTransform
import org.light.lightAssetKit.components.TimeOffset
import org.light.lightAssetKit.components.VolumeEffect
import org.light.lightAssetKit.enums.BackgroundFillMode
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The render SDK as the highlight creator drives it: render a template, edit it, export it. */
@RunWith(RobolectricTestRunner::class)
class TemplateRenderTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var video: String
    private lateinit var render: TemplateRender
    /**
     * Created with a null argument and bound in setUp; the tests read the entities and duration it
     * receives.
     */
    private val player = TavCut.createPlayer(null) as TavCutPlayer
    /**
     * Read again on each access, so it reflects the session after the latest render call.
     */
    private val session get() = render.getCutSession() as LAKCutSession

    /** A media file with the length (and size) that the platform reads from it. */
    private fun media(path: String, durationMs: Int, width: Int = 0, height: Int = 0): String {
        // Each file's content is its own path, so the export test can compare the output with the
        // source video's text.
        File(path).apply { parentFile!!.mkdirs() }.writeText("media $path")
        val source = DataSource.toDataSource(path)
        // Metadata is registered against the path's data source, and the render code reads
        // duration, width and height back as strings.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_DURATION, "$durationMs")
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_WIDTH, "$width")
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_VIDEO_HEIGHT, "$height")
        return path
    }

    /** A 10 s game video, and the template's resources (named by id) in the template directory. */
    private fun template(vararg effects: EffectData) = RenderData(
        id = "t1", renderWidth = 720, renderHeight = 1280,
        clips = listOf(ClipsData(id = "c1", type = 1, srcId = video, duration = 10_000)), effects = effects.toList()
    )

    @Before
    fun setUp() {
        ICreateKit.init(app)
        video = media("${app.cacheDir}/game.mp4", 10_000, 1920, 1080)
        listOf("bg", "trans", "lut", "pag", "pag2", "stk", "snd").forEach { media("${ICreateKit.templateResDir}/$it", 300) }
        // bgm lasts 4 s, so its 9 s effect has to repeat it; bgm2 lasts 20 s, longer than any clip
        // timeline here. All other resources last 300 ms.
        media("${ICreateKit.templateResDir}/bgm", 4_000)
        media("${ICreateKit.templateResDir}/bgm2", 20_000)
        render = TemplateRender()
        // A new TemplateRender for each test, bound before any render call.
        render.bindPlayer(player)
    }

    /**
     * The 2x speed effect over 2 s from 2 s makes the 10 s clip 8 s on the timeline (10 − 4 + 2).
     * That 8 s end is what cuts the music and the second page effect in the tests below.
     */
    private val fullTemplate get() = template(
        EffectData(id = "snd", type = "sound", start = 500, duration = 300),
        EffectData(id = "bgm", type = "bgm", start = 1000, duration = 9000, trailoff = true, trailoffDuration = 4000, ext = EffectExt(audioId = "a1")),
        EffectData(id = "stk", type = "sticker", duration = 2000, ext = EffectExt(stickerId = "s1")),
        EffectData(id = "pag", type = "pageffect", duration = 3000),
        EffectData(id = "pag2", type = "pageffect", start = 7000, duration = 3000),
        EffectData(id = "lut", type = "lut", duration = 8000, intensity = 0.8f),
        EffectData(id = "trans", type = "transition", transitionClipId = "c1"),
        EffectData(id = PlayType.SPEED, type = "play", start = 2000, duration = 2000, speed = 2f),
        EffectData(id = "bg", type = "background")
    )

    /**
     * Start and duration of the entity's TimeOffset component; single() fails the test if there is
     * none or more than one.
     */
    private fun Entity.timeOffset() = components.filterIsInstance<TimeOffset>().single().let { it.startOffset to it.duration }

    @Test
    fun renderBuildsTheEntityTreeThatThePlayerReceives() {
        render.render(fullTemplate)

        // The speed effect splits the one clip into three assets, and their entities come first in
        // the player.
        val clipIds = session.renderModel!!.clipsAssets.map { it.sourceId }
        assertEquals(
            clipIds + listOf("Transition", "LUT", "pag", "pag2", "stk", "bgm", "bgm", "snd"),
            player.entities.map { it.name }
        )
        // Index 4 is the LUT: the three clip entities, then the transition, come before it.
        assertEquals(0.8f, (player.entities[4].getComponent(LutFilter::class.java) as LutFilter).intensity)
        // The background is a session setting, not an entity: fill mode, a colour string and the
        // resource path found by the effect id.
        assertEquals(Triple(BackgroundFillMode.FillModeNone.ordinal, "#00000000", "${ICreateKit.templateResDir}/bg"), session.background)
        // 2 s at normal speed, plus 4 s of video in 2 s at 2x, plus the last 4 s, gives 8 s.
        assertEquals(8_000_000L, player.durationUs)
    }

    @Test
    fun timesAreMicrosecondsOnTheTimelineAfterSpeedChanges() {
        render.render(fullTemplate)

        // the 2 s from 2 s play at twice the speed: 4 s of the video in 2 s of the timeline
        assertEquals(
            listOf(Triple(0L, 2_000_000L, 1f), Triple(2_000_000L, 4_000_000L, 2f), Triple(6_000_000L, 4_000_000L, 1f)),
            session.renderModel!!.clipsAssets.map { Triple(it.startOffset, it.duration, it.speed) }
        )
        // an effect ends with the clips: the second page effect (7 s + 3 s) keeps 1 s
        assertEquals(7_000_000L to 1_000_000L, session.videoSourceEntities[1].timeOffset())
        // the 4 s music repeats from 1 s to the clips' end (8 s), the last piece fading out whole
        // (its fade, 4 s, is longer than it)
        val bgm = session.bgms.filter { it.name == "bgm" }
        // The pieces start at 1 s and 5 s; the second is cut from 4 s to 3 s at the 8 s end.
        assertEquals(listOf(1_000_000L to 4_000_000L, 5_000_000L to 3_000_000L), bgm.map { it.timeOffset() })
        // Only the last piece has a fade. It is trimmed from 4 s to the piece's own 3 s and starts
        // at the piece's offset 0.
        val fade = (bgm[1].getComponent(AudioSource::class.java) as AudioSource).volumeEffects.single()
        assertEquals(listOf(3_000_000L, 0L), listOf(fade.duration, fade.startOffset))
        // The first piece has no volume effect.
        assertEquals(emptyList<VolumeEffect>(), (bgm[0].getComponent(AudioSource::class.java) as AudioSource).volumeEffects)

        // music starting late ends with the clips (10 s) too
        render.render(template(EffectData(id = "bgm", type = "bgm", start = 3000, duration = 8000, ext = EffectExt(audioId = "a1"))))
        // With no speed change the clips end at 10 s: a full 4 s piece from 3 s, then 3 s from 7
        // s.
        assertEquals(listOf(3_000_000L to 4_000_000L, 7_000_000L to 3_000_000L), session.bgms.filter { it.name == "bgm" }.map { it.timeOffset() })
    }

    @Test
    fun aFreezeHoldsAMutedFrameAndAReplayPlaysAPartAgain() {
        // A freeze of 1 s at 3 s puts a still asset between the split pieces of the clip.
        render.render(template(EffectData(id = PlayType.FREEZE, type = "play", start = 3000, duration = 1000)))
        val still = session.renderModel!!.clipsAssets[1]
        // The still runs at 1 fps with no sound, taken from 3 s into the video.
        assertEquals(listOf(1, 0f, 3_000_000L), listOf(still.fps, still.soundPropertyData, still.assetIn))

        // The listed offsets split the source at 1 s, 1.5 s and 7.5 s, and the piece from 1 s to
        // 1.5 s appears twice, each time at speed 0.5.
        render.render(template(EffectData(id = PlayType.REPLAY, type = "play", start = 8000, replayStart = 1000, duration = 1000, speed = 0.5f)))
        // the half second from 1 s plays slowed at 1 s, and again at 8 s
        assertEquals(
            listOf(0L to 1_000_000L, 1_000_000L to 500_000L, 1_500_000L to 6_000_000L, 1_000_000L to 500_000L, 7_500_000L to 2_500_000L),
            session.renderModel!!.clipsAssets.map { it.startOffset to it.duration }
        )
        assertEquals(listOf(1f, 0.5f, 1f, 0.5f, 1f), session.renderModel!!.clipsAssets.map { it.speed })

        // a freeze inside a faster part holds the frame that part shows then: 3 s on the timeline is 4 s of the video
        render.render(template(EffectData(id = PlayType.SPEED, type = "play", start = 2000, duration = 2000, speed = 2f),
            EffectData(id = PlayType.FREEZE, type = "play", start = 3000, duration = 1000)))
        // Timeline 0–2 s shows video 0–2 s, then timeline 2–3 s at 2x shows video 2–4 s, so the
        // freeze at 3 s holds video 4 s.
        assertEquals(4_000_000L, session.renderModel!!.clipsAssets.single { it.fps == 1 }.assetIn)
    }

    @Test
    fun aFadingLutIsAddedOnce() {
        render.render(template(EffectData(id = "lut", type = "lut", name = "lutfx", duration = 8000, fadeIn = true)))
        // The fading LUT is counted under the entity name lut, not its name field lutfx.
        assertEquals(1, session.effects.count { it.name == "lut" })
    }

    @Test
    fun theEditorChangesStickersClipsVolumesAndMusic() {
        render.render(fullTemplate)
        val editor = render.getEditor()

        // A sticker with id s2 placed at 0.75, 0.25; the editor finds it afterwards by that id.
        val data = EffectData(id = "stk", type = "sticker", start = 1000, duration = 1000, position = PositionConfig(0.75f, 0.25f), ext = EffectExt(stickerId = "s2"))
        val sticker = editor.addEffect(data)
        assertEquals(sticker, editor.findEntity("s2"))
        // The anchor is 0.5, 0.5 although the position given is 0.75, 0.25.
        assertEquals(listOf(0.5f, 0.5f), (sticker.getComponent(ScreenTransform::class.java) as ScreenTransform).anchor.let { listOf(it.left, it.top) })
        // updateEffect takes the old and the new data. The entity keeps its 1 s start and takes
        // the 3 s duration.
        editor.updateEffect(sticker.id, data, data.copy(duration = 3000))
        assertEquals(1_000_000L to 3_000_000L, sticker.timeOffset())
        editor.deleteEffect(sticker.id)
        // After the deletion, only the template's two page effects and its sticker remain among
        // these names.
        assertEquals(listOf("pag", "pag2", "stk"), player.entities.map { it.name }.filter { it.startsWith("pag") || it == "stk" })
        assertNull(editor.findEntity("s2"))

        // One clip change reaches all three speed-split assets: each gets source start 1 s and
        // duration 5 s.
        editor.changeClipData(listOf(ClipsData(id = "c1", srcStart = 1000, duration = 5000)))
        assertEquals(List(3) { 1_000_000L to 5_000_000L }, session.renderModel!!.clipsAssets.map { it.srcStart to it.duration })

        // The first argument sets the clip volume and the second the music volume, as the two
        // checks below show.
        render.changeVolume(0.3f, 0.5f)
        assertEquals(List(3) { 0.3f }, session.renderModel!!.clipsAssets.map { it.volume })
        assertEquals(List(3) { 0.5f }, session.bgms.map { (it.getComponent(AudioSource::class.java) as AudioSource).volume })

        // bgm2 lasts 20 s, longer than the clips, so only one bgm2 source path results.
        render.changeBgm(EffectData(id = "bgm2", type = "bgm", name = "song"))
        assertEquals("bgm2", render.currentBGM()!!.id)
        // Each music entity's AudioSource src is a key into the session's input sources, which
        // hold the file path.
        val music = session.bgms.filter { it.name == "bgm2" }.map { session.inputSources[(it.getComponent(AudioSource::class.java) as AudioSource).src]!!.path }
        assertEquals(listOf("${ICreateKit.templateResDir}/bgm2"), music)
    }

    @Test
    fun theExporterWritesTheVideoAndItsCover() {
        render.render(fullTemplate)
        val out = File(app.cacheDir, "out.mp4")
        var result: String? = null
        // createExporter returns a nullable value, and after a render it is expected to be
        // present.
        val exporter = render.createExporter()!!
        exporter.setExportListener(object : IExporter.ExportListener {
            override fun onExportStart() {}
            override fun onExporting(progress: Float, modifiedTime: Long, encodeTime: Long, presentationTimeUs: Long) {}
            override fun onExportCompleted(outputPath: String?) { result = outputPath }
            override fun onExportCancel() { result = "cancelled" }
            override fun onExportError(errorCode: Int, errorMsg: String?) { result = "error $errorMsg" }
        })
        // The listener stores the output path, or a cancel or error marker, and the test waits
        // until one is set.
        exporter.export(ExportOutput(720, 1280), out.path)
        awaitMain { result != null }
        assertEquals(out.path, result)
        // The output's content equals the source video file's content.
        assertEquals(File(video).readText(), out.readText())

        var cover: Bitmap? = null
        val coverFile = File(ICreateKit.coverDir, "cover.jpg")
        // The cover is taken at time 0 and handed to the callback at the render size, 720x1280,
        // and the file is written too.
        render.exportCover(coverFile.path, 0L, true, 50) { cover = it }
        awaitMain { cover != null }
        assertEquals(720 to 1280, cover!!.width to cover!!.height)
        assertEquals(true, coverFile.length() > 0)
    }
}
