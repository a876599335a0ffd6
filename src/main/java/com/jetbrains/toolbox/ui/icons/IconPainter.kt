/*
 * Maps a string key, either a language name or a media type string, to a file type IconSet and
 * draws it with Icon. IconKey first turns a few language names into media types through
 * languageToMediaType, then looks the resulting string up in mediaTypeIcons. That map is filled
 * once, on first use, by running the two register extension functions in a fixed order. Each
 * registration stores the icon under two string forms of the media type, so callers may pass
 * either form.
 */
package com.jetbrains.toolbox.ui.icons

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.common.code.Languages
import com.jetbrains.toolbox.common.mime.MediaType
import com.jetbrains.toolbox.common.mime.MediaTypes.Application
import com.jetbrains.toolbox.common.mime.MediaTypes.Audio
import com.jetbrains.toolbox.common.mime.MediaTypes.Font
import com.jetbrains.toolbox.common.mime.MediaTypes.Image
import com.jetbrains.toolbox.common.mime.MediaTypes.Text
import com.jetbrains.toolbox.common.mime.MediaTypes.Video
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.ui.views.chat.icons.IconKeys
import org.tinylog.Logger

/**
 * Wraps IconKey as a function-typed value with the same parameter order, so it can be handed to
 * code that takes a composable painter lambda rather than calling IconKey by name.
 */
val HardCodedIconPainter: @Composable (key: String, containerSize: Dp, iconSize: Dp, modifier: Modifier, tint: Color) -> Unit =
    { key, containerSize, iconSize, modifier, tint -> IconKey(key, containerSize, iconSize, modifier, tint) }

/** Draws the file type icon for a language name or media subtype; draws nothing when no icon is known. */
@Composable
fun IconKey(key: String, containerSize: Dp, iconSize: Dp, modifier: Modifier, tint: Color) {
    // Only the five language names in languageToMediaType are translated; any other key passes
    // through unchanged and must already be a registered subType or presentation() string.
    // Example: a key equal to Languages.ruby.name becomes Text.RUBY.subType, which the ruby
    // registration stored as a key.
    val subType: String = languageToMediaType[key]?.subType ?: key
    // This returns early in two cases: the string has no entry, or its entry holds a null IconSet,
    // since the map's values are nullable. In both cases the composable emits nothing. This line
    // is also the first read of mediaTypeIcons, so the first call that reaches it builds the whole
    // map.
    val iconData = mediaTypeIcons[subType] ?: return
    // The caller's modifier is passed as the container modifier, and the tint is applied by Icon.
    Icon(iconData, containerModifier = modifier, containerSize = containerSize, iconSize = iconSize, tint = tint)
}

/**
 * Each value's subType must also be registered in mediaTypeIcons, or the translated key finds no
 * icon. Every target here is registered: BAT, DOCKER, MARKDOWN, OBJC and RUBY. The map is only
 * read after it is built.
 */
private val languageToMediaType: Map<String, MediaType> = hashMapOf(
    Languages.batch.name to Application.BAT,
    Languages.dockerfile.name to Text.DOCKER,
    Languages.markdown.name to Text.MARKDOWN,
    Languages.objectiveC.name to Text.OBJC,
    Languages.ruby.name to Text.RUBY
)
/**
 * Kotlin's default lazy is synchronized, so the map is built once even if several threads read it
 * first at the same time. Later reads return the same map without rebuilding it.
 */
private val mediaTypeIcons: Map<String, IconSet?> by lazy {
    // The map is mutable only while it is being built, and it is exposed as a read-only Map.
    val icons = mutableMapOf<String, IconSet?>()
    Logger.debug { "Loading icons" }
    // The order matters because put replaces existing values. If both functions register the same
    // key string, the value from registerMoreMediaTypeIcons, which runs second, is the one that
    // stays.
    icons.registerMediaTypeIcons()
    icons.registerMoreMediaTypeIcons()
    Logger.debug { "Finished loading icons" }
    icons
}

/**
 * Public extension that can be called on any map of this type, not only the lazy one. Registering
 * the same media type again replaces its icon under both keys.
 */
fun MutableMap<String, IconSet?>.registerMediaTypeIcon(mediaType: MediaType, icon: IconSet?) {
    // Stores the icon under the subType, which is the form IconKey produces after translating a
    // language name.
    put(mediaType.subType, icon)
    // Also stores it under the presentation() string, so a caller holding that form of the type
    // finds the same icon. If both strings are equal, this second put rewrites the same entry.
    put(mediaType.presentation(), icon)
}

/**
 * Runs after registerMediaTypeIcons. Any key it shares with that function ends up with the icon
 * set here.
 */
fun MutableMap<String, IconSet?>.registerMoreMediaTypeIcons() {
    registerMediaTypeIcon(Text.CLOJURE, IconKeys.FileTypes.clojure)
    // Text.DOCKER is the target of the dockerfile entry in languageToMediaType, so that language
    // gets its icon from this line. Text.DOCKERFILE is registered separately in the other
    // function.
    registerMediaTypeIcon(Text.DOCKER, IconKeys.FileTypes.docker)
    registerMediaTypeIcon(Text.ERLANG, IconKeys.FileTypes.erlang)
    registerMediaTypeIcon(Text.JSON_LINES, IconKeys.FileTypes.json)
    registerMediaTypeIcon(Text.JSON_WITH_COMMENTS, IconKeys.FileTypes.json)
    registerMediaTypeIcon(Text.LICENSE_MD, IconKeys.FileTypes.license)
    registerMediaTypeIcon(Text.MAKE, IconKeys.FileTypes.makefile)
    registerMediaTypeIcon(Text.POWERSHELL, IconKeys.FileTypes.powershell)
    registerMediaTypeIcon(Text.REGEXP, IconKeys.FileTypes.regexp)
    registerMediaTypeIcon(Text.TEXT, IconKeys.FileTypes.text)
    registerMediaTypeIcon(Text.XML, IconKeys.FileTypes.xml)
    registerMediaTypeIcon(Text.ZIG, IconKeys.FileTypes.zig)
}

/**
 * Called first while the lazy map is built. Many media types share one IconSet, so values repeat,
 * and the map cannot be inverted to find a type from an icon.
 */
fun MutableMap<String, IconSet?>.registerMediaTypeIcons() {
    registerMediaTypeIcon(Text.AMPER_LANG, IconKeys.FileTypes.amper)
    registerMediaTypeIcon(Text.AMPER_MODULE, IconKeys.FileTypes.amper)
    registerMediaTypeIcon(Text.AMPER_TEMPLATE, IconKeys.FileTypes.amper)
    registerMediaTypeIcon(Text.C, IconKeys.FileTypes.c)
    registerMediaTypeIcon(Text.CPP, IconKeys.FileTypes.cpp)
    registerMediaTypeIcon(Text.CSHARP, IconKeys.FileTypes.cSharp)
    registerMediaTypeIcon(Text.CSS, IconKeys.FileTypes.css)
    registerMediaTypeIcon(Text.CU, IconKeys.FileTypes.cuda)
    registerMediaTypeIcon(Text.D, IconKeys.FileTypes.d)
    registerMediaTypeIcon(Text.FLOW, IconKeys.FileTypes.javascript)
    registerMediaTypeIcon(Text.FSHARP, IconKeys.FileTypes.fSharp)
    registerMediaTypeIcon(Text.GO, IconKeys.FileTypes.go)
    // The go module type uses the generic text icon rather than the go icon.
    registerMediaTypeIcon(Text.GOMOD, IconKeys.FileTypes.text)
    registerMediaTypeIcon(Text.GROOVY, IconKeys.FileTypes.groovy)
    registerMediaTypeIcon(Text.HTML, IconKeys.FileTypes.html)
    registerMediaTypeIcon(Text.JAVA, IconKeys.FileTypes.java)
    registerMediaTypeIcon(Text.JAVASCRIPT, IconKeys.FileTypes.javascript)
    registerMediaTypeIcon(Text.JSON, IconKeys.FileTypes.json)
    // JSON5 is grouped under Application rather than Text, yet it uses the same json icon as the
    // text JSON types.
    registerMediaTypeIcon(Application.JSON5, IconKeys.FileTypes.json)
    registerMediaTypeIcon(Text.JSX, IconKeys.FileTypes.react)
    registerMediaTypeIcon(Text.KOTLIN, IconKeys.FileTypes.kotlin)
    registerMediaTypeIcon(Text.KOTLIN_BUILTINS, IconKeys.FileTypes.kotlin)
    registerMediaTypeIcon(Text.KOTLIN_MODULE, IconKeys.FileTypes.kotlin)
    registerMediaTypeIcon(Text.KTS, IconKeys.FileTypes.kotlin)
    registerMediaTypeIcon(Text.LESS, IconKeys.FileTypes.less)
    registerMediaTypeIcon(Text.PHP, IconKeys.FileTypes.php)
    registerMediaTypeIcon(Text.PLAIN, IconKeys.FileTypes.text)
    registerMediaTypeIcon(Text.PYTHON, IconKeys.FileTypes.python)
    registerMediaTypeIcon(Text.PYTHON_STUB, IconKeys.FileTypes.python)
    registerMediaTypeIcon(Text.SASS, IconKeys.FileTypes.sass)
    registerMediaTypeIcon(Text.SCSS, IconKeys.FileTypes.sass)
    registerMediaTypeIcon(Text.SHELL, IconKeys.FileTypes.shell)
    registerMediaTypeIcon(Text.SVELTE, IconKeys.FileTypes.svelte)
    registerMediaTypeIcon(Text.TYPESCRIPT, IconKeys.FileTypes.typescript)
    registerMediaTypeIcon(Text.TSX, IconKeys.FileTypes.react)
    registerMediaTypeIcon(Text.VUE, IconKeys.FileTypes.vue)
    // Text.MARKDOWN is the target of the markdown entry in languageToMediaType. Removing this line
    // would leave that language with no icon.
    registerMediaTypeIcon(Text.MARKDOWN, IconKeys.FileTypes.markdown)
    registerMediaTypeIcon(Application.XAML, IconKeys.FileTypes.xml)
    registerMediaTypeIcon(Text.YAML, IconKeys.FileTypes.yml)
    registerMediaTypeIcon(Text.GITIGNORE, IconKeys.FileTypes.gitignore)
    registerMediaTypeIcon(Text.GITATTRIBUTES, IconKeys.FileTypes.gitignore)
    registerMediaTypeIcon(Text.MAKEFILE, IconKeys.FileTypes.makefile)
    registerMediaTypeIcon(Text.EDITORCONFIG, IconKeys.FileTypes.config)
    registerMediaTypeIcon(Text.LICENSE, IconKeys.FileTypes.license)
    registerMediaTypeIcon(Text.DOCKER_COMPOSE, IconKeys.FileTypes.dockerCompose)
    registerMediaTypeIcon(Text.DOCKER_COMPOSE_OVERRIDE, IconKeys.FileTypes.dockerCompose)
    registerMediaTypeIcon(Text.DOCKERIGNORE, IconKeys.FileTypes.dockerIgnore)
    registerMediaTypeIcon(Text.GRADLE_GROOVY, IconKeys.FileTypes.gradle)
    registerMediaTypeIcon(Text.GRADLE_KTS, IconKeys.FileTypes.gradle)
    registerMediaTypeIcon(Text.ASM, IconKeys.FileTypes.asm)
    registerMediaTypeIcon(Text.CSV, IconKeys.FileTypes.csv)
    registerMediaTypeIcon(Text.DART, IconKeys.FileTypes.dart)
    registerMediaTypeIcon(Text.EX, IconKeys.FileTypes.elixir)
    registerMediaTypeIcon(Text.EXS, IconKeys.FileTypes.elixir)
    registerMediaTypeIcon(Text.ELIXIR, IconKeys.FileTypes.elixir)
    registerMediaTypeIcon(Text.ELM, IconKeys.FileTypes.elm)
    registerMediaTypeIcon(Text.HAML, IconKeys.FileTypes.haml)
    registerMediaTypeIcon(Text.HASKELL, IconKeys.FileTypes.haskell)
    registerMediaTypeIcon(Text.JL, IconKeys.FileTypes.julia)
    registerMediaTypeIcon(Text.LUA, IconKeys.FileTypes.lua)
    registerMediaTypeIcon(Text.POM, IconKeys.FileTypes.maven)
    registerMediaTypeIcon(Text.PL, IconKeys.FileTypes.perl)
    registerMediaTypeIcon(Application.PSD, IconKeys.FileTypes.photoshop)
    registerMediaTypeIcon(Application.AI, IconKeys.FileTypes.illustrator)
    // Application.BAT is what the batch language name resolves to in IconKey, so this registration
    // serves both the media type and that language name.
    registerMediaTypeIcon(Application.BAT, IconKeys.FileTypes.batch)
    registerMediaTypeIcon(Application.PDF, IconKeys.FileTypes.pdf)
    registerMediaTypeIcon(Application.ZIP, IconKeys.FileTypes.zip)
    registerMediaTypeIcon(Application.JAR, IconKeys.FileTypes.zip)
    registerMediaTypeIcon(Text.PS1, IconKeys.FileTypes.powershell)
    registerMediaTypeIcon(Text.R, IconKeys.FileTypes.r)
    registerMediaTypeIcon(Text.SBT, IconKeys.FileTypes.sbt)
    registerMediaTypeIcon(Text.SCALA, IconKeys.FileTypes.scala)
    registerMediaTypeIcon(Text.SWIFT, IconKeys.FileTypes.swift)
    registerMediaTypeIcon(Text.WASM, IconKeys.FileTypes.wasm)
    registerMediaTypeIcon(Text.CLJ, IconKeys.FileTypes.clojure)
    // This is the entry the ruby language name reaches through languageToMediaType.
    registerMediaTypeIcon(Text.RUBY, IconKeys.FileTypes.ruby)
    registerMediaTypeIcon(Text.OCAML, IconKeys.FileTypes.ocaml)
    registerMediaTypeIcon(Text.RE, IconKeys.FileTypes.reasonml)
    registerMediaTypeIcon(Text.RUST, IconKeys.FileTypes.rust)
    registerMediaTypeIcon(Image.SVG, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Text.PROPERTIES, IconKeys.FileTypes.config)
    registerMediaTypeIcon(Text.BIBTEX, IconKeys.FileTypes.tex)
    registerMediaTypeIcon(Text.CMAKE, IconKeys.FileTypes.cmake)
    registerMediaTypeIcon(Text.X_CMAKE, IconKeys.FileTypes.cmake)
    registerMediaTypeIcon(Text.CMAKE_CACHE, IconKeys.FileTypes.cmake)
    registerMediaTypeIcon(Text.JULIA, IconKeys.FileTypes.julia)
    registerMediaTypeIcon(Text.LATEX, IconKeys.FileTypes.tex)
    registerMediaTypeIcon(Text.PERL, IconKeys.FileTypes.perl)
    registerMediaTypeIcon(Text.PERL6, IconKeys.FileTypes.perl)
    registerMediaTypeIcon(Text.PUG, IconKeys.FileTypes.pug)
    registerMediaTypeIcon(Text.TEX, IconKeys.FileTypes.tex)
    registerMediaTypeIcon(Text.COFFEESCRIPT, IconKeys.FileTypes.coffeescript)
    registerMediaTypeIcon(Text.TERRAFORM, IconKeys.FileTypes.terraform)
    registerMediaTypeIcon(Text.TERRAFORM_VARS, IconKeys.FileTypes.terraform)
    registerMediaTypeIcon(Text.HCL, IconKeys.FileTypes.hashicorp)
    registerMediaTypeIcon(Text.DOCKERFILE, IconKeys.FileTypes.docker)
    registerMediaTypeIcon(Text.SQL, IconKeys.FileTypes.database)
    registerMediaTypeIcon(Text.ASP, IconKeys.FileTypes.asp)
    registerMediaTypeIcon(Text.BICEP, IconKeys.FileTypes.bicep)
    registerMediaTypeIcon(Text.BICEP_PARAMETERS, IconKeys.FileTypes.bicep)
    registerMediaTypeIcon(Text.COMMIT, IconKeys.FileTypes.git)
    registerMediaTypeIcon(Text.REBASE, IconKeys.FileTypes.git)
    registerMediaTypeIcon(Text.CUDA, IconKeys.FileTypes.cuda)
    registerMediaTypeIcon(Text.DIFF, IconKeys.FileTypes.diff)
    registerMediaTypeIcon(Text.HANDLEBARS, IconKeys.FileTypes.handlebars)
    registerMediaTypeIcon(Text.HLSL, IconKeys.FileTypes.hlsl)
    registerMediaTypeIcon(Text.ERL, IconKeys.FileTypes.erlang)
    registerMediaTypeIcon(Text.HRL, IconKeys.FileTypes.erlang)
    registerMediaTypeIcon(Text.JSP, IconKeys.FileTypes.jsp)
    registerMediaTypeIcon(Text.LOG, IconKeys.FileTypes.log)
    registerMediaTypeIcon(Text.MDX, IconKeys.FileTypes.mdx)
    // This is the entry the objectiveC language name reaches. The C++ variant on the next line has
    // no language-name alias.
    registerMediaTypeIcon(Text.OBJC, IconKeys.FileTypes.objectiveC)
    registerMediaTypeIcon(Text.OBJCPP, IconKeys.FileTypes.objectiveCpp)
    registerMediaTypeIcon(Text.RAZOR, IconKeys.FileTypes.razor)
    registerMediaTypeIcon(Text.RST, IconKeys.FileTypes.rst)
    registerMediaTypeIcon(Text.SHADERLAB, IconKeys.FileTypes.shaderlab)
    registerMediaTypeIcon(Text.TOML, IconKeys.FileTypes.toml)
    registerMediaTypeIcon(Text.TWIG, IconKeys.FileTypes.twig)
    registerMediaTypeIcon(Text.VIM, IconKeys.FileTypes.vim)
    // All six font media types share the single font icon.
    registerMediaTypeIcon(Font.OTF, IconKeys.FileTypes.font)
    registerMediaTypeIcon(Font.TTF, IconKeys.FileTypes.font)
    registerMediaTypeIcon(Font.EOT, IconKeys.FileTypes.font)
    registerMediaTypeIcon(Font.WOFF, IconKeys.FileTypes.font)
    registerMediaTypeIcon(Font.WOFF2, IconKeys.FileTypes.font)
    registerMediaTypeIcon(Font.UFO, IconKeys.FileTypes.font)
    // All image types in this run share one image icon, as does the SVG type registered earlier.
    registerMediaTypeIcon(Image.JPG, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.JPEG, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.WEBP, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.APNG, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.AVIF, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.JFIF, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.PJPEG, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.PJP, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.PNG, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.BMP, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.ICO, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.CUR, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.TIF, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.TIFF, IconKeys.FileTypes.image)
    registerMediaTypeIcon(Image.GIF, IconKeys.FileTypes.image)
    // All video types share one video icon.
    registerMediaTypeIcon(Video.WEBM, IconKeys.FileTypes.video)
    registerMediaTypeIcon(Video.AVI, IconKeys.FileTypes.video)
    registerMediaTypeIcon(Video.MOV, IconKeys.FileTypes.video)
    registerMediaTypeIcon(Video.QT, IconKeys.FileTypes.video)
    registerMediaTypeIcon(Video.MPG, IconKeys.FileTypes.video)
    registerMediaTypeIcon(Video.MPEG, IconKeys.FileTypes.video)
    registerMediaTypeIcon(Video.M4P, IconKeys.FileTypes.video)
    registerMediaTypeIcon(Video.MP4, IconKeys.FileTypes.video)
    registerMediaTypeIcon(Video.M4V, IconKeys.FileTypes.video)
    // This is the only Audio media type registered. Any other audio subtype passed to IconKey
    // matches no key and draws nothing.
    registerMediaTypeIcon(Audio.BASIC, IconKeys.FileTypes.audio)
}
