/*
 * Composes the narrow main header's second row: a "managed by" label, then either an auth loader
 * or an authentication warning, all inside a Row node emitted directly through the Composer. For
 * an admin account the company name is drawn as link content with a recoloured link style,
 * otherwise it is plain text. The three State fields are read during composition, so changes to
 * the account, auth state or enterprise config recompose this row. Every marker, replace group and
 * node opened here must be closed in order on every path.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfig
import com.jetbrains.toolbox.enterprise.isOverriddenAuth
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle

/**
 * Packs what the header row needs into a composable lambda; the State fields are read through
 * .value inside invoke, which ties this content to their changes.
 */
internal class NarrowMainHeaderContent(
  private val activeEnterpriseAccount: State<ToolboxEnterpriseAccount?>,
  private val i18n: I18n,
  private val actualConfig: TbeMachineConfig,
  private val enterpriseAuthState: State<String?>,
  private val uriHandler: UriHandler,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val enterpriseConfigDelegate: State<EnterpriseConfig?>,
) : (Composer, Int) -> Unit {
  override fun invoke(
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    sourceInformation(`$composer`, "C435@16813L1446:Main.kt#ikvrdg")
    // The body runs unless the low two bits of $changed equal 2 while the composer is skipping;
    // for example $changed = 2 with skipping on reuses the earlier output, while $changed = 0
    // always recomposes.
    if (((`$changed` and 0x3) != 2 || !`$composer`.skipping)) {
      if (isTraceInProgress()) traceEventStart(
        -1845947409,
        `$changed`,
        -1,
        "com.jetbrains.toolbox.ui.views.NarrowMainHeader.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Main.kt:435)"
      )
      // Spans the full width, insets the row 59 dp from the start edge and shifts it 3 dp upward.
      val modifier = Modifier.fillMaxWidth().padding(start = 59.dp).offset(y = (-3).dp)

      // Row(modifier) { ... } emitted as its layout node
      sourceInformationMarkerStart(`$composer`, 844473419, "CC(Row)P(2,1,3)99@5124L58,100@5187L130:Row.kt#2w3rfo")
      val measurePolicy = rowMeasurePolicy(Arrangement.Start, Alignment.Top, `$composer`, 0)
      sourceInformationMarkerStart(`$composer`, -1159599143, "CC(Layout)P(!1,2)79@3206L23,82@3357L359:Layout.kt#80mrfh")
      val compositeKeyHash = `$composer`.compoundKeyHash
      val localMap = `$composer`.currentCompositionLocalMap
      val materialized = `$composer`.materializeModifier(modifier)
      val factory = ComposeUiNode.Constructor
      sourceInformationMarkerStart(`$composer`, -553112988, "CC(ReusableComposeNode)P(1,2)355@14017L9:Composables.kt#9igjgp")
      // Fails with an error if the composer's applier is not an Applier, since the node below
      // could not be attached.
      if (`$composer`.applier !is Applier<*>) {
        invalidApplier()
      }
      `$composer`.startReusableNode()
      // The first composition creates a new layout node; later recompositions reuse the existing
      // node, and the updater writes only values that changed.
      if (`$composer`.inserting) {
        `$composer`.createNode(factory)
      } else {
        `$composer`.useNode()
      }
      // Writes the measure policy, resolved locals, key hash and materialized modifier onto the
      // node, which makes it behave as the Row built from modifier and measurePolicy.
      val updater = Updater<ComposeUiNode>(`$composer`)
      updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
      updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
      updater.set(compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
      updater.set(materialized, ComposeUiNode.SetModifier)
      sourceInformationMarkerStart(`$composer`, -407735110, "C101@5232L9:Row.kt#2w3rfo")
      sourceInformationMarkerStart(`$composer`, 1018989204, "C:Main.kt#ikvrdg")

      // A null account gives null, not true, so it falls to the plain-text branch; only an account
      // with isAdmin true gets the linked company name.
      if (activeEnterpriseAccount.value?.isAdmin == true) {
        // Each branch opens a replace group with its own key, so when the admin flag flips the
        // composer replaces the children instead of matching old ones.
        `$composer`.startReplaceGroup(1019015398)
        sourceInformation(`$composer`, "437@16967L33,439@17096L7,443@17272L194,438@17015L451")
        Text(
          text = i18n.tr("managed by") + " ",
          `$composer` = `$composer`,
          `$changed` = 0,
          `$changed1` = 0,
          `$default` = 131070
        )
        val LocalLinkStyle = LocalLinkStyle
        sourceInformationMarkerStart(`$composer`, 2023513938, "CC(<get-current>):CompositionLocal.kt#9igjgp")
        // Reads the link style currently provided so that copy replaces only its colours and keeps
        // the rest.
        val linkStyle = `$composer`.consume(LocalLinkStyle)
        sourceInformationMarkerEnd(`$composer`)
        // The recoloured style applies only inside the company link content; the "managed by" text
        // above keeps the surrounding style.
        CompositionLocalProvider(
          LocalLinkStyle provides linkStyle.copy(
            CrystalPalette.General.primaryText,
            CrystalPalette.General.primaryText
          ),
          rememberComposableLambda(
            -1065958576,
            true,
            NarrowMainHeaderCompanyLinkContent(actualConfig),
            `$composer`,
            54
          ),
          `$composer`,
          0x30 or ProvidedValue.`$stable`
        )
        `$composer`.endReplaceGroup()
      } else {
        `$composer`.startReplaceGroup(1019532509)
        sourceInformation(`$composer`, "451@17502L60")
        Text(
          text = i18n.tr("managed by") + " " + actualConfig.companyName,
          `$composer` = `$composer`,
          `$changed` = 0,
          `$changed1` = 0,
          `$default` = 131070
        )
        `$composer`.endReplaceGroup()
      }

      // A non-null auth state shows the loader after a one-unit spacer; the warning below needs a
      // null auth state, so the loader and the warning never appear together.
      if (enterpriseAuthState.value != null) {
        `$composer`.startReplaceGroup(1019682611)
        sourceInformation(`$composer`, "455@17645L30,456@17697L274,456@17690L281")
        Spacer(Modifier.width(1.unit), `$composer`, 0)
        Loader(
          content = rememberComposableLambda(
            -480893110,
            true,
            NarrowMainHeaderAuthLoaderContent(i18n, uriHandler, enterpriseAccountProvider, actualConfig),
            `$composer`,
            54
          ),
          `$composer` = `$composer`,
          `$changed` = 12582912,
          `$default` = 127
        )
        `$composer`.endReplaceGroup()
      } else {
        `$composer`.startReplaceGroup(1020024727)
        `$composer`.endReplaceGroup()
      }

      // The warning is considered only when the auth state is null and isOverriddenAuth returns
      // false for the current config.
      if (enterpriseAuthState.value == null && !isOverriddenAuth(enterpriseConfigDelegate.value)) {
        // warning is shown when there is no account or the account has expired
        if (activeEnterpriseAccount.value?.expired != false) {
          `$composer`.startReplaceGroup(1020169311)
          sourceInformation(`$composer`, "467@18143L30,468@18188L45")
          Spacer(Modifier.width(1.unit), `$composer`, 0)
          EnterpriseAuthenticationWarning(
            config = actualConfig,
            `$composer` = `$composer`,
            `$changed` = 0,
            `$default` = 2
          )
          `$composer`.endReplaceGroup()
        } else {
          `$composer`.startReplaceGroup(1020284631)
          `$composer`.endReplaceGroup()
        }
      } else {
        `$composer`.startReplaceGroup(1020284631)
        `$composer`.endReplaceGroup()
      }

      // Closes the five markers opened for Row, Layout, ReusableComposeNode and the row content,
      // with endNode finishing the layout node between them.
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      `$composer`.endNode()
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      sourceInformationMarkerEnd(`$composer`)
      if (isTraceInProgress()) traceEventEnd()
    } else {
      `$composer`.skipToGroupEnd()
    }
  }
}
