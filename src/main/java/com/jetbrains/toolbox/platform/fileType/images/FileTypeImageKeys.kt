/*
 * Declares one image key per file-type icon. Each key is made by imageKey with this object's class
 * as qualifier and a short name. FileTypeImageProvider later uses that short name as the resource
 * name under file-types/. allKeys gathers the keys into a list in the same order as the
 * declarations. The provider answers only keys qualified by this class, so a key gets an image
 * only if a resource with exactly its short name is found there.
 */
package com.jetbrains.toolbox.platform.fileType.images

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.image.imageKey

/**
 * Calling this touches the object, so its properties are initialized before listOf reads them, and
 * each call builds a fresh list. The list is written out by hand, so a property added to the
 * object stays out of it until it is also named here. A name repeated here would appear twice,
 * since listOf keeps duplicates.
 */
fun FileTypeImageKeys.allKeys(): List<ImageKey> = listOf(
    Amper, Asm, Asp, Audio, Batch, Bicep, C, CSharp, Clojure, Cmake, Coffeescript, Column, Config, Cpp, Css,
    Csv, Cuda, D, Dart, Database, Diff, Django, Docker, DockerCompose,
    DockerIgnore, Elixir, Elm, Erlang, FSharp, FastApi, Flask, Font, Git, GitHub, GitIgnore, Go,
    Gradle, GraphQL, Groovy, Hacklang, Haml, Handlebars, Hashicorp, Haskell, Haxe, Hcl,
    Header, Hlsl, Html, Illustrator, Image, Ini, Java, JavaScript, Jest, Json, Jsp, Julia, Kotlin, Less, License,
    Log, Lua, Make, Makefile, Markdown, Maven, Mdx, Mocha, Mustache, NodeJS, ObjectiveC, ObjectiveCpp, OCaml, Pdf, Perl, Photoshop, Php,
    Powershell, Pug, Puppet, Python, R, Razor, React, ReasonMl, Regexp, Rst, Ruby, Rust, Sass, Sbt,
    Scala, Schema, Scss, ShaderLab, Shell, Sln, Smarty, Spring, Sql, Stylus, Svelte, Swift, Table, Terraform,
    Tex, Text, Toml, Twig, TypeScript, Video, View, Vim, Vue, Wasm, Webpack, Xml, Yaml, Yarn, Yml, Zig, Zip,
)

/**
 * Properties are initialized in declaration order the first time the object is used. Each comes
 * from one imageKey call with the same qualifier class, so keys here differ only by their short
 * name.
 */
object FileTypeImageKeys {
    val Amper: ImageKey = imageKey(FileTypeImageKeys::class, "amper")
    val Asm: ImageKey = imageKey(FileTypeImageKeys::class, "asm")
    val Asp: ImageKey = imageKey(FileTypeImageKeys::class, "asp")
    val Audio: ImageKey = imageKey(FileTypeImageKeys::class, "audio")
    val Batch: ImageKey = imageKey(FileTypeImageKeys::class, "batch")
    val Bicep: ImageKey = imageKey(FileTypeImageKeys::class, "bicep")
    val C: ImageKey = imageKey(FileTypeImageKeys::class, "c")
    // The short name keeps a hyphen, "c-sharp", and is passed on unchanged, so the resource must
    // use this spelling rather than the property name.
    val CSharp: ImageKey = imageKey(FileTypeImageKeys::class, "c-sharp")
    val Clojure: ImageKey = imageKey(FileTypeImageKeys::class, "clojure")
    val Cmake: ImageKey = imageKey(FileTypeImageKeys::class, "cmake")
    val Coffeescript: ImageKey = imageKey(FileTypeImageKeys::class, "coffeescript")
    val Column: ImageKey = imageKey(FileTypeImageKeys::class, "column")
    val Config: ImageKey = imageKey(FileTypeImageKeys::class, "config")
    val Cpp: ImageKey = imageKey(FileTypeImageKeys::class, "cpp")
    val Css: ImageKey = imageKey(FileTypeImageKeys::class, "css")
    val Csv: ImageKey = imageKey(FileTypeImageKeys::class, "csv")
    val Cuda: ImageKey = imageKey(FileTypeImageKeys::class, "cuda")
    val D: ImageKey = imageKey(FileTypeImageKeys::class, "d")
    val Dart: ImageKey = imageKey(FileTypeImageKeys::class, "dart")
    val Database: ImageKey = imageKey(FileTypeImageKeys::class, "database")
    val Diff: ImageKey = imageKey(FileTypeImageKeys::class, "diff")
    val Django: ImageKey = imageKey(FileTypeImageKeys::class, "django")
    val Docker: ImageKey = imageKey(FileTypeImageKeys::class, "docker")
    // Docker, DockerCompose and DockerIgnore are separate keys with separate short names, so each
    // needs its own resource.
    val DockerCompose: ImageKey = imageKey(FileTypeImageKeys::class, "docker-compose")
    val DockerIgnore: ImageKey = imageKey(FileTypeImageKeys::class, "docker-ignore")
    val Elixir: ImageKey = imageKey(FileTypeImageKeys::class, "elixir")
    val Elm: ImageKey = imageKey(FileTypeImageKeys::class, "elm")
    val Erlang: ImageKey = imageKey(FileTypeImageKeys::class, "erlang")
    // Hyphenated like CSharp, the resource name here is "f-sharp", not "fsharp".
    val FSharp: ImageKey = imageKey(FileTypeImageKeys::class, "f-sharp")
    val FastApi: ImageKey = imageKey(FileTypeImageKeys::class, "fastapi")
    val Flask: ImageKey = imageKey(FileTypeImageKeys::class, "flask")
    val Font: ImageKey = imageKey(FileTypeImageKeys::class, "font")
    val Git: ImageKey = imageKey(FileTypeImageKeys::class, "git")
    val GitHub: ImageKey = imageKey(FileTypeImageKeys::class, "github")
    // This key is written as one word, "gitignore", while DockerIgnore uses "docker-ignore". The
    // strings follow no shared rule, so copy the exact string when adding a similar key.
    val GitIgnore: ImageKey = imageKey(FileTypeImageKeys::class, "gitignore")
    val Go: ImageKey = imageKey(FileTypeImageKeys::class, "go")
    val Gradle: ImageKey = imageKey(FileTypeImageKeys::class, "gradle")
    val GraphQL: ImageKey = imageKey(FileTypeImageKeys::class, "graphql")
    val Groovy: ImageKey = imageKey(FileTypeImageKeys::class, "groovy")
    val Hacklang: ImageKey = imageKey(FileTypeImageKeys::class, "hacklang")
    val Haml: ImageKey = imageKey(FileTypeImageKeys::class, "haml")
    val Handlebars: ImageKey = imageKey(FileTypeImageKeys::class, "handlebars")
    // Hashicorp, Hcl and Terraform are three keys with three short names, so each needs its own
    // resource.
    val Hashicorp: ImageKey = imageKey(FileTypeImageKeys::class, "hashicorp")
    val Haskell: ImageKey = imageKey(FileTypeImageKeys::class, "haskell")
    val Haxe: ImageKey = imageKey(FileTypeImageKeys::class, "haxe")
    val Hcl: ImageKey = imageKey(FileTypeImageKeys::class, "hcl")
    val Header: ImageKey = imageKey(FileTypeImageKeys::class, "header")
    val Hlsl: ImageKey = imageKey(FileTypeImageKeys::class, "hlsl")
    val Html: ImageKey = imageKey(FileTypeImageKeys::class, "html")
    val Illustrator: ImageKey = imageKey(FileTypeImageKeys::class, "illustrator")
    // Image is a key like the others, and its short name "image" is resolved the same way as any
    // file-type key.
    val Image: ImageKey = imageKey(FileTypeImageKeys::class, "image")
    val Ini: ImageKey = imageKey(FileTypeImageKeys::class, "ini")
    val Java: ImageKey = imageKey(FileTypeImageKeys::class, "java")
    val JavaScript: ImageKey = imageKey(FileTypeImageKeys::class, "javascript")
    val Jest: ImageKey = imageKey(FileTypeImageKeys::class, "jest")
    val Json: ImageKey = imageKey(FileTypeImageKeys::class, "json")
    val Jsp: ImageKey = imageKey(FileTypeImageKeys::class, "jsp")
    val Julia: ImageKey = imageKey(FileTypeImageKeys::class, "julia")
    val Kotlin: ImageKey = imageKey(FileTypeImageKeys::class, "kotlin")
    val Less: ImageKey = imageKey(FileTypeImageKeys::class, "less")
    val License: ImageKey = imageKey(FileTypeImageKeys::class, "license")
    val Log: ImageKey = imageKey(FileTypeImageKeys::class, "log")
    val Lua: ImageKey = imageKey(FileTypeImageKeys::class, "lua")
    val Make: ImageKey = imageKey(FileTypeImageKeys::class, "make")
    // Make and Makefile are distinct keys, "make" and "makefile", and each is resolved to its own
    // resource.
    val Makefile: ImageKey = imageKey(FileTypeImageKeys::class, "makefile")
    val Markdown: ImageKey = imageKey(FileTypeImageKeys::class, "markdown")
    val Maven: ImageKey = imageKey(FileTypeImageKeys::class, "maven")
    val Mdx: ImageKey = imageKey(FileTypeImageKeys::class, "mdx")
    val Mocha: ImageKey = imageKey(FileTypeImageKeys::class, "mocha")
    val Mustache: ImageKey = imageKey(FileTypeImageKeys::class, "mustache")
    val NodeJS: ImageKey = imageKey(FileTypeImageKeys::class, "nodejs")
    val ObjectiveC: ImageKey = imageKey(FileTypeImageKeys::class, "objective-c")
    // This short name has no hyphen, "objectivecpp", unlike ObjectiveC's "objective-c". Renaming
    // either string means renaming its resource under file-types/ as well.
    val ObjectiveCpp: ImageKey = imageKey(FileTypeImageKeys::class, "objectivecpp")
    val OCaml: ImageKey = imageKey(FileTypeImageKeys::class, "ocaml")
    val Pdf: ImageKey = imageKey(FileTypeImageKeys::class, "pdf")
    val Perl: ImageKey = imageKey(FileTypeImageKeys::class, "perl")
    val Photoshop: ImageKey = imageKey(FileTypeImageKeys::class, "photoshop")
    val Php: ImageKey = imageKey(FileTypeImageKeys::class, "php")
    val Powershell: ImageKey = imageKey(FileTypeImageKeys::class, "powershell")
    val Pug: ImageKey = imageKey(FileTypeImageKeys::class, "pug")
    val Puppet: ImageKey = imageKey(FileTypeImageKeys::class, "puppet")
    val Python: ImageKey = imageKey(FileTypeImageKeys::class, "python")
    val R: ImageKey = imageKey(FileTypeImageKeys::class, "r")
    val Razor: ImageKey = imageKey(FileTypeImageKeys::class, "razor")
    val React: ImageKey = imageKey(FileTypeImageKeys::class, "react")
    val ReasonMl: ImageKey = imageKey(FileTypeImageKeys::class, "reasonml")
    val Regexp: ImageKey = imageKey(FileTypeImageKeys::class, "regexp")
    val Rst: ImageKey = imageKey(FileTypeImageKeys::class, "rst")
    val Ruby: ImageKey = imageKey(FileTypeImageKeys::class, "ruby")
    val Rust: ImageKey = imageKey(FileTypeImageKeys::class, "rust")
    val Sass: ImageKey = imageKey(FileTypeImageKeys::class, "sass")
    val Sbt: ImageKey = imageKey(FileTypeImageKeys::class, "sbt")
    val Scala: ImageKey = imageKey(FileTypeImageKeys::class, "scala")
    val Schema: ImageKey = imageKey(FileTypeImageKeys::class, "schema")
    val Scss: ImageKey = imageKey(FileTypeImageKeys::class, "scss")
    val ShaderLab: ImageKey = imageKey(FileTypeImageKeys::class, "shaderlab")
    val Shell: ImageKey = imageKey(FileTypeImageKeys::class, "shell")
    val Sln: ImageKey = imageKey(FileTypeImageKeys::class, "sln")
    val Smarty: ImageKey = imageKey(FileTypeImageKeys::class, "smarty")
    val Spring: ImageKey = imageKey(FileTypeImageKeys::class, "spring")
    val Sql: ImageKey = imageKey(FileTypeImageKeys::class, "sql")
    val Stylus: ImageKey = imageKey(FileTypeImageKeys::class, "stylus")
    val Svelte: ImageKey = imageKey(FileTypeImageKeys::class, "svelte")
    // The short name is the mixed-case "swiftLang", not the plain lowercase form its neighbours
    // use. It reaches the resource lookup exactly as written, case included.
    val Swift: ImageKey = imageKey(FileTypeImageKeys::class, "swiftLang")
    val Table: ImageKey = imageKey(FileTypeImageKeys::class, "table")
    val Terraform: ImageKey = imageKey(FileTypeImageKeys::class, "terraform")
    val Tex: ImageKey = imageKey(FileTypeImageKeys::class, "tex")
    // Text ("text") and Tex ("tex") differ by one letter but are unrelated keys, and using one for
    // the other would load the other icon.
    val Text: ImageKey = imageKey(FileTypeImageKeys::class, "text")
    val Toml: ImageKey = imageKey(FileTypeImageKeys::class, "toml")
    val Twig: ImageKey = imageKey(FileTypeImageKeys::class, "twig")
    val TypeScript: ImageKey = imageKey(FileTypeImageKeys::class, "typescript")
    val Video: ImageKey = imageKey(FileTypeImageKeys::class, "video")
    val View: ImageKey = imageKey(FileTypeImageKeys::class, "view")
    val Vim: ImageKey = imageKey(FileTypeImageKeys::class, "vim")
    val Vue: ImageKey = imageKey(FileTypeImageKeys::class, "vue")
    val Wasm: ImageKey = imageKey(FileTypeImageKeys::class, "wasm")
    val Webpack: ImageKey = imageKey(FileTypeImageKeys::class, "webpack")
    val Xml: ImageKey = imageKey(FileTypeImageKeys::class, "xml")
    val Yaml: ImageKey = imageKey(FileTypeImageKeys::class, "yaml")
    val Yarn: ImageKey = imageKey(FileTypeImageKeys::class, "yarn")
    // Yaml ("yaml") and Yml ("yml") are distinct keys, so both resources must exist for both to
    // resolve.
    val Yml: ImageKey = imageKey(FileTypeImageKeys::class, "yml")
    val Zig: ImageKey = imageKey(FileTypeImageKeys::class, "zig")
    // Zip ends both the declarations and the allKeys list, which follow the same mostly
    // alphabetical order, so the two are easy to compare side by side.
    val Zip: ImageKey = imageKey(FileTypeImageKeys::class, "zip")
}
