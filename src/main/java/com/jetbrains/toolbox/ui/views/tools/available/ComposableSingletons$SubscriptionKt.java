/*
 * Holds two composable lambdas, the subscription view that takes a state and the external-link
 * icon, each built once when the class loads and returned by its getter.
 */
package com.jetbrains.toolbox.ui.views.tools.available;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$SubscriptionKt {
    public static final ComposableSingletons$SubscriptionKt INSTANCE = new ComposableSingletons$SubscriptionKt();

    /**
     * The key given here matches the key the body passes when tracing, and false registers the
     * lambda as untracked.
     */
    private static Function3<SubscriptionOverviewViewState, Composer, Integer, Unit> _lambda$_1172099769 = (Function3) ComposableLambdaKt.composableLambdaInstance(-1172099769, false, ComposableSingletons$SubscriptionKt$2.INSTANCE);

    private static Function2<Composer, Integer, Unit> _lambda$_106959234 = (Function2) ComposableLambdaKt.composableLambdaInstance(-106959234, false, ComposableSingletons$SubscriptionKt$1.INSTANCE);

    public final Function3<SubscriptionOverviewViewState, Composer, Integer, Unit> getLambda$_1172099769$ui() {
        return _lambda$_1172099769;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_106959234$ui() {
        return _lambda$_106959234;
    }
}
