/*
 * Shows toasts on the main thread, either the system's default toast or a toast whose view is
 * inflated from a layout with the message written into one of its TextViews. The shared mToast
 * holds the last toast shown, so each show call can cancel the previous one first. On API 24 and
 * 25 the toast's internal TN object is changed by reflection: its mHandler is replaced with
 * ProxyTNHandler, which calls TN's own handleShow and handleHide and logs the exceptions they
 * throw. The short show overloads all lead into the full one with the default layout, default
 * gravity, zero offsets and cancelPrevious set to true.
 */
package com.tencent.codev_icreate.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import com.tencent.videocut.utils.thread.ThreadUtils
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

object ToastUtils {

    private const val TAG = "ToastUtils"
    private const val GRAVITY_DEFAULT = 81
    /**
     * As layoutId this value means no custom view and Toast.makeText is used; as textId it means
     * the inflated layout's text is left as the layout defines it.
     */
    const val SYS_TOAST_RES_ID = -1

    /**
     * The last toast shown by show; it is read and written only inside the main-thread runnable.
     */
    private var mToast: Toast? = null

    @SuppressLint("ShowToast")
    private fun createToast(
        view: View?,
        context: Context?,
        message: CharSequence?,
        duration: Int,
    ): Toast {
        // With a custom view, a blank Toast takes the view and the duration, and message is not
        // used here, since createToastView already put it in the view.
        val newToast: Toast
        if (view != null) {
            newToast = Toast(context)
            newToast.view = view
            newToast.duration = duration
        } else {
            newToast = Toast.makeText(context, message, duration)
        }
        return newToast
    }

    private fun createToastView(
        context: Context?,
        layoutId: Int,
        textId: Int,
        message: CharSequence?,
    ): View? {
        // A null view makes createToast fall back to Toast.makeText.
        if (layoutId == SYS_TOAST_RES_ID) {
            return null
        }

        // No parent is given, so the inflated root comes back unattached, ready to be set as the
        // toast's view.
        val viewLayout: View? = LayoutInflater.from(context).inflate(layoutId, null, false)

        if (textId != SYS_TOAST_RES_ID) {
            // If textId is not in the layout, findViewById gives null and the message is not shown
            // in the view.
            val textView: TextView? = viewLayout?.findViewById(textId)
            textView?.text = message
        }

        return viewLayout
    }

    private fun getGlobalContext(context: Context?): Context? {
        // The toast and its view are built on the application context, not the context passed in;
        // a null context gives null.
        return context?.applicationContext
    }

    /**
     * 展示toast
     */
    fun show(
        context: Context?,
        message: CharSequence?,
        layoutId: Int,
        textId: Int,
        duration: Int,
        gravity: Int,
        xOffset: Int,
        yOffset: Int,
        cancelPrevious: Boolean,
    ) {
        // Cancelling, creating, showing and saving the toast all happen in this one runnable on
        // the main thread, so mToast changes only there.
        ThreadUtils.runInMainThread(Runnable {
            // When cancelPrevious is set, the previous toast is cancelled first, whether or not it
            // was shown.
            if (cancelPrevious) mToast?.cancel()
            val applicationContext = getGlobalContext(context)
            val toastView: View? = createToastView(applicationContext, layoutId, textId, message)
            val toast: Toast = createToast(toastView, applicationContext, message, duration)
            // The caller's own context is passed, not the application context; the proxy uses it
            // only for its package name when cancelling.
            reflectTNHandlerIfNeeded(context, toast)
            // When gravity equals GRAVITY_DEFAULT, setGravity is skipped and xOffset and yOffset
            // have no effect.
            if (gravity != GRAVITY_DEFAULT) {
                toast.setGravity(gravity, xOffset, yOffset)
            }
            toast.show()
            // Kept so the next call can cancel it.
            mToast = toast
        })
    }

    /**
     * Android 7.x 上将 Toast 内部 TN 的 Handler 替换为代理 Handler
     */
    fun reflectTNHandlerIfNeeded(
        context: Context?,
        toast: Toast?,
    ) {
        if (toast == null) {
            return
        }
        // Only SDK levels from N up to but not including O pass this check: for example 24 and 25
        // go on, while 23 and 26 return at once.
        val compatLevelLast: Int = Build.VERSION_CODES.N
        val compatLevelTarget = Build.VERSION_CODES.O
        val currentLevel = Build.VERSION.SDK_INT
        if (currentLevel < compatLevelLast || currentLevel >= compatLevelTarget) {
            return
        }
        try {
            // A missing field throws NoSuchFieldException, which is caught below and logged, and
            // the toast keeps its own handler.
            val fieldTN = toast.javaClass.getDeclaredField("mTN")
            if (fieldTN == null) {
                return
            }

            fieldTN.isAccessible = true
            val tnObject = fieldTN.get(toast)
            if (tnObject == null) {
                return
            }
            val fieldNotificationHandler = tnObject.javaClass.getDeclaredField("mHandler")
            if (fieldNotificationHandler == null) {
                return
            }
            Logger.d(TAG, "TN class is:" + tnObject.javaClass)
            fieldNotificationHandler.isAccessible = true
            // From here on, messages sent to TN's handler reach ProxyTNHandler.handleMessage.
            fieldNotificationHandler[tnObject] = ProxyTNHandler(context, tnObject, toast)
        } catch (e: NoSuchFieldException) {
            Logger.e(TAG, e.toString())
        } catch (e: IllegalAccessException) {
            Logger.e(TAG, e.toString())
        }
    }

    fun show(context: Context?, text: String?, duration: Int) {
        // Uses the system layout, default gravity, zero offsets, and cancels the previous toast.
        show(
            context,
            text,
            SYS_TOAST_RES_ID,
            SYS_TOAST_RES_ID,
            duration,
            GRAVITY_DEFAULT,
            0,
            0,
            true,
        )
    }

    fun show(context: Context?, resId: Int) {
        // Uses Toast.LENGTH_SHORT.
        show(context, resId, Toast.LENGTH_SHORT)
    }

    fun show(context: Context?, msg: String) {
        show(context, msg, Toast.LENGTH_SHORT)
    }

    fun show(context: Context?, resId: Int, duration: Int) {
        // A null context resolves to a null message, which is still passed on.
        show(context, context?.getString(resId), duration)
    }

    /**
     * Calls TN's methods by reflection for each message it receives; the no-argument Handler binds
     * to the Looper of the thread that creates it, which is the main thread when it is created
     * from show.
     */
    private class ProxyTNHandler(
        private val context: Context?,
        private val tnObject: Any,
        toast: Toast?,
    ) :
        Handler() {
        /**
         * The reflected members stay null if their lookup fails, and every later call goes through
         * ?., so a missing member is skipped rather than invoked.
         */
        private var mHandleShowMethod: Method? = null
        private var mHandleHideMethod: Method? = null
        private var mNextView: Field? = null

        private var mNotificationServiceObject: Any? = null
        private var mCancelToastMethod: Method? = null

        init {
            // The first exception ends the lookups: for example, if handleHide is missing,
            // mNextView and the cancel method stay null, while handleShow still works.
            try {
                mHandleShowMethod =
                    tnObject.javaClass.getDeclaredMethod("handleShow", IBinder::class.java)
                mHandleShowMethod?.setAccessible(true)
                Logger.d(TAG, "handleShow method is:$mHandleShowMethod")
                mHandleHideMethod = tnObject.javaClass.getDeclaredMethod("handleHide")
                mHandleHideMethod?.setAccessible(true)
                Logger.d(TAG, "handleHide method is:$mHandleHideMethod")
                mNextView = tnObject.javaClass.getDeclaredField("mNextView")
                if (toast != null) {
                    // get the notification service object and its cancelToast method
                    val getServiceMethod = toast.javaClass.getDeclaredMethod("getService")
                    getServiceMethod.setAccessible(true)
                    mNotificationServiceObject = getServiceMethod.invoke(toast)
                    // Its second parameter is the TN's interface, not the TN's class, so it is
                    // found by name.
                    mCancelToastMethod =
                        mNotificationServiceObject?.javaClass?.methods?.firstOrNull { it.name == "cancelToast" }
                    mCancelToastMethod?.setAccessible(true)
                }
            } catch (e: NoSuchMethodException) {
                Logger.e(TAG, e.toString())
            } catch (e: NoSuchFieldException) {
                Logger.e(TAG, e.toString())
            } catch (e: IllegalAccessException) {
                Logger.e(TAG, e.toString())
            } catch (e: InvocationTargetException) {
                Logger.e(TAG, e.toString())
            } catch (e: NullPointerException) {
                Logger.e(TAG, e.toString())
            }
        }

        override fun handleMessage(msg: Message) {
            val what = msg.what
            // A what value other than the three below is passed only to super.handleMessage.
            when (what) {
                SHOW -> {
                    handleShow(msg)
                }
                HIDE -> {
                    handleHide()
                }
                CANCEL -> {
                    handleCancel()
                }
            }
            super.handleMessage(msg)
        }

        /**
         * 隐藏 toast 并通过通知服务取消
         */
        private fun handleCancel() {
            Logger.d(TAG, "handleMessage() - cancel")
            try {
                mHandleHideMethod?.invoke(tnObject)
                mNextView?.isAccessible = true
                // After hiding, TN's mNextView is set to null; the field is made accessible first
                // because it is private to TN.
                mNextView?.set(tnObject, null)
                // The arguments are the service object as receiver, the package name (null when
                // context is null) and the TN object.
                mCancelToastMethod?.invoke(mNotificationServiceObject, context?.packageName, tnObject)
            } catch (e: IllegalAccessException) {
                Logger.e(TAG, e.toString())
            } catch (e: InvocationTargetException) {
                Logger.e(TAG, e.toString())
            }
        }

        /**
         * Does what handleCancel does but does not tell the notification service; its errors are
         * printed as stack traces instead of being logged.
         */
        private fun handleHide() {
            Logger.d(TAG, "handleHide")
            try {
                mHandleHideMethod?.invoke(tnObject)
                mNextView?.isAccessible = true
                mNextView?.set(tnObject, null)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
        }

        private fun handleShow(msg: Message) {
            val token = msg.obj as IBinder
            Logger.d(TAG, "handleMessage() - token is: $token")
            try {
                // The window token from the message is passed to TN's handleShow; a
                // WindowManager.BadTokenException is logged rather than thrown.
                mHandleShowMethod?.invoke(tnObject, token)
            } catch (e: IllegalAccessException) {
                Logger.e(TAG, e.toString())
            } catch (e: InvocationTargetException) {
                Logger.e(TAG, e.toString())
            } catch (e: WindowManager.BadTokenException) {
                Logger.e(TAG, e.toString())
            }
        }

        companion object {
            /**
             * Compared with msg.what in handleMessage.
             */
            private const val SHOW = 0
            private const val HIDE = 1
            private const val CANCEL = 2
        }
    }
}
