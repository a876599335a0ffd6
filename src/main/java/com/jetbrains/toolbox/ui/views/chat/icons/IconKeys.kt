/*
 * Provides file-type icons as properties of the nested FileTypes object, each loaded from an SVG
 * resource under /icons/file-types through the private loadIcon helper, which always passes false
 * to IconLoader.loadIcon. Because FileTypes is its own object, its whole property list is loaded
 * the first time any FileTypes member is read, not when IconKeys alone is touched. Most entries
 * are public read-only IconSet values, several are private, and five are nullable var properties
 * with private setters.
 */
package com.jetbrains.toolbox.ui.views.chat.icons

import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.ui.icons.IconLoader

object IconKeys {
    /**
     * Every FileTypes entry calls this helper, so changing the second argument here changes it for
     * all of them at once.
     */
    private fun loadIcon(path: String): IconSet = IconLoader.loadIcon(path, false)

    /**
     * Properties initialize top to bottom on first access to FileTypes; if any loadIcon call
     * throws, the JVM raises ExceptionInInitializerError and later accesses to FileTypes fail with
     * NoClassDefFoundError.
     */
    object FileTypes {
        val amper = loadIcon("/icons/file-types/amper.svg")
        val asm = loadIcon("/icons/file-types/asm.svg")
        val asp = loadIcon("/icons/file-types/asp.svg")
        val audio = loadIcon("/icons/file-types/audio.svg")
        val batch = loadIcon("/icons/file-types/batch.svg")
        val bicep = loadIcon("/icons/file-types/bicep.svg")
        val c = loadIcon("/icons/file-types/c.svg")
        // Property names are camelCase while resource names use hyphens, so cSharp loads
        // c-sharp.svg; only the path string decides which file is read.
        val cSharp = loadIcon("/icons/file-types/c-sharp.svg")
        val clojure = loadIcon("/icons/file-types/clojure.svg")
        val cmake = loadIcon("/icons/file-types/cmake.svg")
        val coffeescript = loadIcon("/icons/file-types/coffeescript.svg")
        // Private entries like this one are still loaded during FileTypes initialization, but only
        // code inside FileTypes can read them.
        private val column = loadIcon("/icons/file-types/column.svg")
        val config = loadIcon("/icons/file-types/config.svg")
        val cpp = loadIcon("/icons/file-types/cpp.svg")
        val css = loadIcon("/icons/file-types/css.svg")
        val csv = loadIcon("/icons/file-types/csv.svg")
        val cuda = loadIcon("/icons/file-types/cuda.svg")
        val d = loadIcon("/icons/file-types/d.svg")
        val dart = loadIcon("/icons/file-types/dart.svg")
        val database = loadIcon("/icons/file-types/database.svg")
        val diff = loadIcon("/icons/file-types/diff.svg")
        private val django = loadIcon("/icons/file-types/django.svg")
        val docker = loadIcon("/icons/file-types/docker.svg")
        val dockerCompose = loadIcon("/icons/file-types/docker-compose.svg")
        // This file name has no hyphen (dockerignore.svg), unlike docker-compose.svg above, so a
        // path cannot be derived from the property name and must be checked for each entry.
        val dockerIgnore = loadIcon("/icons/file-types/dockerignore.svg")
        val elixir = loadIcon("/icons/file-types/elixir.svg")
        val elm = loadIcon("/icons/file-types/elm.svg")
        val erlang = loadIcon("/icons/file-types/erlang.svg")
        val fSharp = loadIcon("/icons/file-types/f-sharp.svg")
        private val fastapi = loadIcon("/icons/file-types/fastapi.svg")
        private val flask = loadIcon("/icons/file-types/flask.svg")
        val font = loadIcon("/icons/file-types/font.svg")
        val git = loadIcon("/icons/file-types/git.svg")
        private val github = loadIcon("/icons/file-types/github.svg")
        val gitignore = loadIcon("/icons/file-types/gitignore.svg")
        val go = loadIcon("/icons/file-types/go.svg")
        val gradle = loadIcon("/icons/file-types/gradle.svg")
        private val graphql = loadIcon("/icons/file-types/graphql.svg")
        val groovy = loadIcon("/icons/file-types/groovy.svg")
        private val hacklang = loadIcon("/icons/file-types/hacklang.svg")
        val haml = loadIcon("/icons/file-types/haml.svg")
        val handlebars = loadIcon("/icons/file-types/handlebars.svg")
        val hashicorp = loadIcon("/icons/file-types/hashicorp.svg")
        val haskell = loadIcon("/icons/file-types/haskell.svg")
        private val haxe = loadIcon("/icons/file-types/haxe.svg")
        private val header = loadIcon("/icons/file-types/header.svg")

        // Never assigned; stays null
        var hlsl: IconSet? = null
            private set
        val html = loadIcon("/icons/file-types/html.svg")
        val illustrator = loadIcon("/icons/file-types/illustrator.svg")
        val image = loadIcon("/icons/file-types/image.svg")
        val java = loadIcon("/icons/file-types/java.svg")
        val javascript = loadIcon("/icons/file-types/javascript.svg")
        private val jest = loadIcon("/icons/file-types/jest.svg")
        val json = loadIcon("/icons/file-types/json.svg")
        val jsp = loadIcon("/icons/file-types/jsp.svg")
        val julia = loadIcon("/icons/file-types/julia.svg")
        val kotlin = loadIcon("/icons/file-types/kotlin.svg")
        val less = loadIcon("/icons/file-types/less.svg")
        val license = loadIcon("/icons/file-types/license.svg")

        // Never assigned; stays null
        var log: IconSet? = null
            private set
        val lua = loadIcon("/icons/file-types/lua.svg")
        val makefile = loadIcon("/icons/file-types/makefile.svg")
        val markdown = loadIcon("/icons/file-types/markdown.svg")
        val maven = loadIcon("/icons/file-types/maven.svg")
        val mdx = loadIcon("/icons/file-types/mdx.svg")
        private val mocha = loadIcon("/icons/file-types/mocha.svg")
        private val mustache = loadIcon("/icons/file-types/mustache.svg")
        private val nodejs = loadIcon("/icons/file-types/nodejs.svg")
        val objectiveC = loadIcon("/icons/file-types/objective-c.svg")

        // Never assigned; stays null
        var objectiveCpp: IconSet? = null
            private set
        val ocaml = loadIcon("/icons/file-types/ocaml.svg")
        val pdf = loadIcon("/icons/file-types/pdf.svg")
        val perl = loadIcon("/icons/file-types/perl.svg")
        val photoshop = loadIcon("/icons/file-types/photoshop.svg")
        val php = loadIcon("/icons/file-types/php.svg")
        val powershell = loadIcon("/icons/file-types/powershell.svg")
        val pug = loadIcon("/icons/file-types/pug.svg")
        private val puppet = loadIcon("/icons/file-types/puppet.svg")
        val python = loadIcon("/icons/file-types/python.svg")
        val r = loadIcon("/icons/file-types/r.svg")
        val razor = loadIcon("/icons/file-types/razor.svg")
        val react = loadIcon("/icons/file-types/react.svg")
        val reasonml = loadIcon("/icons/file-types/reasonml.svg")
        val regexp = loadIcon("/icons/file-types/regexp.svg")

        // Never assigned; stays null
        var rst: IconSet? = null
            private set
        val ruby = loadIcon("/icons/file-types/ruby.svg")
        val rust = loadIcon("/icons/file-types/rust.svg")
        val sass = loadIcon("/icons/file-types/sass.svg")
        val sbt = loadIcon("/icons/file-types/sbt.svg")
        val scala = loadIcon("/icons/file-types/scala.svg")
        private val schema = loadIcon("/icons/file-types/schema.svg")

        // Never assigned; stays null
        var shaderlab: IconSet? = null
            private set
        val shell = loadIcon("/icons/file-types/shell.svg")
        private val sln = loadIcon("/icons/file-types/sln.svg")
        private val smarty = loadIcon("/icons/file-types/smarty.svg")
        private val spring = loadIcon("/icons/file-types/spring.svg")
        private val sql = loadIcon("/icons/file-types/sql.svg")
        private val stylus = loadIcon("/icons/file-types/stylus.svg")
        val svelte = loadIcon("/icons/file-types/svelte.svg")
        // The property is named swift, but the resource it loads is swiftLang.svg.
        val swift = loadIcon("/icons/file-types/swiftLang.svg")
        private val table = loadIcon("/icons/file-types/table.svg")
        val terraform = loadIcon("/icons/file-types/terraform.svg")
        val tex = loadIcon("/icons/file-types/tex.svg")
        val text = loadIcon("/icons/file-types/text.svg")
        val toml = loadIcon("/icons/file-types/toml.svg")
        val twig = loadIcon("/icons/file-types/twig.svg")
        val typescript = loadIcon("/icons/file-types/typescript.svg")
        val video = loadIcon("/icons/file-types/video.svg")
        private val view = loadIcon("/icons/file-types/view.svg")
        val vim = loadIcon("/icons/file-types/vim.svg")
        val vue = loadIcon("/icons/file-types/vue.svg")
        val wasm = loadIcon("/icons/file-types/wasm.svg")
        private val webpack = loadIcon("/icons/file-types/webpack.svg")
        val xml = loadIcon("/icons/file-types/xml.svg")
        private val yaml = loadIcon("/icons/file-types/yaml.svg")
        private val yarn = loadIcon("/icons/file-types/yarn.svg")
        // yml and the private yaml entry load two separate SVG files, and only yml can be read
        // from outside FileTypes.
        val yml = loadIcon("/icons/file-types/yml.svg")
        val zig = loadIcon("/icons/file-types/zig.svg")
        val zip = loadIcon("/icons/file-types/zip.svg")
    }
}
