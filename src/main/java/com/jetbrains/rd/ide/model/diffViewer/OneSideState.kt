/*
 * Holds one immutable caret offset as a printable value type. The marshaller writes and reads only
 * that Int, with no RdId, unlike the model classes in this package. Equality and hashCode depend
 * on the offset alone, so two states with the same offset are interchangeable.
 */
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class OneSideState (
    val caretOffset: Int
) : IPrintable {
    
    companion object : IMarshaller<OneSideState> {
        override val _type: KClass<OneSideState> = OneSideState::class
        override val id: RdId get() = RdId(-1380978223002302105)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): OneSideState  {
            val caretOffset = buffer.readInt()
            return OneSideState(caretOffset)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: OneSideState)  {
            buffer.writeInt(value.caretOffset)
        }
        
    }
    override fun equals(other: Any?): Boolean   {
        if (this === other) return true
        // Comparing exact runtime classes rejects other types before the cast below, so the cast
        // cannot fail.
        if (other == null || other::class != this::class) return false
        
        other as OneSideState
        
        if (caretOffset != other.caretOffset) return false
        
        return true
    }
    override fun hashCode(): Int   {
        var __r = 0
        // With a single field the result equals the Int's own hash. For caretOffset 5 this is 0*31
        // + 5 = 5.
        __r = __r*31 + caretOffset.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("OneSideState (")
        printer.indent {
            print("caretOffset = "); caretOffset.print(printer); println()
        }
        // The closing parenthesis is printed without a newline, so the caller decides what
        // follows.
        printer.print(")")
    }
}
