/*
 * Describes one side of a diff viewer as an immutable bindable rd entity: the id of a text control
 * plus an optional title. The companion's read and the private write use the same order: entity
 * id, then the polymorphic editorId, then the nullable title. Swapping any two of these on one
 * side breaks decoding on the other.
 */
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

class DiffViewerContentModel (
    val editorId: TextControlId,
    val title: String?
) : RdBindableBase() {
    //companion
    
    companion object : IMarshaller<DiffViewerContentModel> {
        override val _type: KClass<DiffViewerContentModel> = DiffViewerContentModel::class
        
        override val id: RdId get() = RdId(-407257912595877318L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): DiffViewerContentModel  {
            val _id = RdId.read(buffer)
            // The concrete TextControlId subtype is picked from the stream through the context's
            // serializer registry, so any registered subtype round-trips.
            val editorId = ctx.serializers.readPolymorphic<TextControlId>(ctx, buffer, TextControlId)
            // title may be null; readNullable here pairs with writeNullable in write to carry that
            // absence.
            val title = buffer.readNullable { buffer.readString() }
            return DiffViewerContentModel(editorId, title).withId(_id)
        }
        
        
        
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DiffViewerContentModel) {
            value.write(ctx, buffer)
        }
    }
    
    private fun write(ctx: SerializationCtx, buffer: AbstractBuffer) {
        rdid.write(buffer)
        ctx.serializers.writePolymorphic(ctx, buffer, editorId)
        buffer.writeNullable(title) { buffer.writeString(it) }
    }
    
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("DiffViewerContentModel (")
        printer.indent {
            print("editorId = "); editorId.print(printer); println()
            print("title = "); title.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): DiffViewerContentModel   {
        // editorId and title are reused as-is rather than cloned, and withId is not applied, so
        // the copy has no rdid from this instance.
        return DiffViewerContentModel(
            editorId,
            title
        )
    }
}
