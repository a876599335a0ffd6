package com.jetbrains.toolbox.common.mime

/**
 * PublishedApi lets public inline functions use this internal object, and their bodies are copied
 * into callers in other modules. Renaming or removing a member here can break callers compiled
 * against the old name.
 */
@PublishedApi
internal object MediaTypes {

    /**
     * Every value here has type "text". Only the members without private (MARKDOWN, OBJC, DOCKER,
     * RUBY) can be reached from outside this object.
     */
    internal object Text {
        // Core Types
        private val PLAIN = MediaType("text", "plain")
        private val HTML = MediaType("text", "html")
        private val CSS = MediaType("text", "css")
        private val JAVASCRIPT = MediaType("text", "javascript")
        private val JSON = MediaType("text", "json")

        private val JSON_WITH_COMMENTS = MediaType("text", "json-with-comments")
        private val JSON_LINES = MediaType("text", "json-lines")
        private val XML = MediaType("text", "xml")

        private val CSV = MediaType("text", "csv")
        /**
         * The subtype is "x-markdown", not "markdown". This is one of the few Text members
         * readable outside the object.
         */
        val MARKDOWN = MediaType("text", "x-markdown")
        private val MDX = MediaType("text", "mdx")
        private val YAML = MediaType("text", "yaml")
        private val TOML = MediaType("text", "toml")
        private val LOG = MediaType("text", "log")

        // Version Control & Diffing
        private val DIFF = MediaType("text", "diff")
        private val COMMIT = MediaType("text", "commit")
        private val REBASE = MediaType("text", "rebase")
        private val GITIGNORE = MediaType("text", "gitignore")
        private val GITATTRIBUTES = MediaType("text", "gitattributes")

        // Scripting & Templating
        private val TWIG = MediaType("text", "twig")
        private val HANDLEBARS = MediaType("text", "handlebars")
        private val HAML = MediaType("text", "haml")
        private val PUG = MediaType("text", "pug")
        private val VUE = MediaType("text", "vue")
        private val RAZOR = MediaType("text", "razor")
        private val SVELTE = MediaType("text", "svelte")

        // Documents & Academic
        private val LATEX = MediaType("text", "latex")
        private val RST = MediaType("text", "rst")
        private val TEX = MediaType("text", "tex")
        private val BIBTEX = MediaType("text", "bibtex")

        // Web Stylesheets & Preprocessors
        private val SCSS = MediaType("text", "scss")
        private val SASS = MediaType("text", "sass")
        private val LESS = MediaType("text", "less")

        // Shaders & Assembly
        private val SHADERLAB = MediaType("text", "shaderlab")
        private val HLSL = MediaType("text", "hlsl")
        val OBJC = MediaType("text", "objc")
        private val OBJCPP = MediaType("text", "objcpp")
        private val CU = MediaType("text", "cu")
        private val CUDA = MediaType("text", "cuda")
        private val ASM = MediaType("text", "asm")

        // Server Pages
        private val JSP = MediaType("text", "jsp")
        private val ASP = MediaType("text", "asp")

        // Infrastructure & DevOps
        val DOCKER = MediaType("text", "docker")
        private val DOCKERFILE = MediaType("text", "dockerfile")
        /**
         * This uses the three-argument form, like EDITORCONFIG and SBT. The third argument
         * ("yaml") is shared with no other field in this group.
         */
        private val DOCKER_COMPOSE = MediaType("text", "docker-compose", "yaml")
        private val DOCKER_COMPOSE_OVERRIDE = MediaType("text", "docker-compose-ignore", "yaml")
        private val DOCKERIGNORE = MediaType("text", "dockerignore")
        private val EDITORCONFIG = MediaType("text", "editorconfig", "properties")

        // Functional & Systems Others
        private val ELIXIR = MediaType("text", "elixir")
        private val ERLANG = MediaType("text", "erlang")
        private val OCAML = MediaType("text", "ocaml")
        private val HASKELL = MediaType("text", "haskell")
        private val ZIG = MediaType("text", "zig")
        private val FSHARP = MediaType("text", "fsharp")
        private val RE = MediaType("text", "re")
        private val CLOJURE = MediaType("text", "clojure")
        private val CLJ = MediaType("text", "clj")
        private val ERL = MediaType("text", "erl")
        private val HRL = MediaType("text", "hrl")
        private val EX = MediaType("text", "ex")
        private val EXS = MediaType("text", "exs")
        private val JULIA = MediaType("text", "julia")
        private val JL = MediaType("text", "jl")
        private val ELM = MediaType("text", "elm")
        private val FLOW = MediaType("text", "flow")

        // Other Standard Source Files
        private val C = MediaType("text", "c")
        private val CPP = MediaType("text", "cpp")
        private val CSHARP = MediaType("text", "csharp")
        private val GO = MediaType("text", "go")
        private val GOMOD = MediaType("text", "gomod")
        private val JAVA = MediaType("text", "java")
        private val KOTLIN = MediaType("text", "kotlin")
        private val KTS = MediaType("text", "kts")
        private val KOTLIN_BUILTINS = MediaType("text", "kotlin_builtins")
        private val KOTLIN_MODULE = MediaType("text", "kotlin_module")
        private val JSX = MediaType("text", "jsx")
        private val TSX = MediaType("text", "tsx")
        private val PHP = MediaType("text", "php")
        private val PYTHON = MediaType("text", "python")
        private val PYTHON_STUB = MediaType("text", "PythonStub")
        private val REQUIREMENTS = MediaType("text", "Requirements")
        /**
         * The subtype string is "rb", not the constant's name. Code that builds or compares these
         * values sees "rb".
         */
        val RUBY = MediaType("text", "rb")
        private val RUST = MediaType("text", "rust")
        private val SHELL = MediaType("text", "shell")
        private val TYPESCRIPT = MediaType("text", "typescript")
        /**
         * This is "text/text", a separate value from PLAIN ("text/plain").
         */
        private val TEXT = MediaType("text", "text")
        private val VIM = MediaType("text", "vim")

        // Scripting: Perl / Groovy / Lua / R / CoffeeScript
        private val LUA = MediaType("text", "lua")
        private val R = MediaType("text", "r")
        private val COFFEESCRIPT = MediaType("text", "coffeescript")
        private val PERL = MediaType("text", "perl")
        private val PL = MediaType("text", "pl")
        private val PERL6 = MediaType("text", "perl6")

        private val GROOVY = MediaType("text", "groovy")

        // Swift / Scala / Additional systems
        private val SWIFT = MediaType("text", "swift")
        private val SCALA = MediaType("text", "scala")
        private val SBT = MediaType("text", "sbt", "scala")
        private val DART = MediaType("text", "dart")
        private val TERRAFORM = MediaType("text", "terraform")
        private val TERRAFORM_VARS = MediaType("text", "terraform-vars")
        private val HCL = MediaType("text", "hcl")
        private val AMPER_MODULE = MediaType("text", "amper-module")
        private val AMPER_TEMPLATE = MediaType("text", "amper-template")
        private val AMPER_LANG = MediaType("text", "amper-lang")

        // Build tool configuration markup
        private val GRADLE_KTS = MediaType("text", "gradle", "kts")
        private val GRADLE_GROOVY = MediaType("text", "gradle", "groovy")
        private val SQL = MediaType("text", "sql")
        private val CMAKE = MediaType("text", "cmake")

        private val POWERSHELL = MediaType("text", "powershell")
        private val PS1 = MediaType("text", "ps1")
        private val MAKEFILE = MediaType("text", "makefile")
        private val MAKE = MediaType("text", "make")

        private val CMAKE_CACHE = MediaType("text", "cmake-cache")
        private val X_CMAKE = MediaType("text", "x-cmake")
        private val BICEP = MediaType("text", "bicep")
        private val BICEP_PARAMETERS = MediaType("text", "bicep parameters")
        private val POM = MediaType("text", "pom")

        // Root license-type text files
        private val LICENSE = MediaType("text", "license")
        /**
         * This has the same type and subtype as LICENSE and differs only in the third argument.
         * That argument, "x-markdown", is the same string as MARKDOWN's subtype.
         */
        private val LICENSE_MD = MediaType("text", "license", "x-markdown")
        private val WASM = MediaType("text", "wasm")
    }

    /**
     * Every value here has type "application". BAT is the only member readable outside the object.
     */
    internal object Application {
        private val AI = MediaType("application", "ai")
        private val JAR = MediaType("application", "jar")
        private val PSD = MediaType("application", "psd")
        val BAT = MediaType("application", "bat")
        private val ZIP = MediaType("application", "zip")
        private val JSON5 = MediaType("application", "json5")
        private val PDF = MediaType("application", "pdf")
        private val XAML = MediaType("application", "xaml", "xml")
    }

    /**
     * Spellings such as JPG/JPEG and TIF/TIFF each get their own value with their own subtype
     * string. Nothing in this object maps one onto the other.
     */
    internal object Image {
        val PNG = MediaType("image", "png")
        private val APNG = MediaType("image", "apng")
        private val BMP = MediaType("image", "bmp")
        private val GIF = MediaType("image", "gif")
        private val ICO = MediaType("image", "ico")
        private val CUR = MediaType("image", "cur")
        private val JPG = MediaType("image", "jpg")
        private val JPEG = MediaType("image", "jpeg")
        private val JFIF = MediaType("image", "jfif")
        private val PJPEG = MediaType("image", "pjpeg")
        private val PJP = MediaType("image", "pjp")
        private val AVIF = MediaType("image", "avif")
        /**
         * SVG carries a third argument "xml", like XAML in Application. It is one of the two Image
         * members readable outside the object.
         */
        val SVG = MediaType("image", "svg", "xml")
        private val TIF = MediaType("image", "tif")
        private val TIFF = MediaType("image", "tiff")
        private val WEBP = MediaType("image", "webp")
    }
}
