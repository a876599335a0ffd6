/*
 * Keeps one shared instance of each composable block used here and exposes each one through an
 * internal read-only property. Each private field passes a fixed Int key, the tracked flag false
 * and a KitchenSinkLambda block to composableLambdaInstance. It then casts the result to the plain
 * function type its users call: Function2 of Composer and a change-flags Int when there is no
 * receiver, or Function3 whose first parameter is a layout scope, a Modifier or an Instant. The
 * properties only forward to the fields, so every read yields the identical instance, and no block
 * is invoked inside this object.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import kotlinx.datetime.Instant

/**
 * composableLambdaInstance returns a composable lambda that implements the Kotlin function
 * interfaces of many arities. Because generic type arguments are erased, each cast below can check
 * only that interface and not the scope, Composer or Int arguments, so the annotation silences
 * that warning for the whole object. Backticks let the object name hold a dollar sign, which an
 * unquoted Kotlin identifier cannot contain, and callers must use that exact spelling. Kotlin runs
 * all these initializers once, in declaration order, the first time the object is accessed, and
 * that first access is thread-safe.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$KitchenSinkKt` {
    /**
     * Every field has this shape. The first argument is the key, repeated in the field name; since
     * names embed keys, two fields with one key would clash as declarations, which keeps keys
     * distinct within this object. The second argument, false, means the instance does not record
     * the recompose scopes that call it. The Function3 cast takes a ColumnScope receiver, then the
     * caller's Composer, then the change-flags Int, and returns Unit.
     */
    private val kitchenSinkLambda1303586621: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        1303586621, false,
        KitchenSinkLambda1303586621,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * Function2 has no receiver slot, so this block is called with only the Composer and the
     * change-flags Int. Any caller that holds no layout scope can invoke it directly, for example
     * as block(composer, 0).
     */
    private val kitchenSinkLambda1333012795: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1333012795, false,
        KitchenSinkLambda1333012795,
    ) as Function2<Composer, Int, Unit>
    /**
     * Negative keys are spelled with an N in private field names and with an underscore in the
     * internal property names. Key -211116416 becomes kitchenSinkLambdaN211116416 here and
     * lambda$_211116416 below, while the literal passed to composableLambdaInstance keeps its
     * minus sign. Keep all three spellings in step whenever a key changes.
     */
    private val kitchenSinkLambdaN211116416: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -211116416, false,
        KitchenSinkLambdaN211116416,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * This uses the same negative-key spelling as the field above, but for a block with no
     * receiver. Reading lambda$_181690242 returns this Function2, which takes only the Composer
     * and the change-flags Int.
     */
    private val kitchenSinkLambdaN181690242: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -181690242, false,
        KitchenSinkLambdaN181690242,
    ) as Function2<Composer, Int, Unit>
    /**
     * When invoked inside a composition, the instance opens its group under the key given here. If
     * a key is edited, the composer treats that block's group as a new one at its call site, so
     * any state remembered inside the old group is dropped on the next composition.
     */
    private val kitchenSinkLambda392323155: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        392323155, false,
        KitchenSinkLambda392323155,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * Two ColumnScope entries sit next to each other here. Each one still gets its own instance
     * and key, so a caller that picks the wrong property gets a different block even though the
     * types match exactly.
     */
    private val kitchenSinkLambda715638337: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        715638337, false,
        KitchenSinkLambda715638337,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    /**
     * Because this instance is created once and reused, a composable that takes it as a parameter
     * receives an equal argument on every recomposition. So a change to this argument is never the
     * reason that composable reruns.
     */
    private val kitchenSinkLambda745064511: Function2<Composer, Int, Unit> = composableLambdaInstance(
        745064511, false,
        KitchenSinkLambda745064511,
    ) as Function2<Composer, Int, Unit>
    /**
     * This is the first entry with a RowScope receiver, so callers must hand it a RowScope value.
     * The erased cast checks only that the object implements Function3, so if the receiver type
     * were declared wrongly, nothing would fail here; the problem would appear only when the block
     * runs.
     */
    private val kitchenSinkLambda1539478199: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1539478199, false,
        KitchenSinkLambda1539478199,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda911631124: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        911631124, false,
        KitchenSinkLambda911631124,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda2103801312: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2103801312, false,
        KitchenSinkLambda2103801312,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The receiver here is a FlowRowScope, not a RowScope. Callers must therefore pass the scope
     * of a wrapping flow row, and this entry cannot be swapped for one of the RowScope entries
     * without also changing the declared type of its property.
     */
    private val kitchenSinkLambdaN807175878: Function3<FlowRowScope, Composer, Int, Unit> = composableLambdaInstance(
        -807175878, false,
        KitchenSinkLambdaN807175878,
    ) as Function3<FlowRowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1429734527: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1429734527, false,
        KitchenSinkLambda1429734527,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1919670888: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1919670888, false,
        KitchenSinkLambdaN1919670888,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A ColumnScope entry placed between RowScope ones. The declared receiver of each field, not
     * its position in the list, decides where its property may be used.
     */
    private val kitchenSinkLambdaN529013940: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -529013940, false,
        KitchenSinkLambdaN529013940,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    private val kitchenSinkLambda755667742: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        755667742, false,
        KitchenSinkLambda755667742,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1701229623: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1701229623, false,
        KitchenSinkLambda1701229623,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Another negative ColumnScope key. The private name drops the minus sign, and the literal
     * inside the call keeps it; both must refer to the same number.
     */
    private val kitchenSinkLambdaN1203080725: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -1203080725, false,
        KitchenSinkLambdaN1203080725,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    private val kitchenSinkLambda81600957: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        81600957, false,
        KitchenSinkLambda81600957,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1027162838: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1027162838, false,
        KitchenSinkLambda1027162838,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1877147510: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -1877147510, false,
        KitchenSinkLambdaN1877147510,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN592465828: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -592465828, false,
        KitchenSinkLambdaN592465828,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda353096053: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        353096053, false,
        KitchenSinkLambda353096053,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1743753001: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        1743753001, false,
        KitchenSinkLambda1743753001,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1266532613: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1266532613, false,
        KitchenSinkLambdaN1266532613,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * These two receiver-less entries are declared one after the other. Each takes only Composer
     * and the change-flags Int, so code that reads the wrong one of the pair would still
     * type-check.
     */
    private val kitchenSinkLambda1975360562: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1975360562, false,
        KitchenSinkLambda1975360562,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN1024518103: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1024518103, false,
        KitchenSinkLambdaN1024518103,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN320970732: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -320970732, false,
        KitchenSinkLambdaN320970732,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1069686216: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        1069686216, false,
        KitchenSinkLambda1069686216,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1940599398: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1940599398, false,
        KitchenSinkLambdaN1940599398,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1680301113: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1680301113, false,
        KitchenSinkLambda1680301113,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1006234328: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1006234328, false,
        KitchenSinkLambda1006234328,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1241329234: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1241329234, false,
        KitchenSinkLambdaN1241329234,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1915396019: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1915396019, false,
        KitchenSinkLambdaN1915396019,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1705504492: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1705504492, false,
        KitchenSinkLambda1705504492,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The first parameter here is a Modifier value, not a layout scope receiver. A caller passes
     * in the Modifier it wants the block to use, followed by its Composer and the change-flags
     * Int; the key, the tracked flag and the reuse of a single instance work as they do for every
     * other field.
     */
    private val kitchenSinkLambdaN510512127: Function3<Modifier, Composer, Int, Unit> = composableLambdaInstance(
        -510512127, false,
        KitchenSinkLambdaN510512127,
    ) as Function3<Modifier, Composer, Int, Unit>
    private val kitchenSinkLambda1031437707: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1031437707, false,
        KitchenSinkLambda1031437707,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda357370922: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        357370922, false,
        KitchenSinkLambda357370922,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN316695863: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -316695863, false,
        KitchenSinkLambdaN316695863,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This starts a run of receiver-less Function2 entries. Each has its own key and its own
     * instance, so replacing one block leaves the others untouched.
     */
    private val kitchenSinkLambdaN787113520: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -787113520, false,
        KitchenSinkLambdaN787113520,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambda1565744721: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1565744721, false,
        KitchenSinkLambda1565744721,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN240720879: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -240720879, false,
        KitchenSinkLambdaN240720879,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambda2112137362: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2112137362, false,
        KitchenSinkLambda2112137362,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambda305671762: Function2<Composer, Int, Unit> = composableLambdaInstance(
        305671762, false,
        KitchenSinkLambda305671762,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN1636437293: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1636437293, false,
        KitchenSinkLambdaN1636437293,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN990762648: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -990762648, false,
        KitchenSinkLambdaN990762648,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This block needs a BoxScope receiver, so it belongs inside a box's content, where a BoxScope
     * is available to pass as the first argument.
     */
    private val kitchenSinkLambda630640389: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(
        630640389, false,
        KitchenSinkLambda630640389,
    ) as Function3<BoxScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1664829433: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1664829433, false,
        KitchenSinkLambdaN1664829433,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The second BoxScope entry, with a negative key, so its property name below uses the
     * underscore form: lambda$_43426396.
     */
    private val kitchenSinkLambdaN43426396: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(
        -43426396, false,
        KitchenSinkLambdaN43426396,
    ) as Function3<BoxScope, Composer, Int, Unit>
    private val kitchenSinkLambda1956071078: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1956071078, false,
        KitchenSinkLambda1956071078,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1315533167: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1315533167, false,
        KitchenSinkLambdaN1315533167,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1282004293: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1282004293, false,
        KitchenSinkLambda1282004293,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN662563089: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -662563089, false,
        KitchenSinkLambdaN662563089,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1336629874: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1336629874, false,
        KitchenSinkLambdaN1336629874,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN2010696659: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2010696659, false,
        KitchenSinkLambdaN2010696659,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1610203852: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1610203852, false,
        KitchenSinkLambda1610203852,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda936137067: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        936137067, false,
        KitchenSinkLambda936137067,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda262070282: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        262070282, false,
        KitchenSinkLambda262070282,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN411996503: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -411996503, false,
        KitchenSinkLambdaN411996503,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A receiver-less entry set among RowScope ones. Its property returns Function2, so callers
     * must not try to pass a row scope to it.
     */
    private val kitchenSinkLambda948283374: Function2<Composer, Int, Unit> = composableLambdaInstance(
        948283374, false,
        KitchenSinkLambda948283374,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN1086063288: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1086063288, false,
        KitchenSinkLambdaN1086063288,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1760130073: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1760130073, false,
        KitchenSinkLambdaN1760130073,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda510202207: Function2<Composer, Int, Unit> = composableLambdaInstance(
        510202207, false,
        KitchenSinkLambda510202207,
    ) as Function2<Composer, Int, Unit>
    /**
     * A RowScope entry following a Function2 one. Whenever a field's type changes, the matching
     * property's type and the cast here have to change together.
     */
    private val kitchenSinkLambda1860770438: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1860770438, false,
        KitchenSinkLambda1860770438,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN83796944: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -83796944, false,
        KitchenSinkLambdaN83796944,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN830627946: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -830627946, false,
        KitchenSinkLambdaN830627946,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambda213160023: Function2<Composer, Int, Unit> = composableLambdaInstance(
        213160023, false,
        KitchenSinkLambda213160023,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambda1256947992: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1256947992, false,
        KitchenSinkLambda1256947992,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN1994231335: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1994231335, false,
        KitchenSinkLambdaN1994231335,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN950443366: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -950443366, false,
        KitchenSinkLambdaN950443366,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN757863729: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -757863729, false,
        KitchenSinkLambdaN757863729,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1431930514: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1431930514, false,
        KitchenSinkLambdaN1431930514,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN2105997299: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2105997299, false,
        KitchenSinkLambdaN2105997299,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda42097972: Function2<Composer, Int, Unit> = composableLambdaInstance(
        42097972, false,
        KitchenSinkLambda42097972,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN1022869259: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1022869259, false,
        KitchenSinkLambdaN1022869259,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambdaN2087836490: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -2087836490, false,
        KitchenSinkLambdaN2087836490,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambda1514903212: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1514903212, false,
        KitchenSinkLambda1514903212,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda840836427: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        840836427, false,
        KitchenSinkLambda840836427,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN507297143: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -507297143, false,
        KitchenSinkLambdaN507297143,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The first parameter is a kotlinx.datetime.Instant value, not a layout scope. Callers supply
     * the time value for the block to work with, then their Composer and the change-flags Int. As
     * with every field, the erased cast does not check that the first argument really is an
     * Instant.
     */
    private val kitchenSinkLambdaN109102367: Function3<Instant, Composer, Int, Unit> = composableLambdaInstance(
        -109102367, false,
        KitchenSinkLambdaN109102367,
    ) as Function3<Instant, Composer, Int, Unit>
    private val kitchenSinkLambdaN1181363928: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1181363928, false,
        KitchenSinkLambdaN1181363928,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda451716588: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        451716588, false,
        KitchenSinkLambda451716588,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN764368157: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -764368157, false,
        KitchenSinkLambdaN764368157,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1596392740: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1596392740, false,
        KitchenSinkLambda1596392740,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda212326503: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        212326503, false,
        KitchenSinkLambda212326503,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN337813659: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -337813659, false,
        KitchenSinkLambdaN337813659,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN950727108: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -950727108, false,
        KitchenSinkLambdaN950727108,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda2022947238: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2022947238, false,
        KitchenSinkLambda2022947238,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A receiver-less entry with a negative key. Reading lambda$_271913338 reaches it, and only
     * Composer and the change-flags Int are passed.
     */
    private val kitchenSinkLambdaN271913338: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -271913338, false,
        KitchenSinkLambdaN271913338,
    ) as Function2<Composer, Int, Unit>
    private val kitchenSinkLambda1410033789: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1410033789, false,
        KitchenSinkLambda1410033789,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda88740839: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        88740839, false,
        KitchenSinkLambda88740839,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN524172610: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -524172610, false,
        KitchenSinkLambdaN524172610,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1845465560: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1845465560, false,
        KitchenSinkLambdaN1845465560,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN662712870: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -662712870, false,
        KitchenSinkLambdaN662712870,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1836588287: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1836588287, false,
        KitchenSinkLambda1836588287,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda515295337: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        515295337, false,
        KitchenSinkLambda515295337,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1698048027: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1698048027, false,
        KitchenSinkLambda1698048027,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN97618112: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -97618112, false,
        KitchenSinkLambdaN97618112,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1418911062: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1418911062, false,
        KitchenSinkLambdaN1418911062,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * One of the few ColumnScope entries near the end of the list. It must be called from column
     * content, like the ColumnScope fields at the top.
     */
    private val kitchenSinkLambdaN2111656835: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -2111656835, false,
        KitchenSinkLambdaN2111656835,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    private val kitchenSinkLambda941849835: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        941849835, false,
        KitchenSinkLambda941849835,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda303637205: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        303637205, false,
        KitchenSinkLambda303637205,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1630569194: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1630569194, false,
        KitchenSinkLambdaN1630569194,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda730191703: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        730191703, false,
        KitchenSinkLambda730191703,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambdaN1204014696: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1204014696, false,
        KitchenSinkLambdaN1204014696,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1156746201: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1156746201, false,
        KitchenSinkLambda1156746201,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * A negative ColumnScope key. Its property below is lambda$_1359361117, which follows the same
     * N-to-underscore mapping.
     */
    private val kitchenSinkLambdaN1359361117: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        -1359361117, false,
        KitchenSinkLambdaN1359361117,
    ) as Function3<ColumnScope, Composer, Int, Unit>
    private val kitchenSinkLambda986317855: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        986317855, false,
        KitchenSinkLambda986317855,
    ) as Function3<RowScope, Composer, Int, Unit>
    private val kitchenSinkLambda1856559830: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1856559830, false,
        KitchenSinkLambda1856559830,
    ) as Function3<RowScope, Composer, Int, Unit>
    /**
     * This is the last field. If composableLambdaInstance threw for any entry, the whole object
     * would fail to initialize, and every later access to any property would fail as well. To add
     * a block, declare a field in this shape and a matching forwarding property with the same key
     * and type.
     */
    private val kitchenSinkLambda1484991382: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
        1484991382, false,
        KitchenSinkLambda1484991382,
    ) as Function3<ColumnScope, Composer, Int, Unit>

    // Internal getters compile to getLambda$<key>$ui in the "ui" module.
    internal val `lambda$1303586621`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambda1303586621
    /**
     * Each property has a custom getter and no backing field, so it adds no state of its own and
     * no initialization order to worry about. It returns the field built above, so every read
     * hands out the same instance.
     */
    internal val `lambda$1333012795`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda1333012795
    /**
     * An underscore-prefixed name marks a negative key: this property forwards to
     * kitchenSinkLambdaN211116416, which was built with key -211116416.
     */
    internal val `lambda$_211116416`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambdaN211116416
    internal val `lambda$_181690242`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN181690242
    internal val `lambda$392323155`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambda392323155
    internal val `lambda$715638337`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambda715638337
    internal val `lambda$745064511`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda745064511
    internal val `lambda$1539478199`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1539478199
    internal val `lambda$911631124`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda911631124
    internal val `lambda$2103801312`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda2103801312
    /**
     * The only FlowRowScope property. Its type must stay equal to the field's declared type, or
     * this forwarding getter will not type-check.
     */
    internal val `lambda$_807175878`: Function3<FlowRowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN807175878
    internal val `lambda$1429734527`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1429734527
    internal val `lambda$_1919670888`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1919670888
    internal val `lambda$_529013940`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambdaN529013940
    internal val `lambda$755667742`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda755667742
    internal val `lambda$1701229623`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1701229623
    internal val `lambda$_1203080725`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1203080725
    internal val `lambda$81600957`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda81600957
    internal val `lambda$1027162838`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1027162838
    internal val `lambda$_1877147510`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1877147510
    internal val `lambda$_592465828`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN592465828
    internal val `lambda$353096053`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda353096053
    internal val `lambda$1743753001`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambda1743753001
    internal val `lambda$_1266532613`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1266532613
    /**
     * Here a receiver-less property forwards a Function2. A caller can only invoke it as
     * block(composer, changed), with no scope argument.
     */
    internal val `lambda$1975360562`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda1975360562
    internal val `lambda$_1024518103`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN1024518103
    internal val `lambda$_320970732`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN320970732
    internal val `lambda$1069686216`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambda1069686216
    internal val `lambda$_1940599398`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1940599398
    internal val `lambda$1680301113`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1680301113
    internal val `lambda$1006234328`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1006234328
    internal val `lambda$_1241329234`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1241329234
    internal val `lambda$_1915396019`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1915396019
    internal val `lambda$1705504492`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1705504492
    /**
     * Forwards the Modifier-taking block. Callers pass their Modifier first, followed by the
     * Composer and the change-flags Int.
     */
    internal val `lambda$_510512127`: Function3<Modifier, Composer, Int, Unit> get() = kitchenSinkLambdaN510512127
    internal val `lambda$1031437707`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1031437707
    internal val `lambda$357370922`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda357370922
    internal val `lambda$_316695863`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN316695863
    internal val `lambda$_787113520`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN787113520
    internal val `lambda$1565744721`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda1565744721
    internal val `lambda$_240720879`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN240720879
    internal val `lambda$2112137362`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda2112137362
    internal val `lambda$305671762`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda305671762
    internal val `lambda$_1636437293`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN1636437293
    internal val `lambda$_990762648`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN990762648
    /**
     * Forwards one of the two BoxScope blocks, to be called where a BoxScope receiver is in hand.
     */
    internal val `lambda$630640389`: Function3<BoxScope, Composer, Int, Unit> get() = kitchenSinkLambda630640389
    internal val `lambda$_1664829433`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1664829433
    internal val `lambda$_43426396`: Function3<BoxScope, Composer, Int, Unit> get() = kitchenSinkLambdaN43426396
    internal val `lambda$1956071078`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1956071078
    internal val `lambda$_1315533167`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1315533167
    internal val `lambda$1282004293`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1282004293
    internal val `lambda$_662563089`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN662563089
    internal val `lambda$_1336629874`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1336629874
    internal val `lambda$_2010696659`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN2010696659
    internal val `lambda$1610203852`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1610203852
    internal val `lambda$936137067`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda936137067
    internal val `lambda$262070282`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda262070282
    internal val `lambda$_411996503`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN411996503
    internal val `lambda$948283374`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda948283374
    /**
     * A RowScope property whose name uses the underscore form for key -1086063288.
     */
    internal val `lambda$_1086063288`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1086063288
    internal val `lambda$_1760130073`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1760130073
    internal val `lambda$510202207`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda510202207
    internal val `lambda$1860770438`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1860770438
    internal val `lambda$_83796944`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN83796944
    internal val `lambda$_830627946`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN830627946
    internal val `lambda$213160023`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda213160023
    internal val `lambda$1256947992`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda1256947992
    internal val `lambda$_1994231335`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN1994231335
    internal val `lambda$_950443366`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN950443366
    internal val `lambda$_757863729`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN757863729
    internal val `lambda$_1431930514`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1431930514
    internal val `lambda$_2105997299`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN2105997299
    internal val `lambda$42097972`: Function2<Composer, Int, Unit> get() = kitchenSinkLambda42097972
    internal val `lambda$_1022869259`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN1022869259
    internal val `lambda$_2087836490`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN2087836490
    internal val `lambda$1514903212`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1514903212
    internal val `lambda$840836427`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda840836427
    internal val `lambda$_507297143`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN507297143
    /**
     * Forwards the Instant-taking block. Its first argument is a time value, not a layout scope,
     * and this is the only property in the object with that shape.
     */
    internal val `lambda$_109102367`: Function3<Instant, Composer, Int, Unit> get() = kitchenSinkLambdaN109102367
    internal val `lambda$_1181363928`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1181363928
    internal val `lambda$451716588`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda451716588
    internal val `lambda$_764368157`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN764368157
    internal val `lambda$1596392740`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1596392740
    internal val `lambda$212326503`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda212326503
    internal val `lambda$_337813659`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN337813659
    internal val `lambda$_950727108`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN950727108
    internal val `lambda$2022947238`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda2022947238
    /**
     * A receiver-less property for key -271913338. Like every property here, it returns the single
     * instance built when the object was first accessed.
     */
    internal val `lambda$_271913338`: Function2<Composer, Int, Unit> get() = kitchenSinkLambdaN271913338
    internal val `lambda$1410033789`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1410033789
    internal val `lambda$88740839`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda88740839
    internal val `lambda$_524172610`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN524172610
    internal val `lambda$_1845465560`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1845465560
    internal val `lambda$_662712870`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN662712870
    internal val `lambda$1836588287`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1836588287
    internal val `lambda$515295337`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda515295337
    internal val `lambda$1698048027`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1698048027
    internal val `lambda$_97618112`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN97618112
    internal val `lambda$_1418911062`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1418911062
    /**
     * A ColumnScope property near the end of the list. Because the key is negative, its name uses
     * the underscore form.
     */
    internal val `lambda$_2111656835`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambdaN2111656835
    internal val `lambda$941849835`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda941849835
    internal val `lambda$303637205`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda303637205
    internal val `lambda$_1630569194`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1630569194
    internal val `lambda$730191703`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda730191703
    internal val `lambda$_1204014696`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1204014696
    internal val `lambda$1156746201`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1156746201
    internal val `lambda$_1359361117`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambdaN1359361117
    internal val `lambda$986317855`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda986317855
    internal val `lambda$1856559830`: Function3<RowScope, Composer, Int, Unit> get() = kitchenSinkLambda1856559830
    /**
     * The final property, which forwards the last field. Internal visibility keeps all of these
     * properties inside their own module, while the private fields stay reachable only through
     * them.
     */
    internal val `lambda$1484991382`: Function3<ColumnScope, Composer, Int, Unit> get() = kitchenSinkLambda1484991382
}
