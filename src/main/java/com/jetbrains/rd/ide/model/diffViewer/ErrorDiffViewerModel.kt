/*
 * Represents a diff viewer that shows only an error message. The companion marshaller writes the
 * instance's RdId and then the message string, and reads them back in that same order. Reading
 * rebuilds the object and reattaches the received id, so the copy keeps the identity the sender
 * assigned.
 */
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

class ErrorDiffViewerModel (
    val message: String
) : DiffViewerModel() {
    companion object : IMarshaller<ErrorDiffViewerModel> {
        override val _type: KClass<ErrorDiffViewerModel> = ErrorDiffViewerModel::class
        /**
         * Each access builds a new RdId from the same constant, so the type id never changes
         * between calls.
         */
        override val id: RdId get() = RdId(3298289770250480765)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ErrorDiffViewerModel  {
            val _id = RdId.read(buffer)
            val message = buffer.readString()
            val res = ErrorDiffViewerModel(
                message
            )
            // Without withId the rebuilt object would carry a default id instead of the one read
            // from the stream.
            res.withId(_id)
            return res
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ErrorDiffViewerModel)  {
            value.rdid.write(buffer)
            buffer.writeString(value.message)
        }
        
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("ErrorDiffViewerModel (")
        printer.indent {
            print("message = "); message.print(printer); println()
        }
        printer.print(")")
    }
    /**
     * The clone gets the same message but withId is not called, so it does not take over the
     * source's RdId.
     */
    override fun deepClone(): ErrorDiffViewerModel   {
        return ErrorDiffViewerModel(
            message
        )
    }
}
