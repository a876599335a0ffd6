/*
 * Loads the macOS Foundation library through JNA once, when the object is first used, and takes
 * `objc_msgSend` from that same native library handle. Callers resolve classes with `getClass` and
 * selectors with `createSelector`, then call `invoke`. `invoke` puts the receiver and selector
 * ahead of the arguments and reads the native result as a 64-bit value wrapped in `ID`. String
 * invokes register the selector on every call.
 */
package com.jetbrains.toolbox.interop

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import java.lang.reflect.Proxy
import org.tinylog.kotlin.Logger

internal object Foundation {
    private val foundation: FoundationLibrary
    private val myObjcMsgSend: Function

    init {
        try {
            // `POINTER_SIZE` is in bytes, so shifting left by 3 gives bits (8 becomes 64); the
            // catch only covers this log line.
            Logger.info("Loaded JNA " + (Native.POINTER_SIZE shl 3) + "-bit")
        } catch (t: Throwable) {
            Logger.error(t, "Failed to load JNA")
        }
        foundation = Native.load("Foundation", FoundationLibrary::class.java, mapOf("jna.encoding" to "UTF8"))
        // `objc_msgSend` is fetched as a raw `Function` from the loaded library's handler, so it
        // can be called with any argument list.
        val handler = Proxy.getInvocationHandler(foundation) as Library.Handler
        val libraryFFIMethod = handler.nativeLibrary
        myObjcMsgSend = libraryFFIMethod.getFunction("objc_msgSend")
    }

    const val kCFStringEncodingUTF16LE: Int = 335544576

    private fun prepInvoke(id: ID, selector: Pointer, args: Array<out Any?>): Array<Any?> {
        // The layout is receiver, selector, then caller arguments, so one argument gives a 3-slot
        // array.
        val invokeArgs = arrayOfNulls<Any>(args.size + 2)
        invokeArgs[0] = id
        invokeArgs[1] = selector
        System.arraycopy(args, 0, invokeArgs, 2, args.size)
        return invokeArgs
    }

    @JvmStatic
    fun getClass(name: String): ID {
        return foundation.objc_getClass(name)
    }

    @JvmStatic
    fun invoke(obj: ID, method: String, vararg args: Any?): ID {
        return invoke(obj, createSelector(method), *args)
    }

    @JvmStatic
    fun invoke(obj: ID, method: Pointer, vararg args: Any?): ID {
        return ID(myObjcMsgSend.invokeLong(prepInvoke(obj, method, args)))
    }

    @JvmStatic
    fun createSelector(sel: String): Pointer {
        return foundation.sel_registerName(sel)
    }

    @JvmStatic
    fun convertCFEncodingToNS(cfEncoding: Long): Long {
        // Masks the converted value to its low 40 bits.
        return foundation.CFStringConvertEncodingToNSStringEncoding(cfEncoding) and 0xffffffffffL
    }

    @JvmStatic
    fun nsString(str: String): ID {
        return NSString.create(str)
    }
}
