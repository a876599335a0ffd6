/*
 * Registers Koin singletons for package extractors, picked by the host OS at module build time.
 * Every extractor except the Unix tar.gz one is wrapped in a StrippingExtractor. Each is also
 * bound to PackageExtractor, so resolving all PackageExtractor bindings yields this platform's
 * set.
 */
package com.jetbrains.toolbox.packageextractor

import com.jetbrains.toolbox.common.platform.OS
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val packageExtractorsModule = module {
    // Several StrippingExtractor singletons share one type, so each needs its own qualifier to
    // keep the definitions apart. Zip support is registered on every OS.
    single<StrippingExtractor>(named<ZipExtractor>()) {
        StrippingExtractor(ZipExtractor(get(), get()), get())
    }.bind<PackageExtractor>()

    // OS flags are read once when the module is built, so only the current platform's definitions
    // exist.
    if (OS.isUnix) {
        single<UnixTarGzExtractor> {
            UnixTarGzExtractor(get(), get())
        }.bind<PackageExtractor>()
    }
    if (OS.isWindows) {
        single<NearExecutable7zLocator> {
            NearExecutable7zLocator(get(), get())
        }.bind<SevenZipLocator>()

        single<StrippingExtractor>(named<Windows7zExtractor>()) {
            StrippingExtractor(Windows7zExtractor(get(), get(), get()), get())
        }.bind<PackageExtractor>()

        single<StrippingExtractor>(named<WindowsToolboxWpfExtractor>()) {
            StrippingExtractor(WindowsToolboxWpfExtractor(get()), get())
        }.bind<PackageExtractor>()

        single<StrippingExtractor>(named<NsisElectronExtractor>()) {
            StrippingExtractor(NsisElectronExtractor(get(), get(), get()), get())
        }.bind<PackageExtractor>()
    }

    if (OS.isMac) {
        single<StrippingExtractor>(named<MacOsDmgExtractor>()) {
            StrippingExtractor(MacOsDmgExtractor(get(), get(), get(), get()), get())
        }.bind<PackageExtractor>()
    }
}
