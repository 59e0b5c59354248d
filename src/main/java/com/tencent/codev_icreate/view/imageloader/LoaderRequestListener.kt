/*
 * Declares load-failed and resource-ready callbacks, each returning a Boolean to its caller.
 */
package com.tencent.codev_icreate.view.imageloader

interface LoaderRequestListener<T>
{

    fun onLoadFailed(isFirstResource: Boolean): Boolean

    fun onResourceReady(resource: T, isFirstResource: Boolean): Boolean

}
