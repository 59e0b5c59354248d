/*
 * Exercises the avatar resource helper against a backend filled by FilamentHost. Each test first
 * starts the host, which empties the cache and registers the proxies, and then serves the boot and
 * avatar packages. Calls run inside fetch, so a download that never answers fails after 10 s.
 * Request counts on the backend show whether a result came from the cache, from one shared
 * download or from the network. The last test checks that each kind of failure surfaces as a
 * FetchFileException with its own code.
 */
package com.tencent.filament.zplan.avatar

import backend.BackendStandIn
import com.tencent.filament.FilamentHost
import com.tencent.filament.FilamentHost.CDN
import com.tencent.filament.FilamentHost.serve
import com.tencent.filament.FilamentHost.shader
import com.tencent.filament.zplan.avatar.exception.FetchFileException
import com.tencent.filament.zplan.avatar.model.EnumUserGender
import com.tencent.filament.zplan.avatar.model.ZPlanPinchFaceModel
import com.tencent.filament.zplanservice.proxy.api.channel.ETagInfo
import com.tencent.zplan.zplantracing.ZPlanSpanFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import zipOf

/**
 * Robolectric supplies the Android classes the helper uses, such as a working org.json JSONObject.
 */
@RunWith(RobolectricTestRunner::class)
class ZPlanAvatarResourceHelperTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own backend.
     */
    private val backend = BackendStandIn()
    /**
     * The helper is a single object whose cache outlives a test; FilamentHost.start clears it.
     */
    private val helper = ZPlanAvatarResourceHelper
    private val template = FilamentHost.template
    /**
     * A getter, so each read parses a new JSONObject and no call can change what a later read
     * sees.
     */
    private val avatar get() = JSONObject(FilamentHost.AVATAR)
    private val span = ZPlanSpanFactory.startSpan("test", null).context

    @Before
    fun setUp() {
        // start must come first, because serveAvatar writes to the backend that start sets.
        FilamentHost.start(backend)
        FilamentHost.serveAvatar()
    }

    @After
    fun tearDown() = backend.stop()

    /** Runs [block]; a fetch that neither answers nor fails within 10 s fails the test. */
    private fun fetch(block: suspend CoroutineScope.() -> Unit) = runBlocking { withTimeout(10_000) { block() } }

    /**
     * Counts the requests whose path ends in "/" plus the name, for example
     * "texture_packer.json.zip".
     */
    private fun downloads(name: String) = backend.requests().count { it.path!!.endsWith("/$name") }

    /**
     * Only a FetchFileException is caught and returned; the AssertionError for a block that
     * finishes, and a timeout, pass through and fail the test.
     */
    private fun failure(block: suspend () -> Unit): FetchFileException =
        try {
            fetch { block() }
            throw AssertionError("no failure")
        } catch (e: FetchFileException) {
            e
        }

    @Test
    fun bootResourcesAreDownloadedUnzippedVerifiedAndCached() = fetch {
        val boot = helper.fetchBootResource(null, template)
        assertEquals("KTX 11", File(boot.indirectLightPath).readText())
        assertTrue(boot.kawaiiPath.endsWith("kawaii.json") && File(boot.lutTexturePath).isFile)
        assertTrue(File(boot.shaderDir, "shadowPlane.filamat").isFile)
        assertTrue(boot.downloadFromNet)
        // The request count before the second fetch; it must not grow if the cache answers.
        val requests = backend.requests().size
        val again = helper.fetchBootResource(null, template)
        assertTrue(again.useCache)
        assertEquals(boot, again)
        assertEquals(requests, backend.requests().size)
    }

    @Test
    fun avatarResourcesCoverEveryPart() = fetch {
        val model = helper.fetchReloadAvatarResource(span, avatar, template)
        // slot 110 is masked by default; the empty lower body wears the empty trousers
        assertEquals(setOf("104", "105", "106", "107", "108", "113", "207"), model.slotAssetMap.keys)
        // The item_id fills {res_id}: slot 104 with item 5001 gives the dressup url for 5001, and
        // slot 207 gives the makeup one.
        assertEquals("$CDN/dressup/5001.fasset", model.slotAssetMap["104"]!!.url)
        assertEquals("$CDN/makeup/6001.fasset", model.slotAssetMap["207"]!!.url)
        assertEquals(FAssets.Default.emptyPantsFAsset(Gender.FEMALE), model.slotAssetMap["107"]!!.url)
        // control_index 3 becomes groupID 3, and x_per 50 becomes pos 0.5.
        assertEquals(3L, model.pinchFaceData.single().groupID)
        assertEquals(0.5, model.pinchFaceData.single().pos, 1e-9)
        assertTrue(model.pinchFaceConfigPath.endsWith("pinch_face.json"))
        assertTrue(File(model.eyelashGltfFAsset.gltfFilePath).isFile)
        // additional_info "0.85" becomes the pants length, and shoe_height 350 becomes 3.5, a
        // hundredth of it.
        assertEquals(0.85, model.pantsLength, 1e-9)
        assertEquals(3.5, model.shoeHeight, 1e-9)
        // The body type package is the one serveAvatar named BodyType40, after slot 113's model.
        assertEquals("40", File(model.bodyTypePath).readText())
        assertTrue(model.aiBodyRefPath!!.endsWith("pose.json"))
        assertTrue(model.ugcResData["105"]!!.jsonPath!!.endsWith("ugc.json"))
        // the eyelash's split shader joins the shared shader folder; the texture packer is fetched once
        assertTrue(File(helper.unzipDirPathWithUrl(template.materialSplitUrl, template), "eyelash.filamat").isFile)
        assertEquals(1, downloads("texture_packer.json.zip"))
        assertTrue(model.downloadFromNet)
    }

    @Test
    fun fullAvatarJoinsBootAndAvatarResources() = fetch {
        val full = helper.fetchAvatarResource(span, avatar, template)
        assertTrue(full.indirectLightPath.endsWith("light.ktx") && full.lutTexturePath.endsWith("lut.png"))
        assertTrue(full.bodyTypePath.endsWith("BodyType40.txt") && full.pinchFaceConfigPath.endsWith("pinch_face.json"))
        // Gender 2 in AVATAR maps to GENDER_FEMALE.
        assertEquals(EnumUserGender.GENDER_FEMALE, full.gender)
    }

    @Test
    fun actionsGiveTheirFaceAndBodyGltf() = fetch {
        // Action 7 fills {action_id} in both animation templates, and "wave" fills {action_path}.
        serve("$CDN/anim/face/7.zip", "face.gltf" to "{}")
        serve("$CDN/anim/body/7.zip", "body.gltf" to "{}")
        serve("$CDN/anim/path/wave.zip", "wave.gltf" to "{}")
        val action = helper.fetchAction(span, EnumUserGender.GENDER_FEMALE, 7, template)
        assertTrue(action.faceAnimationGltfPath.endsWith("face.gltf") && action.bodyAnimationGltfPath.endsWith("body.gltf"))
        assertTrue(action.downloadFromNet)
        val byPath = helper.fetchActionWithPath(span, EnumUserGender.GENDER_FEMALE, "", "wave", template)
        // An empty face path gives an empty face animation path, not a failure.
        assertEquals("", byPath.faceAnimationGltfPath)
        assertTrue(byPath.bodyAnimationGltfPath.endsWith("wave.gltf"))
    }

    @Test
    fun aigcPackageBringsItsGltfAndShaders() = fetch {
        // The gltf's zplanlite-filamat uri makes the helper fetch aigc.filamat through the shader
        // template, once.
        serve("$CDN/aigc/model.zip", "model.gltf" to """{"buffers":[{"uri":"zplanlite-filamat://aigc.filamat"}]}""")
        serve(shader("aigc.filamat"), "aigc.filamat" to "MAT")
        val resource = helper.fetchAIGCResourceToFolder(span, "$CDN/aigc/model.zip", 1, 2, template)
        assertTrue(resource.path.endsWith("model.gltf") && resource.downloadFromNet)
        assertEquals(1, downloads("aigc.filamat.zip"))
    }

    @Test
    fun rendererJsonIsBuiltFromTheAvatar() = fetch {
        val boot = helper.fetchBootResource(null, template)
        val model = helper.fetchReloadAvatarResource(span, avatar, template)
        val base = helper.buildAvatarBaseItemsInfo(boot, model)
        assertEquals(boot.shaderDir, base.getString("shaderDir"))
        assertEquals(model.pinchFaceConfigPath, base.getString("pinchFaceConfigPath"))
        val info = helper.buildAvatarInfo(model, avatar, false, false, true, null)!!
        assertEquals(0.0, info.getDouble("shoesHeight"), 0.0)
        // The eyelash gltf goes into the slot map under 112, a slot AVATAR does not list.
        assertEquals(model.eyelashGltfFAsset.gltfFilePath, info.getJSONObject("dressUpInfo").getJSONObject("slotGltfMap").getString("112"))
        val pinchFace = info.getJSONObject("pinchFace")
        assertEquals("female", pinchFace.getString("gender"))
        // The control point keeps its groupID of 3 in the pinch face data built for the renderer.
        assertEquals(3, pinchFace.getJSONObject("userData").getJSONArray("control_points").getJSONObject(0).getInt("groupID"))
        assertEquals(model.ugcResData["105"]!!.jsonPath, info.getJSONObject("ugcResMap").getString("105"))
        // 0xFF0000FF: opaque red
        assertEquals("[1,0,0,1]", info.getJSONObject("colorInfo").getJSONObject("slotColorMap").getJSONObject("104").getJSONArray("value").toString())
    }

    @Test
    fun faceScanReplacesTheHeadSlots() {
        val face = JSONObject("""{"ControlPoint":{"FacePoint":[1,2],"EyePoint":[3]},"Colors":[{"slot_id":104,"color_type":0}],"Makeup":[{"slot_id":207,"item_id":6009}]}""")
        val combined = helper.combineAvatarInfoWithFaceStr(avatar, face)
        // Lists a section's slot ids in order, so the assertions also check where added slots
        // land.
        fun slots(key: String) = combined.getJSONObject(key).getJSONArray("slot_arr").let { a -> (0 until a.length()).map { a.getJSONObject(it).getLong("slot_id") } }
        // hair (HAT..HAIR) and lipstick go; the scan's makeup, points and colours come
        assertEquals(listOf(106L, 108L, 110L, 107L, 105L, 207L), slots("avatar_info"))
        // The scan's 207 replaces the avatar's own and lands after 113.
        assertEquals(listOf(113L, 207L), slots("makeup_info"))
        // The scan's control points add face slot 203 after the avatar's 201.
        assertEquals(listOf(201L, 203L), slots("face_info"))
        // The scan's colour for 104 replaces the avatar's, leaving a single entry.
        assertEquals(listOf(104L), slots("color_info"))
        // The constant still lists six slots.
        assertEquals(6, avatar.getJSONObject("avatar_info").getJSONArray("slot_arr").length())
        // makeup slots (OUTLINE..BEARD but EYEBROW) take the makeup template
        assertEquals("$CDN/makeup/1.fasset", helper.getUrlBySlotIdAndItemId(207, 1, template))
        // 202 takes the dressup template, not the makeup one.
        assertEquals("$CDN/dressup/1.fasset", helper.getUrlBySlotIdAndItemId(202, 1, template))
    }

    @Test
    fun backdropBringsItsPlaneAndImage() = fetch {
        serve("$CDN/bg/plane.zip", "plane.gltf" to "{}")
        // The texture sits at Env/Sky/Sky: the backdrop path without /Game, followed by its last
        // segment again.
        serve("$CDN/bg/tex/Env/Sky/Sky.zip", "Sky.png" to "PNG")
        val backdrop = helper.getBackdrop("""{"path":"/Game/Env/Sky","isDark":1,"hideGroups":true}""", template)!!
        assertTrue(backdrop.gltfPath.endsWith("plane.gltf"))
        assertTrue(File(backdrop.imagePath, "Sky.png").isFile)
        assertEquals(1, backdrop.isDark)
        // Text that is not JSON gives null rather than an exception.
        assertNull(helper.getBackdrop("not json", template))
    }

    @Test
    fun cacheClearsAndETagsKeepTheCachedCopy() = fetch {
        helper.fetchBootResource(null, template)
        helper.clearCache()
        assertFalse(helper.fetchBootResource(null, template).useCache)
        // a 304 answers with the archive kept from the download that gave the ETag
        val tagged = template.copy(lutResUrl = "$CDN/boot/lut_tagged.zip")
        serve(tagged.lutResUrl, "lut.png" to "PNG", eTag = "\"e1\"")
        val lut = helper.fetchLutToFolder(null, tagged)
        // Deleting the unzipped folder forces the next fetch to unzip again from the kept archive.
        File(lut.path).parentFile!!.deleteRecursively()
        // Uses the same key form as serve, the path without its leading slash; this 304 replaces
        // the zip reply.
        backend.reply("v1.5.64/boot/lut_tagged.zip", MockResponse().setResponseCode(304))
        val again = helper.fetchLutToFolder(null, tagged)
        assertEquals("PNG", File(again.path).readText())
        // The second request sent back the ETag from the first reply.
        assertEquals("\"e1\"", backend.requests().last().getHeader("If-None-Match"))
        assertFalse(again.downloadFromNet)
        // the host's channel reports an archive it downloaded: it is unzipped once, and no fetch asks for it again
        val url = "$CDN/boot/kawaii_channel.zip"
        // Written straight into the cache folder; the backend never serves this url.
        val zip = File(FilamentHost.cacheDir, "channel.zip").apply { writeBytes(zipOf("kawaii.json" to "{\"k\":1}")) }
        helper.handleETagInfoFromChannel(ETagInfo(url, "e2", zip.path))
        val kawaii = helper.fetchKawaiiPath(null, template.copy(kawaiiConfig = url))
        assertEquals("{\"k\":1}", File(kawaii.path).readText())
        assertEquals(0, downloads("kawaii_channel.zip"))
    }

    @Test
    fun oneDownloadServesEveryCallerOfAUrl() = fetch {
        // Three fetches start together in the runBlocking scope and are all awaited.
        val fetches = List(3) { async { helper.fetchZipFileWithUrl(null, template.kawaiiConfig, template) } }.map { it.await() }
        assertEquals(1, fetches.map { it.path }.distinct().size)
        assertEquals(1, downloads("kawaii.zip"))
    }

    @Test
    fun failedDownloadsBadMd5AndMissingFilesGiveTheirCodes() {
        // Replaces the light package with one whose md5.json entry is fixed text rather than
        // computed from light.ktx; the test expects code 301003.
        serve(template.lightResUrl, "light.ktx" to "KTX", "md5.json" to """{"light.ktx":"00000000000000000000000000000000"}""")
        assertEquals(301003, failure { helper.fetchIndirectLightToPath(null, template) }.errorCode)
        val unknown = template.copy(pinchFaceConfigUrl = "$CDN/avatar/none.zip")
        // Nothing is served at none.zip, so the backend answers 404, which comes back as the error
        // code with type DOWNLOAD_FAIL.
        val notFound = failure { helper.fetchPinchFaceConfigJsonPath(null, unknown) }
        assertEquals(FetchFileException.Type.DOWNLOAD_FAIL to 404, notFound.type to notFound.errorCode)
        // This lut package has lut.jpg but no lut.png; the test expects code 201002.
        serve(template.lutResUrl, "lut.jpg" to "JPG")
        assertEquals(201002, failure { helper.fetchLutToFolder(null, template) }.errorCode)
        // With the backend stopped, the request throws an IOException, onDownloadFail runs and the
        // code is 301001; tearDown then stops the backend a second time.
        backend.stop()
        assertEquals(301001, failure { helper.fetchKawaiiPath(null, template) }.errorCode)
    }
}
