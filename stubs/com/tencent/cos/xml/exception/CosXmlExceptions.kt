// Stand-in for the COS SDK's errors: the client's (no answer) and the service's (its HTTP status).
package com.tencent.cos.xml.exception

class CosXmlClientException(@JvmField val errorCode: Int, message: String?) : Exception(message)

class CosXmlServiceException(val statusCode: Int, message: String?) : Exception(message)
