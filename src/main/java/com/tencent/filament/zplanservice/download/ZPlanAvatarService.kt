package com.tencent.filament.zplanservice.download

/**
 * The host's avatar download service, which its caller hands to FilamentAnimationHelper: it
 * fetches an action's animation by id (face or body, for a gender) or by path.
 */
interface ZPlanAvatarService {
    suspend fun fetchFaceAction(actionId: Long, gender: Int): FetchResult

    suspend fun fetchBodyAction(actionId: Long, gender: Int): FetchResult

    suspend fun fetchAction(path: String): FetchResult

    /** [result] is the fetched file; [allFiles] are the files fetched for it, by url. */
    class FetchResult(val result: String, val allFiles: List<FetchedFile>, val isDownload: Boolean)

    class FetchedFile(val url: String, val path: String)
}
