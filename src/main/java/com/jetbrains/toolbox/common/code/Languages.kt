/*
 * Declares the program's known language identifiers, each created through LanguageManager so that
 * it is interned in the shared registry. Loading the object registers every listed name, whether
 * or not its field is public; only a few fields are exposed for direct use.
 */
package com.jetbrains.toolbox.common.code

/**
 * Kotlin initializes the object on first access and runs the property initializers top to bottom,
 * so touching any public field registers the whole list.
 */
object Languages {
    private val Asm = register("asm")
    /**
     * Public fields hold the same instance that LanguageManager returns for the name, so a later
     * registerLanguage("Batch") or registerLanguage("batch") yields this exact object.
     */
    val batch = register("batch")
    private val C = register("c")
    private val CSharp = register("csharp")
    private val Clojure = register("clojure")
    private val Cmake = register("cmake")
    private val CoffeeScript = register("coffeescript")
    private val Cpp = register("cpp")
    private val Css = register("css")
    private val Dart = register("dart")
    private val Diff = register("diff")
    val dockerfile = register("dockerfile")
    private val Elixir = register("elixir")
    private val Erlang = register("erlang")
    private val FSharp = register("fsharp")
    private val Go = register("go")
    private val Gradle = register("gradle")
    private val Groovy = register("groovy")
    private val Handlebars = register("handlebars")
    private val Haskell = register("haskell")
    private val Hcl = register("hcl")
    private val Hlsl = register("hlsl")
    private val Html = register("html")
    private val Java = register("java")
    private val JavaScript = register("javascript")
    private val Json = register("json")
    private val Jsp = register("jsp")
    private val Kotlin = register("kotlin")
    private val Latex = register("latex")
    private val Less = register("less")
    private val Log = register("log")
    private val Lua = register("lua")
    private val Make = register("make")
    val markdown = register("markdown")
    private val Mdx = register("mdx")
    /**
     * The key is "objectivec" with no separator, so callers must use that spelling; "objective-c"
     * would create a separate id.
     */
    val objectiveC = register("objectivec")
    private val Ocaml = register("ocaml")
    private val Perl = register("perl")
    private val Php = register("php")
    private val Powershell = register("powershell")
    private val Pug = register("pug")
    private val Python = register("python")
    private val R = register("r")
    private val Razor = register("razor")
    private val Regexp = register("regexp")
    private val Rst = register("rst")
    val ruby = register("ruby")
    private val Rust = register("rust")
    private val Sass = register("sass")
    private val Scala = register("scala")
    private val Scss = register("scss")
    private val Shaderlab = register("shaderlab")
    private val Shell = register("shell")
    private val Sql = register("sql")
    private val Swift = register("swift")
    private val Terraform = register("terraform")
    private val Tex = register("tex")
    private val Text = register("text")
    private val Twig = register("twig")
    private val TypeScript = register("typescript")
    private val Vue = register("vue")
    private val Wasm = register("wasm")
    private val Webpack = register("webpack")
    private val Xml = register("xml")
    private val Yaml = register("yaml")
    private val Zig = register("zig")

    /**
     * This is declared after the initializers that call it, which works because it is a function;
     * every entry therefore goes through the case-insensitive registry.
     */
    private fun register(name: String): LanguageId = LanguageManager.registerLanguage(name)
}
