/*
 * Declares the field layouts of usage-statistics events: each nested class extends
 * FieldListDescription and turns its properties into event fields through `by field(...)`
 * delegation, and the first argument of each EventFields factory or custom field type is the key
 * the value is reported under. Subclasses inherit all fields of their parents, so chains such as
 * ToolAction, ToolActionWithProgress, ToolActionWithProgressFromTo and ToolActionUpdate build one
 * record from several levels. One plugin whitelist serves isAllowedPluginId and both plugin-id
 * fields, and environment and project ids pass through FusAnonymizer in their setters before they
 * are stored.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.fus.reporting.schema.EventFields
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.tools.WellKnownApplications
import java.util.Locale

object FusFieldDescriptions {
  /**
   * Single whitelist used by isAllowedPluginId, PluginEvent.pluginId and
   * InstalledPluginsList.pluginIds, so adding an id here widens all three at once.
   */
  private val allowedPluginsList = listOf("local", "dummy", "ssh", "codecanvas", "spaceport")

  /**
   * Checks whether the provided id should be reported
   */
  fun isAllowedPluginId(id: String): Boolean {
    // List.contains compares with equals, so matching is exact and case-sensitive: "ssh" passes,
    // while "SSH" or "ssh " return false.
    return allowedPluginsList.contains(id)
  }

  class Notification : FieldListDescription() {
    /**
     * The action string is limited to the two listed values, update and restart.
     */
    var action by field(EventFields.String("action", listOf("update", "restart")))
    var tool by field(ProductEventField("tool"))
    var from by field(VersionEventField("from"))
    var to by field(VersionEventField("to"))
  }

  /**
   * Open so that ExtensionProject can extend it; host is a string checked by the rule named
   * product rather than against a fixed list.
   */
  open class Extension() : FieldListDescription() {
    var host by field(EventFields.StringValidatedByEnum("host", "product"))
    var successful by field(EventFields.Boolean("successful"))
  }

  /**
   * A record of this type carries host and successful from Extension plus action and protocol,
   * each limited to its listed values.
   */
  class ExtensionProject() : Extension() {
    var action by field(EventFields.String("action", listOf("checkout", "open", "download")))
    var protocol by field(EventFields.String("protocol", listOf("ssh", "http", "https", "unknown")))
  }

  class StepDuration() : FieldListDescription() {
    /**
     * step_name and step_status take constants of FusEnums enums instead of free strings.
     */
    var stepName by field(EventFields.Enum("step_name", FusEnums.StepName::class))
    var stepDurationMs by field(EventFields.Long("step_duration_ms"))
    var product by field(ProductEventField("product"))
    var build by field(VersionEventField("build"))
    var stepStatus by field(EventFields.Enum("step_status", FusEnums.StepStatus::class))
  }

  class Tool() : FieldListDescription() {
    var product by field(ProductEventField("product"))
    var build by field(VersionEventField("build"))
    /**
     * The version kept in stay_on_version is a plain string checked by the rule named version,
     * unlike build, which uses VersionEventField.
     */
    var stayOn by field(EventFields.StringValidatedByRegexp("stay_on_version", "version"))
    var stayOnEnabled by field(EventFields.Boolean("stay_on_enabled"))
    var autoupdateEnabled by field(EventFields.Boolean("autoupdate_enabled"))
    var customDirectory by field(EventFields.Enum("custom_directory", FusEnums.State::class))
    var customName by field(EventFields.Enum("custom_name", FusEnums.State::class))
    var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
    var runAsAdmin by field(EventFields.Boolean("run_as_admin"))
    var runInSplitMode by field(EventFields.Boolean("run_in_split_mode"))
    /**
     * Both spelled-out and short quality names are accepted, e.g. "eap" and "early access program"
     * are separate allowed values.
     */
    var quality by field(EventFields.String("quality", listOf(
      "release", "eap", "nightly", "dev", "canary", "beta", "early access program", "eap candidate", "next")))
    /**
     * Checked by the rule named size, while the MemoryPerformance heap fields use the rule named
     * heap_size.
     */
    var heapSize by field(EventFields.StringValidatedByRegexp("heap_size", "size"))
  }

  /**
   * Open so that LocalProjects can add favorites, hidden and with_custom_icon counts after all and
   * space.
   */
  open class Projects() : FieldListDescription() {
    var all by field(EventFields.Int("all"))
    var space by field(EventFields.Int("space"))
  }

  class LocalProjects() : Projects() {
    var favorites by field(EventFields.Int("favorites"))
    var hidden by field(EventFields.Int("hidden"))
    var withCustomIcon by field(EventFields.Int("with_custom_icon"))
  }

  class ToolSettings() : FieldListDescription() {
    var field by field(EventFields.Enum("field", FusEnums.ToolSettingsField::class))
    /**
     * Unlike the other Enum fields here, this one passes a lambda that reports each constant's
     * name lowercased with Locale.ROOT, so a constant named FOO_BAR becomes foo_bar no matter what
     * the default locale is.
     */
    var state by field(
      EventFields.Enum("state", FusEnums.State::class) { it.name.lowercase(Locale.ROOT) })
    var amount by field(EventFields.Int("amount"))
  }

  class CpuPerformance() : FieldListDescription() {
    var averageUsage by field(EventFields.Float("average_usage"))
    var cpuTime by field(EventFields.Float("cpu_time"))
  }

  class MemoryPerformance() : FieldListDescription() {
    /**
     * All four memory values are strings checked by the same heap_size rule, not numeric fields.
     */
    var averageHeap by field(EventFields.StringValidatedByRegexp("average_heap", "heap_size"))
    var averageNonHeap by field(EventFields.StringValidatedByRegexp("average_non_heap", "heap_size"))
    var maxHeap by field(EventFields.StringValidatedByRegexp("max_heap", "heap_size"))
    var maxNonHeap by field(EventFields.StringValidatedByRegexp("max_non_heap", "heap_size"))
  }

  /**
   * Root of the tool-action hierarchy: every subclass reports product and a result limited to
   * succeeded, failed or cancelled.
   */
  open class ToolAction() : FieldListDescription() {
    var product by field(ProductEventField("product"))
    var result by field(EventFields.String("result", listOf("succeeded", "failed", "cancelled")))
  }

  /**
   * Adds an integer id and a stage limited to started or finished to the fields of ToolAction.
   */
  open class ToolActionWithProgress() : ToolAction() {
    var id by field(EventFields.Int("id"))
    var stage by field(EventFields.String("stage", listOf("started", "finished")))
  }

  open class ToolActionWithProgressFromTo() : ToolActionWithProgress() {
    var from by field(VersionEventField("from"))
    var to by field(VersionEventField("to"))
  }

  /**
   * Install records carry product, result, id and stage from the parents, plus build and
   * external_trigger.
   */
  class ToolActionInstall() : ToolActionWithProgress() {
    var build by field(VersionEventField("build"))
    var externalTrigger by field(EventFields.Boolean("external_trigger"))
  }

  class ToolActionLaunch() : ToolAction() {
    var build by field(VersionEventField("build"))
    var runAsAdmin by field(EventFields.Boolean("run_as_admin"))
    var runInSplitMode by field(EventFields.Boolean("run_in_split_mode"))
  }

  class ToolActionReinstall() : ToolActionWithProgress() {
    /**
     * Reinstall reports its two versions under the keys new and old rather than from and to.
     */
    var new by field(VersionEventField("new"))
    var old by field(VersionEventField("old"))
    var isUpdateAll by field(EventFields.Boolean("is_update_all"))
  }

  /**
   * Has the same from and to pair as ToolActionWithProgressFromTo, but derives from ToolAction
   * directly and so has no id or stage.
   */
  class ToolActionFromTo() : ToolAction() {
    var from by field(VersionEventField("from"))
    var to by field(VersionEventField("to"))
  }

  class ToolActionUninstall() : ToolActionWithProgress() {
    var build by field(VersionEventField("build"))
    var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
  }

  /**
   * The full record is product, result, id, stage, from, to, is_auto_update, is_update_all and
   * patch_details.
   */
  class ToolActionUpdate() : ToolActionWithProgressFromTo() {
    var isAutoUpdate by field(EventFields.Boolean("is_auto_update"))
    var isUpdateAll by field(EventFields.Boolean("is_update_all"))
    var patchDetails by field(
      EventFields.String(
        "patch_details", listOf("no patches", "failed download", "succeeded", "failed apply")))
  }

  /*
  Describes an action that happened with Toolbox UI.
  */
  open class UIAction() : FieldListDescription() {
    /*
    Describes what has been done.
    */
    var action by field(EventFields.Enum("action", FusEnums.UIAction::class))
    /**
     * Every UI event subclass inherits both action and generator.
     */
    var generator by field(EventFields.Enum("generator", FusEnums.UIGenerator::class))
  }

  /**
   * Describes action that happened in subscription-related UI element.
   */
  class UISubscriptionAction() : UIAction() {
    /*
    Describes the ID of the selected subscription.
    */
    var subscription by field(SubscriptionEventField("subscription"))
    /*
    Describes the tool the selected subscription corresponds to.
    */
    var tool by field(SubscriptionToolEventField("tool"))
  }

  class UIToolAction() : UIAction() {
    var tool by field(ProductEventField("tool"))
    var source by field(EventFields.Enum("source", FusEnums.UISource::class))
    var tab by field(EventFields.Enum("tab", FusEnums.UITab::class))
    var build by field(VersionEventField("build"))
    /*
    Describes the type of link, placed inside release notes, clicking on which resulted in this event.
    */
    var linkType by field(EventFields.StringValidatedByEnum("link_type", "link"))

    /**
     * Fills tool and build in one call from an application type and a build number.
     */
    fun withTool(toolId: ApplicationType, buildNumber: BuildNumber) {
      tool = toolId
      build = buildNumber
    }

    /**
     * Points the event at Toolbox itself: tool is set to WellKnownApplications.toolbox, and the
     * version string is wrapped as given in a BuildNumber.
     */
    fun withSelf(version: String) {
      this.tool = WellKnownApplications.toolbox
      this.build = BuildNumber(version)
    }
  }

  class UIPopupEvent() : UIAction() {
    /**
     * Describes whether the tool is installed via a launcher ({@code false}) or manually ({@code true}).
     */
    var manuallyInstalled by field(EventFields.Boolean("manually_installed"))
    /**
     * The selected item is a FusEnums.UISelectedItem constant, reported next to the inherited
     * action and generator.
     */
    var selectedItem by field(EventFields.Enum("selected_item", FusEnums.UISelectedItem::class))
  }

  class UILeftoverDirectories() : UIAction() {
    /**
     * Same tool, version and all fields as UIFrontendToolsCleanup below, plus tool.
     */
    var tool by field(ProductEventField("tool"))
    var version by field(VersionEventField("version"))
    var all by field(EventFields.Boolean("all"))
  }

  class UIFrontendToolsCleanup() : UIAction() {
    var version by field(VersionEventField("version"))
    var all by field(EventFields.Boolean("all"))
  }

  class UITabAction() : UIAction() {
    var type by field(EventFields.Enum("type", FusEnums.ToolType::class))
  }

  class UISettings() : UIAction() {
    var section by field(EventFields.Enum("section", FusEnums.SelfSettingsSection::class))
    var tab by field(EventFields.Enum("tab", FusEnums.UITab::class))
    var language by field(EventFields.StringValidatedByEnum("language", "language"))
    /**
     * Region comes from the i18n UIRegion enum rather than from FusEnums; UIOnboarding uses the
     * same enum.
     */
    var region by field(EventFields.Enum("region", UIRegion::class))
    var tool by field(ProductEventField("tool"))
    var build by field(VersionEventField("build"))
  }

  class UIOnboarding() : UIAction() {
    var region by field(EventFields.Enum("region", UIRegion::class))
  }

  /**
   * Describes an action that happened with a Toolbox UI service like EULA, Release Notes etc.
   */
  class UIServiceAction() : UIAction() {
    /*
    The location whence the event originated.
    */
    var source by field(EventFields.Enum("source", FusEnums.UISource::class))
    /*
    Describes the service: either an embedded component like EULA or 3rd party service like LinkedIn.
    */
    var service by field(EventFields.StringValidatedByEnum("service", "service"))
    /*
    Describes the type of link, that triggered the event.
    */
    var linkType by field(EventFields.StringValidatedByEnum("link_type", "link"))
  }

  class SkiaAnalytics() : FieldListDescription() {
    var skikoVersion by field(EventFields.StringValidatedByRegexp("skiko_version", "version"))
    var os by field(EventFields.String(
      "os", listOf("android", "linux", "windows", "macos", "ios", "js")))
    var graphicsApi by field(
      EventFields.String("graphics_api", listOf("UNKNOWN", "SOFTWARE_FAST", "SOFTWARE_COMPAT", "OPENGL", "DIRECT3D", "VULKAN", "METAL",
                                                "WEBGL")))
    /**
     * The device name is a free string checked by the rule named videocards.
     */
    var deviceName by field(EventFields.StringValidatedByRegexp("device_name", "videocards"))
  }

  open class PluginEvent() : FieldListDescription() {
    /**
     * Ids outside allowedPluginsList are not among the listed values for this field.
     */
    var pluginId by field(EventFields.String("pluginId", allowedPluginsList))
  }

  class InstalledPluginsList() : FieldListDescription() {
    /**
     * Each element of the list is limited to the same whitelist as PluginEvent.pluginId.
     */
    var pluginIds by field(EventFields.StringList("pluginIds", allowedPluginsList))
  }

  open class RemoteDevEnvironmentEvent() : PluginEvent() {
    /**
     * Private, so subclasses and callers can only write it through environmentId, whose setter
     * anonymizes.
     */
    private var environmentIdInner by field(EventFields.AnonymizedId("environmentId"))

    /**
     * Reading returns the anonymized value stored by the setter, not the raw id that was assigned.
     */
    var environmentId: String?
      get() = environmentIdInner
      set(value) {
        // Null is stored as null without calling FusAnonymizer; any other string is replaced by
        // FusAnonymizer.anonymize of it.
        environmentIdInner = value?.let { FusAnonymizer.anonymize(it) }
      }
  }

  class RemoteDevPluginStatistics : PluginEvent() {
    /**
     * This class derives from PluginEvent directly, so it has pluginId but no environmentId.
     */
    var accounts by field(EventFields.Int("accountsCount"))
  }

  class RemoteDevEnvironmentStatistics() : RemoteDevEnvironmentEvent() {
    var installedTools by field(EventFields.Int("installedToolsCount"))
    var recentProjects by field(EventFields.Int("recentProjectsCount"))
  }

  class RemoteDevEnvironmentConnectionSuccessEvent : RemoteDevEnvironmentEvent() {
    var connectionType by field(EventFields.Enum("connectionType", FusEnums.RemoteDevConnectionType::class))
    /**
     * Unlike the other fields, this factory call also passes a description text as a second
     * argument.
     */
    var duration by field(EventFields.Long("durationMs", "How long it took to connect to the environment"))
  }

  class RemoteDevEnvironmentDisconnectionEvent : RemoteDevEnvironmentEvent() {
    var cause by field(EventFields.Enum("cause", FusEnums.RemoteDevDisconnectionCause::class))
  }

  class RemoteDevEnvironmentConnectionIssueEvent : RemoteDevEnvironmentEvent() {
    var connectionType by field(EventFields.Enum("connectionType", FusEnums.RemoteDevConnectionType::class))
    var cause by field(EventFields.Enum("cause", FusEnums.RemoteDevEnvironmentConnectionError::class))
  }

  /**
   * Open so that the tool-and-project events can build on environment plus product and build.
   */
  open class RemoteDevEnvironmentAndToolEvent() : RemoteDevEnvironmentEvent() {
    var product by field(ProductEventField("product"))
    var build by field(VersionEventField("build"))
  }

  open class RemoteDevEnvironmentToolAndProjectEvent() : RemoteDevEnvironmentAndToolEvent() {
    /**
     * Private backing field for project, following the same pattern as environmentIdInner.
     */
    private var projectInner by field(EventFields.AnonymizedId("project"))
    var project: String?
      get() = projectInner
      set(value) {
        // Same rule as environmentId: null stays null and any other string is anonymized before it
        // is stored.
        projectInner = value?.let { FusAnonymizer.anonymize(it) }
      }
  }

  /**
   * A click record carries pluginId, environmentId, product, build, project and source across four
   * inheritance levels.
   */
  class RemoteDevProjectClickEvent() : RemoteDevEnvironmentToolAndProjectEvent() {
    var source by field(EventFields.Enum("source", FusEnums.UISource::class))
  }

  class RemoteDevEnvironmentHintEvent : RemoteDevEnvironmentEvent() {
    /**
     * The hint source uses the custom EnvironmentHintSourceEventField type instead of an
     * EventFields factory.
     */
    var hintSource by field(EnvironmentHintSourceEventField("hintSource"))
  }

  open class EducationalAction() : FieldListDescription() {
    /**
     * The course id is stored as a string and checked by the rule named integer, so numeric ids
     * must be passed as text.
     */
    var courseId by field(EventFields.StringValidatedByRegexp("course_id", "integer"))
    var source by field(
      EventFields.String("course_source", listOf("marketplace", "hyperskill")))
  }

  class EducationalToolInstallationAction() : EducationalAction() {
    var tool by field(ProductEventField("tool"))
    var version by field(VersionEventField("version"))
    /**
     * Installation takes a FusEnums.EducationalToolInstallation constant;
     * EducationalOpenCourseAction below has the same tool and version fields without it.
     */
    var installation by field(
      EventFields.Enum("installation", FusEnums.EducationalToolInstallation::class))
  }

  class EducationalOpenCourseAction() : EducationalAction() {
    var tool by field(ProductEventField("tool"))
    var version by field(VersionEventField("version"))
  }
}
