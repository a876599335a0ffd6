package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Pointer

/** The Objective-C runtime and CoreFoundation calls that [Foundation] makes (macOS only). */
@Suppress("FunctionName")
internal interface FoundationLibrary : Library {
    fun objc_getClass(className: String): ID

    fun sel_registerName(selectorName: String): Pointer

    fun CFStringConvertEncodingToNSStringEncoding(encoding: Long): Long
}

internal object NSString {
    /** A new NSString holding [text], made from its UTF-16LE bytes. */
    fun create(text: String): ID {
        val bytes = text.toByteArray(Charsets.UTF_16LE)
        val buffer = Memory((bytes.size + 1).toLong()).apply { write(0, bytes, 0, bytes.size) }
        val encoding = Foundation.convertCFEncodingToNS(Foundation.kCFStringEncodingUTF16LE.toLong())
        val allocated = Foundation.invoke(Foundation.getClass("NSString"), "alloc")
        return Foundation.invoke(allocated, "initWithBytes:length:encoding:", buffer, bytes.size.toLong(), encoding)
    }
}
