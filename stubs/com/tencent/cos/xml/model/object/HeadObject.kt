// Stand-in for the COS SDK: the HEAD request that asks whether an object is stored.
package com.tencent.cos.xml.model.`object`

import com.tencent.cos.xml.model.CosXmlRequest
import com.tencent.cos.xml.model.CosXmlResult

class HeadObjectRequest(bucket: String, cosPath: String) : CosXmlRequest(bucket, cosPath)

class HeadObjectResult(accessUrl: String) : CosXmlResult(accessUrl)
