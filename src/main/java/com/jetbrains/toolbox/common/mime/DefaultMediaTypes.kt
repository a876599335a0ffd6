/*
 * Fills a FileMatcherManager with a built-in table that maps file names to media types, so a
 * file's type can be looked up from its name alone. Each call pairs one or more FileNameMatcher
 * values, built from extension strings or whole file names, with a single MediaTypes constant. The
 * function only registers entries and keeps no state of its own; all lookup happens inside
 * FileMatcherManager. Some names appear in more than one call, and some exact names also end in a
 * registered extension. For those files, the type depends on how the manager orders or resolves
 * competing matchers, not on anything in this list.
 */
package com.jetbrains.toolbox.common.mime

import com.jetbrains.toolbox.common.mime.MediaTypes.Application
import com.jetbrains.toolbox.common.mime.MediaTypes.Audio
import com.jetbrains.toolbox.common.mime.MediaTypes.Font
import com.jetbrains.toolbox.common.mime.MediaTypes.Image
import com.jetbrains.toolbox.common.mime.MediaTypes.Text
import com.jetbrains.toolbox.common.mime.MediaTypes.Video

/**
 * This is an extension function, so it fills whichever manager the caller passes as receiver.
 * Calling it twice on one manager issues every registration again, and what that does is up to
 * registerMediaTypeFileMatchers.
 */
fun FileMatcherManager.initDefaultNameMatchers() {
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("amper"), mediaType = Text.AMPER_LANG)
    // module.yaml also ends in yaml, which the YAML call further down covers. Whether it gets
    // AMPER_MODULE or YAML therefore rests on the manager preferring the Name matcher over the
    // Extension one.
    registerMediaTypeFileMatchers(FileNameMatcher.Name("module.yaml"), mediaType = Text.AMPER_MODULE)
    // The extension here is a multi-part string. A name such as base.module-template.yaml also
    // ends in plain yaml, so the same precedence question as for module.yaml applies.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("module-template.yaml"), mediaType = Text.AMPER_TEMPLATE)

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("c"),
        FileNameMatcher.Extension("h"),
        mediaType = Text.C
    )
    // The h extension is listed here as well as in the C call just above. The type a header ends
    // up with depends on which registration the manager lets win. The m and mm extensions are
    // grouped here under CPP rather than given a type of their own.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cc"),
        FileNameMatcher.Extension("cpp"),
        FileNameMatcher.Extension("cxx"),
        FileNameMatcher.Extension("m"),
        FileNameMatcher.Extension("mm"),
        FileNameMatcher.Extension("h"),
        FileNameMatcher.Extension("hpp"),
        FileNameMatcher.Extension("hxx"),
        mediaType = Text.CPP
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cu"),
        FileNameMatcher.Extension("cuh"),
        mediaType = Text.CU
    )
    // The style-sheet dialects each get a separate type rather than sharing CSS. A file ending in
    // scss therefore does not resolve to plain CSS.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("css"), mediaType = Text.CSS)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("scss"), mediaType = Text.SCSS)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("sass"), mediaType = Text.SASS)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("less"), mediaType = Text.LESS)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("d"), mediaType = Text.D)

    registerMediaTypeFileMatchers(FileNameMatcher.Extension("cs"), mediaType = Text.CSHARP)
    // nuget.cache is given as an extension string and mapped to JSON, not to a type of its own.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("nuget.cache"), mediaType = Text.JSON)

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("go"),
        FileNameMatcher.Extension("go2"),
        mediaType = Text.GO
    )
    // Gopkg.lock is matched by exact name and treated as TOML. It shares that type with Pipfile,
    // poetry.lock, the Cargo names and the toml extension below.
    registerMediaTypeFileMatchers(FileNameMatcher.Name("Gopkg.lock"), mediaType = Text.TOML)
    // A single call can carry two Name matchers. Both go.mod and go.work get GOMOD.
    registerMediaTypeFileMatchers(FileNameMatcher.Name("go.mod"), FileNameMatcher.Name("go.work"), mediaType = Text.GOMOD)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("groovy"), mediaType = Text.GROOVY)
    // Compiled class files are placed under the same JAVA type as java sources, so the media type
    // alone does not separate source from bytecode.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("java"),
        FileNameMatcher.Extension("class"),
        mediaType = Text.JAVA
    )
    // The four extensions all land on JAVASCRIPT. For example, app.mjs and app.cjs get the same
    // type, while jsx is split off into JSX two calls down.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("js"),
        FileNameMatcher.Extension("cjs"),
        FileNameMatcher.Extension("mjs"),
        FileNameMatcher.Extension("es6"),
        mediaType = Text.JAVASCRIPT
    )
    registerMediaTypeFileMatchers(mediaType = Text.FLOW)

    registerMediaTypeFileMatchers(FileNameMatcher.Extension("jsx"), mediaType = Text.JSX)
    // The TypeScript variants share one type. tsx is registered separately under TSX, so app.ts
    // and app.tsx resolve to different types.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ts"),
        FileNameMatcher.Extension("ats"),
        FileNameMatcher.Extension("cts"),
        FileNameMatcher.Extension("mts"),
        mediaType = Text.TYPESCRIPT
    )

    registerMediaTypeFileMatchers(FileNameMatcher.Extension("tsx"), mediaType = Text.TSX)

    // Extension matchers are mixed with two exact dotfile names in one call. .swift-format is
    // registered to JSON here and again beside the Swift entry, both times with the same type.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("json"),
        FileNameMatcher.Extension("har"),
        FileNameMatcher.Name(".prettierrc"),
        FileNameMatcher.Name(".swift-format"),
        mediaType = Text.JSON
    )

    // json5 is filed under Application rather than Text, unlike plain json above. Code that checks
    // for Text types will not see it.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("json5"), mediaType = Application.JSON5)

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("kt"),
        FileNameMatcher.Extension("knm"),
        mediaType = Text.KOTLIN
    )

    // A name such as build.gradle.kts ends in both kts and the gradle.kts string registered
    // further down. Whether it gets KTS or GRADLE_KTS is decided by the manager's matching order,
    // not by this list.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("kts"), mediaType = Text.KTS)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("kotlin_module"), mediaType = Text.KOTLIN_MODULE)
    // Both Kotlin metadata extensions share the KOTLIN_BUILTINS type.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("kotlin_builtins"),
        FileNameMatcher.Extension("kotlin_metadata"),
        mediaType = Text.KOTLIN_BUILTINS
    )

    registerMediaTypeFileMatchers(FileNameMatcher.Extension("swift"), mediaType = Text.SWIFT)
    registerMediaTypeFileMatchers(FileNameMatcher.Name(".swift-format"), mediaType = Text.JSON)

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("php"),
        FileNameMatcher.Extension("php5"),
        FileNameMatcher.Extension("php4"),
        FileNameMatcher.Extension("phtml"),
        FileNameMatcher.Extension("inc"),
        FileNameMatcher.Extension("hphp"),
        FileNameMatcher.Extension("module"),
        FileNameMatcher.Extension("ctp"),
        mediaType = Text.PHP
    )

    // Type stubs with pyi are kept apart from py and pyw, which share PYTHON.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("py"), FileNameMatcher.Extension("pyw"), mediaType = Text.PYTHON)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("pyi"), mediaType = Text.PYTHON_STUB)

    registerMediaTypeFileMatchers(FileNameMatcher.Name("Pipfile.lock"), mediaType = Text.JSON) // JSON mime type
    // Pipfile and Pipfile.lock are distinct exact names. The lock file keeps the JSON type from
    // the previous call, while the bare Pipfile gets TOML.
    registerMediaTypeFileMatchers(FileNameMatcher.Name("Pipfile"), FileNameMatcher.Name("poetry.lock"), mediaType = Text.TOML)
    // This is an exact-name match only. No txt extension is registered anywhere in this function,
    // so other .txt files get no type from it.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("requirements.txt"),
        mediaType = Text.REQUIREMENTS
    )

    // Cargo.toml.orig is matched by its whole name. A plain Cargo.toml is covered instead by the
    // toml extension call below.
    registerMediaTypeFileMatchers(FileNameMatcher.Name("Cargo.lock"), FileNameMatcher.Name("Cargo.toml.orig"), mediaType = Text.TOML)

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("sh"),
        FileNameMatcher.Extension("bash"),
        FileNameMatcher.Extension("zsh"),
        mediaType = Text.SHELL
    )

    registerMediaTypeFileMatchers(FileNameMatcher.Extension("svelte"), mediaType = Text.SVELTE)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("toml"), mediaType = Text.TOML)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("vue"), mediaType = Text.VUE)
    // Six HTML-style extensions collapse into one HTML type, including the server-side-include
    // forms and xhtml. xhtml is not in the XML group.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("html"),
        FileNameMatcher.Extension("htm"),
        FileNameMatcher.Extension("sht"),
        FileNameMatcher.Extension("shtm"),
        FileNameMatcher.Extension("shtml"),
        FileNameMatcher.Extension("xhtml"),
        mediaType = Text.HTML
    )

    // Default XML file extensions
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("xml"),
        FileNameMatcher.Extension("ant"),
        FileNameMatcher.Extension("fxml"),
        FileNameMatcher.Extension("jhm"),
        FileNameMatcher.Extension("jnlp"),
        FileNameMatcher.Extension("jrxml"),
        FileNameMatcher.Extension("rng"),
        FileNameMatcher.Extension("tld"),
        FileNameMatcher.Extension("wsdl"),
        FileNameMatcher.Extension("xsd"),
        FileNameMatcher.Extension("xsl"),
        FileNameMatcher.Extension("xslt"),
        FileNameMatcher.Extension("xul"),
        FileNameMatcher.Extension("plist"),
        FileNameMatcher.Extension("dotsettings"),
        FileNameMatcher.Extension("fsproj"),
        FileNameMatcher.Extension("csproj"),
        FileNameMatcher.Extension("vbproj"),
        FileNameMatcher.Extension("vcxproj"),
        FileNameMatcher.Extension("njsproj"),
        FileNameMatcher.Extension("shproj"),
        FileNameMatcher.Extension("msbuildproj"),
        FileNameMatcher.Extension("esproj"),
        FileNameMatcher.Extension("dbproj"),
        FileNameMatcher.Extension("pyproj"),
        FileNameMatcher.Extension("rbproj"),
        FileNameMatcher.Extension("wixproj"),
        FileNameMatcher.Extension("vdproj"),
        FileNameMatcher.Extension("isproj"),
        FileNameMatcher.Extension("pssproj"),
        FileNameMatcher.Extension("modelproj"),
        FileNameMatcher.Extension("props"),
        FileNameMatcher.Extension("targets"),
        FileNameMatcher.Extension("nuspec"),
        FileNameMatcher.Extension("dotsettings.user"),
        mediaType = Text.XML
    )
    // xaml gets Application.XAML instead of joining the long Text.XML list just above, so it is
    // not treated as generic XML.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("xaml"), mediaType = Application.XAML)
    // .clang-format is an exact dotfile name routed to YAML. The docker-compose names below also
    // end in yml or yaml, so their own types again depend on Name matchers taking precedence.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("yaml"),
        FileNameMatcher.Extension("yml"),
        FileNameMatcher.Name(".clang-format"), mediaType = Text.YAML
    )
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("log"), mediaType = Text.LOG)
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("md"), mediaType = Text.MARKDOWN)
    // These dotfiles and Makefile have no usable extension, so each is matched by its exact name.
    registerMediaTypeFileMatchers(FileNameMatcher.Name(".gitignore"), mediaType = Text.GITIGNORE)
    registerMediaTypeFileMatchers(FileNameMatcher.Name(".gitattributes"), mediaType = Text.GITATTRIBUTES)
    registerMediaTypeFileMatchers(FileNameMatcher.Name("Makefile"), mediaType = Text.MAKEFILE)
    registerMediaTypeFileMatchers(FileNameMatcher.Name(".editorconfig"), mediaType = Text.EDITORCONFIG)
    // LICENSE is an exact name with no extension. It is registered apart from LICENSE.md in the
    // next call.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("LICENSE"),
        mediaType = Text.LICENSE
    )
    // LICENSE.md also ends in md, which maps to MARKDOWN above. LICENSE_MD therefore only applies
    // if the manager prefers the exact Name matcher.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("LICENSE.md"),
        mediaType = Text.LICENSE_MD
    )


    // Both the yml and yaml spellings are listed, one Name matcher each. A compose file spelled
    // with either suffix gets DOCKER_COMPOSE.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("docker-compose.yml"), FileNameMatcher.Name("docker-compose.yaml"),
        mediaType = Text.DOCKER_COMPOSE
    )
    // The override file has a type distinct from the plain compose file, again with one Name
    // matcher per spelling.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("docker-compose.override.yml"), FileNameMatcher.Name("docker-compose.override.yaml"),
        mediaType = Text.DOCKER_COMPOSE_OVERRIDE
    )
    registerMediaTypeFileMatchers(FileNameMatcher.Name(".dockerignore"), mediaType = Text.DOCKERIGNORE)
    // The bare name Dockerfile is covered by the Name matcher. The NameWithoutExtension matcher
    // with the same string can additionally catch names that add a suffix, such as Dockerfile.dev,
    // if it compares the part before the extension.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("Dockerfile"),
        FileNameMatcher.NameWithoutExtension("Dockerfile"),
        mediaType = Text.DOCKERFILE
    )

    // gradlew has no extension, so it is caught by exact name. It gets the same SHELL type as the
    // sh, bash and zsh extensions.
    registerMediaTypeFileMatchers(FileNameMatcher.Name("gradlew"), mediaType = Text.SHELL)
    // gradle maps to GRADLE_GROOVY, separate from the groovy extension's GROOVY type.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("gradle"), mediaType = Text.GRADLE_GROOVY)
    // gradle.kts overlaps with kts registered earlier. See the note there on which type wins.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("gradle.kts"), mediaType = Text.GRADLE_KTS)
    // Lower-case s and upper-case S are both listed, so assembly files are caught whether or not
    // extension comparison ignores case.
    registerMediaTypeFileMatchers(FileNameMatcher.Extension("s"), FileNameMatcher.Extension("S"), FileNameMatcher.Extension("asm"), mediaType = Text.ASM)

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("csv"), mediaType = Text.CSV
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("dart"), mediaType = Text.DART
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("erl"), mediaType = Text.ERL
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ex"), mediaType = Text.EX
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("exs"), mediaType = Text.EXS
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("elm"), mediaType = Text.ELM
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("haml"), mediaType = Text.HAML
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("hs"), FileNameMatcher.Extension("lhs"), mediaType = Text.HASKELL
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jl"), mediaType = Text.JL
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("lua"), mediaType = Text.LUA
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pom"), mediaType = Text.POM
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pl"), mediaType = Text.PL
    )

    // Two extensions share Application.AI, and the binary formats from here on use the Application
    // namespace rather than Text.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ai"), FileNameMatcher.Extension("ait"), mediaType = Application.AI
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pdf"), mediaType = Application.PDF
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("psd"), mediaType = Application.PSD
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("zip"), mediaType = Application.ZIP
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jar"), mediaType = Application.JAR
    )

    // Eight extensions map to PS1, including cdxml and ps1xml. Those two therefore do not fall
    // into the XML group.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ps1"),
        FileNameMatcher.Extension("ps1xml"),
        FileNameMatcher.Extension("psc1"),
        FileNameMatcher.Extension("psd1"),
        FileNameMatcher.Extension("psm1"),
        FileNameMatcher.Extension("pssc"),
        FileNameMatcher.Extension("psrc"),
        FileNameMatcher.Extension("cdxml"),
        mediaType = Text.PS1
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("r"),
        mediaType = Text.R
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("re"),
        FileNameMatcher.Extension("rei"),
        mediaType = Text.RE
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("sbt"),
        mediaType = Text.SBT
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("scala"),
        FileNameMatcher.Extension("sc"),
        mediaType = Text.SCALA
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("wasm"),
        FileNameMatcher.Extension("wat"),
        mediaType = Text.WASM
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("clj"),
        mediaType = Text.CLJ
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("rb"),
        mediaType = Text.RUBY
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("rs"),
        mediaType = Text.RUST
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ml"),
        FileNameMatcher.Extension("mli"),
        mediaType = Text.OCAML
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("vim"),
        FileNameMatcher.Extension("viml"),
        FileNameMatcher.Extension("vimrc"),
        mediaType = Text.VIM
    )

    // An extension is mixed with the exact name CMakeLists.txt. Without this Name matcher that
    // file would get no type, since txt is not registered.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cmake"),
        FileNameMatcher.Name("CMakeLists.txt"),
        mediaType = Text.CMAKE
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cmake-cache"),
        FileNameMatcher.Extension("cmake-cache"),
        mediaType = Text.CMAKE_CACHE
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("bicep"),
        mediaType = Text.BICEP
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("bicepparam"),
        mediaType = Text.BICEP_PARAMETERS
    )

    // svg is filed under Image.SVG, not Text.XML, even though no XML extension list includes it.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("svg"),
        mediaType = Image.SVG
    )

    // Each configuration-style extension from here on gets its own call but the same PROPERTIES
    // type. Adding another such extension means adding one more call of this shape.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cnf"),
        mediaType = Text.PROPERTIES
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cfg"),
        mediaType = Text.PROPERTIES
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("conf"),
        mediaType = Text.PROPERTIES
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("config"),
        mediaType = Text.PROPERTIES
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cf"),
        mediaType = Text.PROPERTIES
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ini"),
        mediaType = Text.PROPERTIES
    )
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("properties"),
        mediaType = Text.PROPERTIES
    )
    // This is an exact name, distinct from the config extension registered just above. It also
    // covers a file called config that has no dot at all.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Name("config"),
        mediaType = Text.PROPERTIES
    )

    // Each font format has its own constant under Font. Unlike the audio entries further down,
    // fonts are not merged into a shared type.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("otf"),
        mediaType = Font.OTF
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ttf"),
        mediaType = Font.TTF
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("eot"),
        mediaType = Font.EOT
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("woff"),
        mediaType = Font.WOFF
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("woff2"),
        mediaType = Font.WOFF2
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ufo"),
        mediaType = Font.UFO
    )

    // jpg and jpeg map to distinct Image constants, as do tif and tiff below. Code comparing media
    // types must treat each such pair as two values.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jpg"),
        mediaType = Image.JPG
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jpeg"),
        mediaType = Image.JPEG
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("webp"),
        mediaType = Image.WEBP
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("apng"),
        mediaType = Image.APNG
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("avif"),
        mediaType = Image.AVIF
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("jfif"),
        mediaType = Image.JFIF
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pjpeg"),
        mediaType = Image.PJPEG
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("pjp"),
        mediaType = Image.PJP
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("png"),
        mediaType = Image.PNG
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("bmp"),
        mediaType = Image.BMP
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("ico"),
        mediaType = Image.ICO
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("cur"),
        mediaType = Image.CUR
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("tif"),
        mediaType = Image.TIF
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("tiff"),
        mediaType = Image.TIFF
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("gif"),
        mediaType = Image.GIF
    )

    // Video formats, like the images, get one constant per extension. For example, mpg and mpeg
    // resolve to MPG and MPEG respectively.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("webm"),
        mediaType = Video.WEBM
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("avi"),
        mediaType = Video.AVI
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("mov"),
        mediaType = Video.MOV
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("qt"),
        mediaType = Video.QT
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("mpg"),
        mediaType = Video.MPG
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("mpeg"),
        mediaType = Video.MPEG
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("m4p"),
        mediaType = Video.M4P
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("mp4"),
        mediaType = Video.MP4
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("m4v"),
        mediaType = Video.M4V
    )

    // flac, mp3 and wav all collapse into Audio.BASIC. After this mapping, the three audio formats
    // cannot be told apart by media type.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("flac"),
        mediaType = Audio.BASIC
    )

    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("mp3"),
        mediaType = Audio.BASIC
    )

    // This is the last registration. Any new mapping added after it goes through the same
    // registerMediaTypeFileMatchers call with a FileNameMatcher and a MediaTypes constant.
    registerMediaTypeFileMatchers(
        FileNameMatcher.Extension("wav"),
        mediaType = Audio.BASIC
    )
}
