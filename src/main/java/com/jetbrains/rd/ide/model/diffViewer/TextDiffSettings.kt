/*
 * Bundles the highlight policy, ignore policy and folding settings for a text diff into one value
 * type. On the wire the two enums travel as Int ordinals, followed by the folding settings through
 * their own marshaller. Reading checks each ordinal against the enum's current constants before it
 * indexes them. Equality and hashCode cover all three fields, and print renders them as an
 * indented block.
 */
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.ide.model.DiffFoldingSettings
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * As a data class with overridden equals and hashCode, two settings compare equal exactly when all
 * three fields are equal.
 */
data class TextDiffSettings (
    val highlightPolicy: DiffHighlightPolicy,
    val ignorePolicy: DiffIgnorePolicy,
    val foldingSettings: DiffFoldingSettings
) : IPrintable {
    
    companion object : IMarshaller<TextDiffSettings> {
        override val _type: KClass<TextDiffSettings> = TextDiffSettings::class
        override val id: RdId get() = RdId(-1098732772932955320)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): TextDiffSettings  {
            // enums are sent as ordinals and must be within the known values
            val highlightPolicyOrdinal = buffer.readInt()
            // values() returns a new array on each call, and its lastIndex defines the accepted
            // ordinal range.
            val highlightPolicyValues = DiffHighlightPolicy.values()
            // An out-of-range ordinal such as -1 or lastIndex + 1 fails here with an
            // IllegalArgumentException that names the enum, rather than an array index error.
            require(highlightPolicyOrdinal in 0..highlightPolicyValues.lastIndex) {
                "'$highlightPolicyOrdinal' not in range of ${DiffHighlightPolicy::class.simpleName} values: [0..${highlightPolicyValues.lastIndex}]"
            }
            val highlightPolicy = highlightPolicyValues[highlightPolicyOrdinal]
            val ignorePolicyOrdinal = buffer.readInt()
            val ignorePolicyValues = DiffIgnorePolicy.values()
            require(ignorePolicyOrdinal in 0..ignorePolicyValues.lastIndex) {
                "'$ignorePolicyOrdinal' not in range of ${DiffIgnorePolicy::class.simpleName} values: [0..${ignorePolicyValues.lastIndex}]"
            }
            val ignorePolicy = ignorePolicyValues[ignorePolicyOrdinal]
            // Folding settings are read only after both ordinals, matching the order in which
            // write emits them.
            val foldingSettings = DiffFoldingSettings.read(ctx, buffer)
            return TextDiffSettings(highlightPolicy, ignorePolicy, foldingSettings)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: TextDiffSettings)  {
            // Ordinals follow the order in which the enum constants are declared, so reordering or
            // inserting constants changes what a given Int means to the other side.
            buffer.writeInt(value.highlightPolicy.ordinal)
            buffer.writeInt(value.ignorePolicy.ordinal)
            DiffFoldingSettings.write(ctx, buffer, value.foldingSettings)
        }
        
    }
    override fun equals(other: Any?): Boolean   {
        if (this === other) return true
        if (other == null || other::class != this::class) return false
        
        other as TextDiffSettings
        
        if (highlightPolicy != other.highlightPolicy) return false
        if (ignorePolicy != other.ignorePolicy) return false
        if (foldingSettings != other.foldingSettings) return false
        
        return true
    }
    override fun hashCode(): Int   {
        var __r = 0
        // Fields are folded in declaration order. With field hashes 1, 2 and 3 the result is
        // ((0*31 + 1)*31 + 2)*31 + 3 = 1026.
        __r = __r*31 + highlightPolicy.hashCode()
        __r = __r*31 + ignorePolicy.hashCode()
        __r = __r*31 + foldingSettings.hashCode()
        return __r
    }
    override fun print(printer: PrettyPrinter)  {
        printer.println("TextDiffSettings (")
        printer.indent {
            print("highlightPolicy = "); highlightPolicy.print(printer); println()
            print("ignorePolicy = "); ignorePolicy.print(printer); println()
            print("foldingSettings = "); foldingSettings.print(printer); println()
        }
        // As with the other printable types, the closing parenthesis ends without a newline.
        printer.print(")")
    }
}
