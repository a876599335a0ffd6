/*
 * Renders the subscription view for a given state as a reusable composable lambda; it holds no
 * state, so one shared instance serves every call.
 */
package com.jetbrains.toolbox.ui.views.tools.available;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewState;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

final class ComposableSingletons$SubscriptionKt$2 implements Function3 {
    public static final ComposableSingletons$SubscriptionKt$2 INSTANCE = new ComposableSingletons$SubscriptionKt$2();

    ComposableSingletons$SubscriptionKt$2() {
    }

    public final void invoke(SubscriptionOverviewViewState it, Composer $composer, int $changed) {
        // A null state is rejected here with an exception before anything is composed.
        Intrinsics.checkNotNullParameter(it, "it");
        ComposerKt.sourceInformation($composer, "C75@3785L20:Subscription.kt#s0sizo");
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1172099769, $changed, -1, "com.jetbrains.toolbox.ui.views.tools.available.ComposableSingletons$SubscriptionKt.lambda$-1172099769.<anonymous> (Subscription.kt:75)");
        }
        // Masking with 0xe keeps only the bits for the first argument, so a $changed of 0x1F
        // becomes 0xE; unlike the icon lambda, this one never skips on its own.
        SubscriptionKt.SubscriptionView(it, $composer, 0xe & $changed);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    @Override
    public Object invoke(Object state, Object composer, Object changed) {
        // changed must be a Number, or the cast throws ClassCastException.
        invoke((SubscriptionOverviewViewState) state, (Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
