/*
 * Groups fixed MediaType constants into nested objects by top-level type: text, application,
 * image, video, audio and font. Each constant is built once from a type string, a subtype string
 * and, for a few entries, a third string, and nothing here changes it afterwards. Callers reach a
 * value through its nesting path, such as MediaTypes.Text.JSON. Each nested object is its own
 * Kotlin object, so it is initialized on first access, and touching one group does not construct
 * the constants of the others.
 */
package com.jetbrains.toolbox.common.mime

/**
 * PublishedApi lets public inline functions use this internal object, so its references get
 * inlined into callers' compiled code; renaming or removing a constant can then break
 * already-compiled callers even though it is internal.
 */
@PublishedApi
internal object MediaTypes {

    /**
     * Every value here has type "text".
     */
    internal object Text {
        // Core Types
        val PLAIN = MediaType("text", "plain")
        /**
         * Each entry is a separate instance; two constants with the same arguments would still be
         * two objects, and whether they compare equal depends on MediaType.
         */
        val HTML = MediaType("text", "html")
        val CSS = MediaType("text", "css")
        val JAVASCRIPT = MediaType("text", "javascript")
        val JSON = MediaType("text", "json")

        /**
         * These carry their own subtypes rather than sharing JSON's "json", so they stay
         * distinguishable from plain JSON.
         */
        val JSON_WITH_COMMENTS = MediaType("text", "json-with-comments")
        val JSON_LINES = MediaType("text", "json-lines")
        val XML = MediaType("text", "xml")

        val CSV = MediaType("text", "csv")
        /**
         * The subtype is "x-markdown", not "markdown".
         */
        val MARKDOWN = MediaType("text", "x-markdown")
        val MDX = MediaType("text", "mdx")
        val YAML = MediaType("text", "yaml")
        val TOML = MediaType("text", "toml")
        val LOG = MediaType("text", "log")
        val PROPERTIES = MediaType("text", "properties")
        val REGEXP = MediaType("text", "regexp")

        // Version Control & Diffing
        val DIFF = MediaType("text", "diff")
        val COMMIT = MediaType("text", "commit")
        val REBASE = MediaType("text", "rebase")
        val GITIGNORE = MediaType("text", "gitignore")
        val GITATTRIBUTES = MediaType("text", "gitattributes")

        // Scripting & Templating
        val TWIG = MediaType("text", "twig")
        val HANDLEBARS = MediaType("text", "handlebars")
        val HAML = MediaType("text", "haml")
        val PUG = MediaType("text", "pug")
        val VUE = MediaType("text", "vue")
        val RAZOR = MediaType("text", "razor")
        val SVELTE = MediaType("text", "svelte")

        // Documents & Academic
        val LATEX = MediaType("text", "latex")
        val RST = MediaType("text", "rst")
        val TEX = MediaType("text", "tex")
        val BIBTEX = MediaType("text", "bibtex")

        // Web Stylesheets & Preprocessors
        val SCSS = MediaType("text", "scss")
        val SASS = MediaType("text", "sass")
        val LESS = MediaType("text", "less")

        // Shaders & Assembly
        val SHADERLAB = MediaType("text", "shaderlab")
        val HLSL = MediaType("text", "hlsl")
        val OBJC = MediaType("text", "objc")
        val OBJCPP = MediaType("text", "objcpp")
        val CU = MediaType("text", "cu")
        val CUDA = MediaType("text", "cuda")
        val ASM = MediaType("text", "asm")

        // Server Pages
        val JSP = MediaType("text", "jsp")
        val ASP = MediaType("text", "asp")

        // Infrastructure & DevOps
        val DOCKER = MediaType("text", "docker")
        val DOCKERFILE = MediaType("text", "dockerfile")
        /**
         * The third argument "yaml" is the same string as YAML's subtype; the Docker entries use
         * separate subtypes for the engine, the Dockerfile, the compose files and the ignore file.
         */
        val DOCKER_COMPOSE = MediaType("text", "docker-compose", "yaml")
        val DOCKER_COMPOSE_OVERRIDE = MediaType("text", "docker-compose-ignore", "yaml")
        val DOCKERIGNORE = MediaType("text", "dockerignore")
        /**
         * The third argument here repeats the subtype of PROPERTIES, in the same way
         * DOCKER_COMPOSE repeats YAML's.
         */
        val EDITORCONFIG = MediaType("text", "editorconfig", "properties")

        // Functional & Systems Others
        val ELIXIR = MediaType("text", "elixir")
        val ERLANG = MediaType("text", "erlang")
        val OCAML = MediaType("text", "ocaml")
        val HASKELL = MediaType("text", "haskell")
        val ZIG = MediaType("text", "zig")
        val FSHARP = MediaType("text", "fsharp")
        val RE = MediaType("text", "re")
        val CLOJURE = MediaType("text", "clojure")
        /**
         * Short and long spellings such as CLJ and CLOJURE, ERL and ERLANG, EX and ELIXIR, or JL
         * and JULIA hold different subtype strings, so each is its own constant, not an alias of
         * the other.
         */
        val CLJ = MediaType("text", "clj")
        val ERL = MediaType("text", "erl")
        val HRL = MediaType("text", "hrl")
        val EX = MediaType("text", "ex")
        val EXS = MediaType("text", "exs")
        val JULIA = MediaType("text", "julia")
        val JL = MediaType("text", "jl")
        val ELM = MediaType("text", "elm")
        val FLOW = MediaType("text", "flow")

        // Other Standard Source Files
        val C = MediaType("text", "c")
        val D = MediaType("text", "d")
        val CPP = MediaType("text", "cpp")
        val CSHARP = MediaType("text", "csharp")
        val GO = MediaType("text", "go")
        val GOMOD = MediaType("text", "gomod")
        val JAVA = MediaType("text", "java")
        val KOTLIN = MediaType("text", "kotlin")
        val KTS = MediaType("text", "kts")
        val KOTLIN_BUILTINS = MediaType("text", "kotlin_builtins")
        val KOTLIN_MODULE = MediaType("text", "kotlin_module")
        val JSX = MediaType("text", "jsx")
        val TSX = MediaType("text", "tsx")
        val PHP = MediaType("text", "php")
        val PYTHON = MediaType("text", "python")
        /**
         * These two subtypes start with a capital letter, unlike the rest; they are written
         * exactly as given.
         */
        val PYTHON_STUB = MediaType("text", "PythonStub")
        val REQUIREMENTS = MediaType("text", "Requirements")
        /**
         * The constant is named RUBY but its subtype is "rb".
         */
        val RUBY = MediaType("text", "rb")
        val RUST = MediaType("text", "rust")
        val SHELL = MediaType("text", "shell")
        val TYPESCRIPT = MediaType("text", "typescript")
        val TEXT = MediaType("text", "text")
        val VIM = MediaType("text", "vim")

        // Scripting: Perl / Groovy / Lua / R / CoffeeScript
        val LUA = MediaType("text", "lua")
        val R = MediaType("text", "r")
        val COFFEESCRIPT = MediaType("text", "coffeescript")
        val PERL = MediaType("text", "perl")
        val PL = MediaType("text", "pl")
        val PERL6 = MediaType("text", "perl6")

        val GROOVY = MediaType("text", "groovy")

        // Swift / Scala / Additional systems
        val SWIFT = MediaType("text", "swift")
        val SCALA = MediaType("text", "scala")
        /**
         * As with DOCKER_COMPOSE, the third argument "scala" is the same string as SCALA's
         * subtype.
         */
        val SBT = MediaType("text", "sbt", "scala")
        val DART = MediaType("text", "dart")
        val TERRAFORM = MediaType("text", "terraform")
        val TERRAFORM_VARS = MediaType("text", "terraform-vars")
        val HCL = MediaType("text", "hcl")
        val AMPER_MODULE = MediaType("text", "amper-module")
        val AMPER_TEMPLATE = MediaType("text", "amper-template")
        val AMPER_LANG = MediaType("text", "amper-lang")

        // Build tool configuration markup
        val GRADLE_KTS = MediaType("text", "gradle", "kts")
        val GRADLE_GROOVY = MediaType("text", "gradle", "groovy")
        val SQL = MediaType("text", "sql")
        val CMAKE = MediaType("text", "cmake")

        val POWERSHELL = MediaType("text", "powershell")
        val PS1 = MediaType("text", "ps1")
        val MAKEFILE = MediaType("text", "makefile")
        /**
         * MAKE and MAKEFILE are separate constants with different subtype strings.
         */
        val MAKE = MediaType("text", "make")

        val CMAKE_CACHE = MediaType("text", "cmake-cache")
        /**
         * Uses the "x-" prefix like MARKDOWN, so it is a different string from CMAKE's "cmake".
         */
        val X_CMAKE = MediaType("text", "x-cmake")
        val BICEP = MediaType("text", "bicep")
        /**
         * This subtype contains a space, the only one in the file that does.
         */
        val BICEP_PARAMETERS = MediaType("text", "bicep parameters")
        val POM = MediaType("text", "pom")

        // Root license-type text files
        val LICENSE = MediaType("text", "license")
        /**
         * Shares the "license" subtype with LICENSE; its third argument is the same string as
         * MARKDOWN's subtype "x-markdown".
         */
        val LICENSE_MD = MediaType("text", "license", "x-markdown")
        /**
         * Sits in the text group, so its type is "text", not "application".
         */
        val WASM = MediaType("text", "wasm")
    }

    /**
     * Every value here has type "application".
     */
    internal object Application {
        val AI = MediaType("application", "ai")
        val JAR = MediaType("application", "jar")
        val PSD = MediaType("application", "psd")
        val BAT = MediaType("application", "bat")
        val ZIP = MediaType("application", "zip")
        /**
         * JSON5 is under "application", while JSON, JSON_WITH_COMMENTS and JSON_LINES are under
         * "text".
         */
        val JSON5 = MediaType("application", "json5")
        val PDF = MediaType("application", "pdf")
        /**
         * The third argument "xml" is the same string as Text.XML's subtype.
         */
        val XAML = MediaType("application", "xaml", "xml")
    }

    internal object Image {
        val PNG = MediaType("image", "png")
        val APNG = MediaType("image", "apng")
        val BMP = MediaType("image", "bmp")
        val GIF = MediaType("image", "gif")
        val ICO = MediaType("image", "ico")
        val CUR = MediaType("image", "cur")
        /**
         * JPG, JPEG, JFIF, PJPEG and PJP are five distinct subtype strings, so each needs its own
         * constant.
         */
        val JPG = MediaType("image", "jpg")
        val JPEG = MediaType("image", "jpeg")
        val JFIF = MediaType("image", "jfif")
        val PJPEG = MediaType("image", "pjpeg")
        val PJP = MediaType("image", "pjp")
        val AVIF = MediaType("image", "avif")
        /**
         * SVG carries a third argument "xml", like XAML in Application.
         */
        val SVG = MediaType("image", "svg", "xml")
        /**
         * TIF and TIFF hold different subtypes, like JPG and JPEG.
         */
        val TIF = MediaType("image", "tif")
        val TIFF = MediaType("image", "tiff")
        val WEBP = MediaType("image", "webp")
    }

    internal object Video {
        val WEBM = MediaType("video", "webm")
        val AVI = MediaType("video", "avi")
        val MOV = MediaType("video", "mov")
        /**
         * The constant is named QT but its subtype is "quicktime", while MOV holds "mov".
         */
        val QT = MediaType("video", "quicktime")
        /**
         * MPG and MPEG, like M4P, MP4 and M4V, are distinct subtype strings.
         */
        val MPG = MediaType("video", "mpg")
        val MPEG = MediaType("video", "mpeg")
        val M4P = MediaType("video", "m4p")
        val MP4 = MediaType("video", "mp4")
        val M4V = MediaType("video", "m4v")
    }

    internal object Audio {
        /**
         * The audio group holds this single constant.
         */
        val BASIC = MediaType("audio", "basic")
    }

    /**
     * All entries here use the top-level type "font".
     */
    internal object Font {
        val OTF = MediaType("font", "otf")
        val TTF = MediaType("font", "ttf")
        val EOT = MediaType("font", "eot")
        val WOFF = MediaType("font", "woff")
        val WOFF2 = MediaType("font", "woff2")
        val UFO = MediaType("font", "ufo")
    }
}
