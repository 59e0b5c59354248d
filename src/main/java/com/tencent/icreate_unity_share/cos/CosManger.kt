package com.tencent.icreate_unity_share.cos

import android.content.Context
import com.tencent.cos.xml.CosXmlServiceConfig
import com.tencent.cos.xml.CosXmlSimpleService
import com.tencent.cos.xml.exception.CosXmlClientException
import com.tencent.cos.xml.exception.CosXmlServiceException
import com.tencent.cos.xml.listener.CosXmlResultListener
import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult
import com.tencent.cos.xml.model.`object`.HeadObjectRequest
import com.tencent.cos.xml.model.`object`.HeadObjectResult
import com.tencent.cos.xml.transfer.COSXMLTask
import com.tencent.cos.xml.transfer.TransferConfig
import com.tencent.cos.xml.transfer.TransferManager
import com.tencent.icreate_network.OnRequestListener
import com.tencent.icreate_network.RequestHelper
import com.tencent.icreate_network.entity.CommonData
import com.tencent.icreate_unity_share.ICreateShare
import com.tencent.codev_icreate.utils.Logger
import com.tencent.videocut.utils.thread.ThreadUtils
import java.io.File

object CosManger {
    // 检查链接关键字
    const val KEY_CHECK_HTTP = "http"

    /**
     * @param context context
     * @param videoPath 文件路径
     * @param uploadType 上传类型
     * @param onProgress 进度回调(已完成大小, 目标大小, 上传类型)
     * @param uploadSuccess 成功返回
     * @param onFail 错误返回
     */
    fun cosUpload(
        context: Context,
        videoPath: String,
        uploadType: Int,
        onProgress: ((complete: Long, target: Long, uploadType: Int) -> Unit)? = null,
        uploadSuccess: (cosPath: String) -> Unit,
        onFail: (errorCode: Int?, errorMessage: String?) -> Unit
    ) {
        // Paths starting with "http" are treated as already uploaded and are returned unchanged,
        // with no token request.
        if (videoPath.startsWith(KEY_CHECK_HTTP)) {
            uploadSuccess(videoPath)
            return
        }
        //获取cos参数
        val scopeInfo = ICreateShare.shareInterface?.cosInfo() ?: mutableMapOf()

        // A HEAD request runs first: if an object already exists at cosPath, the upload is skipped
        // and success is reported. Any HEAD failure, not just a missing object, falls through to a
        // full upload.
        getCosToken(scopeInfo, videoPath, success = { cosToken, cosPath -> checkObject(context, cosPath, cosToken, scopeInfo, {
            uploadSuccess(cosPath)
        }, { errorCode, errorMessage ->
            Logger.e("errorCode=$errorCode, errorMessage=$errorMessage")
            //上传文件
            uploadFile(context, videoPath, cosPath, cosToken, scopeInfo, {
                // The cosPath key is reported here, not the accessUrl that uploadFile passes in.
                uploadSuccess(cosPath)
            }, { complete, target ->
                onProgress?.invoke(complete, target, uploadType)
                Logger.d("complete=$complete, target=$target")
            }, { errorCode1, errorMessage1 ->
                onFail(errorCode1 ?: -210, errorMessage1)
                Logger.d("upload error errorCode=$errorCode1, errorMessage=$errorMessage1")
            })
        })}, failure = { errorCode, errorMessage ->
            Logger.e("errorCode=$errorCode, errorMessage=$errorMessage")
            //获取cos token失败
            onFail(errorCode ?: -210, errorMessage)
        })
    }

    //获取cosToken
    private fun getCosToken(map: MutableMap<String, Any>,
                            path: String,
                            success: (cosToken: CosSecretModel, cosPath: String) -> Unit,
                            failure: (errorCode: Int?, errorMessage: String?) -> Unit) {
        val file = File(path)
        // This fails with -204 before any network request is made.
        if (!file.exists()) {
            failure(-204, "file not exists")
            return
        }
        RequestHelper.post(path = "iproxy/api/upload_cosSign", params = map, listener = object : OnRequestListener<CosSecretModel> {
            override fun onFailure(code: Int, message: String?) {
                failure(code, message)
            }

            override fun onSuccess(data: CommonData?, model: CosSecretModel?) {
                // A null body, a null model or a non-zero status all count as failure. The status
                // may be null, which cosUpload maps to -210.
                if (model == null || data == null || data.status != 0) {
                    failure(data?.status, "cos token data is null")
                } else {
                    // The key is the server prefix joined directly to the file name, with no
                    // separator added: prefix "a/b/" and "v.mp4" give "a/b/v.mp4". Files with the
                    // same name therefore share a key, so the HEAD check treats them as already
                    // uploaded.
                    val cosPath = model.path + file.name
                    success(model, cosPath)
                }
            }
        })
    }

    //连接cos xml
    private fun getXmlService(context: Context,
                              model: CosSecretModel,
                              map:  MutableMap<String, Any>): CosXmlSimpleService {
        // If the "region" key is absent, toString() on null yields the text "null" rather than
        // throwing.
        val builder = CosXmlServiceConfig.Builder()
            .setRegion(map["region"].toString())
            .isHttps(true)
        //创建CosXmlServiceConfig对象，根据需要修改默认的配置参数
        val cosXmlServiceConfig = builder.builder()

        //创建获取签名类
        val myCredentialProvider = MySessionCredentialProvider(model.credentials.tmpSecretId, model.credentials.tmpSecretKey,
            model.credentials.token, model.startTime, model.expiredTime)

        //初始化 COSXmlService
        return CosXmlSimpleService(
            context,
            cosXmlServiceConfig,
            myCredentialProvider
        )
    }

    //检查文件是否存在
    private fun checkObject(context: Context,
                              cosPath: String,
                              model: CosSecretModel,
                              map: MutableMap<String, Any>,
                              objectResult: (HeadObjectResult) -> Unit,
                              failure: (errorCode: Int?, errorMessage: String?) -> Unit) {
        // A new service is built on every call, and the bucket comes from the same scope map.
        // These callbacks are not moved to the main thread, unlike the upload callbacks.
        getXmlService(context, model, map).headObjectAsync(HeadObjectRequest(map["bucket"].toString(), cosPath), object : CosXmlResultListener {
            override fun onSuccess(cosXmlRequest: CosXmlRequest, cosXmlResult: CosXmlResult?) {
                // This cast assumes the SDK returns a HeadObjectResult for a HEAD request.
                objectResult(cosXmlResult as HeadObjectResult)
            }

            // A client exception takes priority over a service exception. For a service exception,
            // the HTTP status code is used as the error code.
            override fun onFail(cosXmlRequest: CosXmlRequest?, clientException: CosXmlClientException?, serviceException: CosXmlServiceException?) {
                clientException?.let {
                    failure(clientException.errorCode, clientException.message)
                } ?: failure(serviceException?.statusCode, serviceException?.message)
            }
        })
    }

    //上传文件
    private fun uploadFile(
        context: Context,
        videoPath: String,
        cosPath: String,
        model: CosSecretModel,
        map: MutableMap<String, Any>,
        success: (cosPath: String) -> Unit,
        progress: (complete: Long, target: Long) -> Unit,
        failure: (errorCode: Int?, errorMessage: String?) -> Unit
    ) {
        //得到 COSXMLTask 对象，您可以通过该对象，进行任务取消/暂停/恢复等操作
        val cosXmlService = getXmlService(context, model, map)
        val transferConfig = TransferConfig.Builder().build()
        val transferManager = TransferManager(cosXmlService, transferConfig)
        // A null upload id starts a fresh upload.
        val cosXmlUploadTask: COSXMLTask = transferManager.upload(map["bucket"].toString(), cosPath, videoPath, null)

        //设置上传进度回调
        cosXmlUploadTask.setCosXmlProgressListener { complete, target ->
            ThreadUtils.runInMainThread { progress(complete, target) }
        }

        //设置返回结果回调
        cosXmlUploadTask.setCosXmlResultListener(object : CosXmlResultListener {
            override fun onFail(
                request: CosXmlRequest?,
                exception: CosXmlClientException?,
                serviceException: CosXmlServiceException?
            ) {
                // Results are posted to the main thread so callers can touch UI directly.
                ThreadUtils.runInMainThread {
                    exception?.let {
                        failure(exception.errorCode, exception.message)
                    } ?: failure(serviceException?.statusCode, serviceException?.message)
                }
            }

            override fun onSuccess(request: CosXmlRequest, result: CosXmlResult) {
                //主线程 or ui线程
                ThreadUtils.runInMainThread { success(result.accessUrl) }
            }
        })
    }
}
