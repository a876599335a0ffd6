package com.jetbrains.toolbox.platform.fileType.images

import com.jetbrains.toolbox.platform.image.ImageKey

/**
 * Lists every FileTypeImageKeys key for callers that iterate them. A key added to
 * FileTypeImageKeys but not listed here is skipped by those callers.
 */
fun FileTypeImageKeys.allKeys(): List<ImageKey> = listOf(
    amper, asm, asp, audio, batch, bicep, c, cSharp, clojure, cmake, coffeescript, column, config, cpp, css,
    csv, cuda, d, dart, database, diff, django, docker, dockerCompose,
    dockerIgnore, elixir, elm, erlang, fSharp, fastApi, flask, font, git, gitHub, gitIgnore, go,
    gradle, graphQL, groovy, hacklang, haml, handlebars, hashicorp, haskell, haxe, hcl,
    header, hlsl, html, illustrator, image, ini, java, javaScript, jest, json, jsp, julia, kotlin, less, license,
    log, lua, make, makefile, markdown, maven, mdx, mocha, mustache, nodeJS, objectiveC, objectiveCpp, oCaml, pdf, perl, photoshop, php,
    powershell, pug, puppet, python, r, razor, react, reasonMl, regexp, rst, ruby, rust, sass, sbt,
    scala, schema, scss, shaderLab, shell, sln, smarty, spring, sql, stylus, svelte, swift, table, terraform,
    tex, text, toml, twig, typeScript, video, view, vim, vue, wasm, webpack, xml, yaml, yarn, yml, zig, zip,
)
