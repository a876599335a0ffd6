/*
 * Models an editor that steps through a chain of diff requests as a FileEditorModel kept in sync
 * over the rd protocol. It adds a polymorphic viewer property, hasPrev/hasNext flags, an index,
 * and goPrev/goNext calls. The companion's read and the private write walk the same field order:
 * entity id, then the base fields provider, name and top/bottom updates, then this class's own
 * members. Changing one order without the other shifts every later field. The init blocks register
 * the own members as bindable children, and deepClone rebuilds an instance from clones of all nine
 * members.
 */
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.array
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.ide.model.FileEditorModel
import com.jetbrains.rd.ide.model.FileEditorProviderModel
import com.jetbrains.rd.ide.model.TopBottomComponentUpdate
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/**
 * The primary constructor takes every member already built; read and deepClone use it, and other
 * callers go through the secondary constructor, which creates empty properties and calls.
 */
class DiffRequestChainEditorModel private constructor(
    private val _viewer: RdOptionalProperty<DiffViewerModel>,
    private val _hasPrev: RdOptionalProperty<Boolean>,
    private val _hasNext: RdOptionalProperty<Boolean>,
    private val _goPrev: RdCall<Unit, Unit>,
    private val _goNext: RdCall<Unit, Unit>,
    private val _index: RdOptionalProperty<Int>,
    provider: FileEditorProviderModel,
    _name: RdOptionalProperty<String>,
    _topBottomComponentsUpdates: RdOptionalProperty<Array<TopBottomComponentUpdate>>
) : FileEditorModel(
    provider,
    _name,
    _topBottomComponentsUpdates
) {
    //companion
    
    companion object : IMarshaller<DiffRequestChainEditorModel> {
        override val _type: KClass<DiffRequestChainEditorModel> = DiffRequestChainEditorModel::class
        
        /**
         * A fixed value that identifies this type to polymorphic serializers; it must stay
         * unchanged for peers to recognise the type.
         */
        override val id: RdId get() = RdId(7926939609992218386L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): DiffRequestChainEditorModel {
            // The id is read first so withId can later give the new instance the same rdid that
            // the writing side had.
            val _id = RdId.read(buffer)
            val provider = FileEditorProviderModel.read(ctx, buffer)
            val _name = RdOptionalProperty.read(ctx, buffer, __StringSerializer)
            val _topBottomComponentsUpdates = RdOptionalProperty.read(ctx, buffer, __TopBottomComponentUpdateArraySerializer)
            // Wrapping DiffViewerModel in AbstractPolymorphic lets the concrete viewer subtype be
            // chosen from the stream instead of being fixed here.
            val _viewer = RdOptionalProperty.read(ctx, buffer, AbstractPolymorphic(DiffViewerModel))
            val _hasPrev = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool)
            val _hasNext = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Bool)
            // goPrev and goNext use Void marshallers on both sides, so a call carries no argument
            // and returns nothing.
            val _goPrev = RdCall.read(ctx, buffer, FrameworkMarshallers.Void, FrameworkMarshallers.Void)
            val _goNext = RdCall.read(ctx, buffer, FrameworkMarshallers.Void, FrameworkMarshallers.Void)
            val _index = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Int)
            return DiffRequestChainEditorModel(_viewer, _hasPrev, _hasNext, _goPrev, _goNext, _index, provider, _name, _topBottomComponentsUpdates).withId(_id)
        }
        
        /**
         * These two serializers are shared by read and by the secondary constructor, so both paths
         * encode name and the update array the same way.
         */
        private val __StringSerializer = FrameworkMarshallers.String
    
        
        private val __TopBottomComponentUpdateArraySerializer = TopBottomComponentUpdate.array()
        
        
        /**
         * Delegates to the instance's private write, which can reach the private backing
         * properties.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DiffRequestChainEditorModel) {
            value.write(ctx, buffer)
        }
    }
    //fields
    val viewer: IOptProperty<DiffViewerModel> get() = _viewer
    val hasPrev: IOptProperty<Boolean> get() = _hasPrev
    val hasNext: IOptProperty<Boolean> get() = _hasNext
    val goPrev: RdCall<Unit, Unit> get() = _goPrev
    val goNext: RdCall<Unit, Unit> get() = _goNext
    val index: IOptProperty<Int> get() = _index
    //initializer
    init {
        // Only the three primitive-valued properties get setOptimizeNested; viewer, which holds a
        // bindable model, is left as is.
        _hasPrev.setOptimizeNested(true)
        _hasNext.setOptimizeNested(true)
        _index.setOptimizeNested(true)
    }
    
    init {
        // A member left out of bindableChildren would not be bound together with this model, even
        // though it is still serialized.
        bindableChildren.add("viewer" to _viewer)
        bindableChildren.add("hasPrev" to _hasPrev)
        bindableChildren.add("hasNext" to _hasNext)
        bindableChildren.add("goPrev" to _goPrev)
        bindableChildren.add("goNext" to _goNext)
        bindableChildren.add("index" to _index)
    }
    
    //secondary constructor
    constructor(
        provider: FileEditorProviderModel
    ) : this(
        RdOptionalProperty<DiffViewerModel>(AbstractPolymorphic(DiffViewerModel)),
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdOptionalProperty<Boolean>(FrameworkMarshallers.Bool),
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
        RdCall<Unit, Unit>(FrameworkMarshallers.Void, FrameworkMarshallers.Void),
        RdOptionalProperty<Int>(FrameworkMarshallers.Int),
        provider,
        RdOptionalProperty<String>(__StringSerializer),
        RdOptionalProperty<Array<TopBottomComponentUpdate>>(__TopBottomComponentUpdateArraySerializer)
        )
    
    // Base fields are written first, in the same order the companion reads them
    private fun write(ctx: SerializationCtx, buffer: AbstractBuffer) {
        // The rdid goes first to match RdId.read at the start of the companion's read.
        rdid.write(buffer)
        FileEditorProviderModel.write(ctx, buffer, provider)
        RdOptionalProperty.write(ctx, buffer, _name)
        RdOptionalProperty.write(ctx, buffer, _topBottomComponentsUpdates)
        RdOptionalProperty.write(ctx, buffer, _viewer)
        RdOptionalProperty.write(ctx, buffer, _hasPrev)
        RdOptionalProperty.write(ctx, buffer, _hasNext)
        RdCall.write(ctx, buffer, _goPrev)
        RdCall.write(ctx, buffer, _goNext)
        RdOptionalProperty.write(ctx, buffer, _index)
    }
    
    //pretty print
    override fun print(printer: PrettyPrinter) {
        // The output lists own fields before base fields, unlike the wire order; this affects only
        // the debug text.
        printer.println("DiffRequestChainEditorModel (")
        printer.indent {
            print("viewer = "); _viewer.print(printer); println()
            print("hasPrev = "); _hasPrev.print(printer); println()
            print("hasNext = "); _hasNext.print(printer); println()
            print("goPrev = "); _goPrev.print(printer); println()
            print("goNext = "); _goNext.print(printer); println()
            print("index = "); _index.print(printer); println()
            print("provider = "); provider.print(printer); println()
            print("name = "); _name.print(printer); println()
            print("topBottomComponentsUpdates = "); _topBottomComponentsUpdates.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): DiffRequestChainEditorModel   {
        // The clone is built without withId, so it does not carry this instance's rdid.
        return DiffRequestChainEditorModel(
            _viewer.deepClonePolymorphic(),
            _hasPrev.deepClonePolymorphic(),
            _hasNext.deepClonePolymorphic(),
            _goPrev.deepClonePolymorphic(),
            _goNext.deepClonePolymorphic(),
            _index.deepClonePolymorphic(),
            provider.deepClonePolymorphic(),
            _name.deepClonePolymorphic(),
            _topBottomComponentsUpdates.deepClonePolymorphic()
        )
    }
}
