// Stand-in for the COS SDK: a request on one object of a bucket, and its result (the object's URL).
package com.tencent.cos.xml.model

open class CosXmlRequest(val bucket: String, val cosPath: String)

open class CosXmlResult(val accessUrl: String)
