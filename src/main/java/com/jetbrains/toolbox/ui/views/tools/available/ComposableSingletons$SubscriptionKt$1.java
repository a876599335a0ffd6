/*
 * Draws an external-link icon sized to two units with no content description, as a reusable
 * composable lambda that takes only the composer and its change flags.
 */
package com.jetbrains.toolbox.ui.views.tools.available;

import androidx.compose.foundation.layout.SizeKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;

import com.jetbrains.toolbox.crystal.images.CrystalImageKeys;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.jetbrains.crystal.IconKt;
import org.jetbrains.crystal.geometry.UnitKt;

final class ComposableSingletons$SubscriptionKt$1 implements Function2 {
    /**
     * One shared instance serves every call, since the lambda keeps no state of its own.
     */
    public static final ComposableSingletons$SubscriptionKt$1 INSTANCE = new ComposableSingletons$SubscriptionKt$1();

    ComposableSingletons$SubscriptionKt$1() {
    }

    public final void invoke(Composer $composer, int $changed) {
        ComposerKt.sourceInformation($composer, "C172@7131L96:Subscription.kt#s0sizo");
        // When the low two bits of $changed equal 2 and the composer is skipping, the earlier
        // output is kept and the icon is not drawn again.
        if (($changed & 3) == 2 && $composer.getSkipping()) {
            $composer.skipToGroupEnd();
            return;
        }
        // Trace start and end bracket the icon call only while tracing is in progress, using the
        // same key the lambda is registered under.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-106959234, $changed, -1, "com.jetbrains.toolbox.ui.views.tools.available.ComposableSingletons$SubscriptionKt.lambda$-106959234.<anonymous> (Subscription.kt:172)");
        }
        IconKt.Icon_JCyEnZY(CrystalImageKeys.INSTANCE.getExternalLink(), null, 0.0F, SizeKt.size_3ABfNKs((Modifier) Modifier.Companion_3, UnitKt.getUnit(2)), 0L, 0.0F, null, $composer, 48, 116);
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        // Generic entry point: changed must be a Number, or the cast throws ClassCastException.
        invoke((Composer) composer, ((Number) changed).intValue());
        return Unit.INSTANCE;
    }
}
