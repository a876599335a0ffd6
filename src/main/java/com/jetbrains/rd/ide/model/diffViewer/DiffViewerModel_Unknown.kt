/*
 * Represents a DiffViewerModel whose concrete type this side does not recognise, holding that
 * type's id and the raw payload bytes. The companion's read always throws NotImplementedError, so
 * this marshaller never builds instances. write emits the rdid followed by unknownBytes. print
 * shows no fields.
 */
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IUnknownInstance
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

class DiffViewerModel_Unknown (
    override val unknownId: RdId,
    val unknownBytes: ByteArray
) : DiffViewerModel(), IUnknownInstance {
    //companion
    
    companion object : IMarshaller<DiffViewerModel_Unknown> {
        override val _type: KClass<DiffViewerModel_Unknown> = DiffViewerModel_Unknown::class
        
        override val id: RdId get() = RdId(-4756954798812105142L)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): DiffViewerModel_Unknown  { throw NotImplementedError("Unknown instances should not be read via serializer") }
        
        
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DiffViewerModel_Unknown) {value.write(ctx, buffer)}
    }
    
    // The payload of an unknown instance is written back verbatim
    private fun write(ctx: SerializationCtx, buffer: AbstractBuffer) {
        rdid.write(buffer)
        buffer.writeByteArrayRaw(unknownBytes)
    }
    
    //pretty print
    override fun print(printer: PrettyPrinter) {
        // Neither unknownId nor unknownBytes appears in the printed text.
        printer.println("DiffViewerModel_Unknown (")
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): DiffViewerModel_Unknown   {
        // The copy shares the same ByteArray, so a change to unknownBytes through either instance
        // is seen by both.
        return DiffViewerModel_Unknown(
            unknownId,
            unknownBytes
        )
    }
}
