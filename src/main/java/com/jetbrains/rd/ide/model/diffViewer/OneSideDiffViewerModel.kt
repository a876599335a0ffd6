/*
 * Describes a one-sided diff view made of a content model, a deletion flag and an optional
 * reactive OneSideState property. The marshaller writes the id, content, isDeleted and then the
 * state property, and read consumes them in exactly that order before it reapplies the id. Content
 * and state are registered as named bindable children, so they bind together with this model.
 * Callers build instances through the two-argument constructor, which starts with an empty state,
 * and they see that state only through IOptProperty.
 */
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * The private constructor lets read and deepClone supply an existing state property rather than a
 * fresh one.
 */
class OneSideDiffViewerModel private constructor(
    val content: DiffViewerContentModel,
    val isDeleted: Boolean,
    private val _state: RdOptionalProperty<OneSideState>
) : DiffViewerModel() {
    companion object : IMarshaller<OneSideDiffViewerModel> {
        override val _type: KClass<OneSideDiffViewerModel> = OneSideDiffViewerModel::class
        override val id: RdId get() = RdId(-5839400719699207096)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): OneSideDiffViewerModel  {
            val _id = RdId.read(buffer)
            val content = DiffViewerContentModel.read(ctx, buffer)
            val isDeleted = buffer.readBool()
            // OneSideState is passed as the value marshaller, so any present value is decoded as a
            // single Int caret offset.
            val _state = RdOptionalProperty.read(ctx, buffer, OneSideState)
            return OneSideDiffViewerModel(content, isDeleted, _state).withId(_id)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: OneSideDiffViewerModel)  {
            value.rdid.write(buffer)
            DiffViewerContentModel.write(ctx, buffer, value.content)
            buffer.writeBool(value.isDeleted)
            RdOptionalProperty.write(ctx, buffer, value._state)
        }
        
    }
    /**
     * Hands out the concrete property under the IOptProperty interface, so callers can read and
     * set it without seeing RdOptionalProperty.
     */
    val state: IOptProperty<OneSideState> get() = _state
    
    init {
        // This runs in an init block, so the flag is set on every instance, including those built
        // by read and deepClone.
        _state.optimizeNested = true
    }
    
    init {
        // The names "content" and "state" label the children. The second init block runs after the
        // first, so the flag is already set when state is registered.
        bindableChildren.add("content" to content)
        bindableChildren.add("state" to _state)
    }
    
    /**
     * Public entry point: state starts as a new, empty RdOptionalProperty backed by the
     * OneSideState marshaller.
     */
    constructor(
        content: DiffViewerContentModel,
        isDeleted: Boolean
    ) : this(
        content,
        isDeleted,
        RdOptionalProperty<OneSideState>(OneSideState)
    )
    
    override fun print(printer: PrettyPrinter)  {
        printer.println("OneSideDiffViewerModel (")
        printer.indent {
            print("content = "); content.print(printer); println()
            print("isDeleted = "); isDeleted.print(printer); println()
            print("state = "); _state.print(printer); println()
        }
        printer.print(")")
    }
    /**
     * Content and state are cloned polymorphically, and isDeleted is copied by value. No id is
     * attached to the clone.
     */
    override fun deepClone(): OneSideDiffViewerModel   {
        return OneSideDiffViewerModel(
            content.deepClonePolymorphic(),
            isDeleted,
            _state.deepClonePolymorphic()
        )
    }
}
