/*
 * Non-durable entity that links a media type to an optional icon key. The media type attribute is
 * indexed as unique, while the subtype and presentation strings are indexed for lookup. The
 * companion also keeps a fixed table from language names to media types.
 */
package com.jetbrains.toolbox.ui.rhizome

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.common.code.Languages
import com.jetbrains.toolbox.common.mime.MediaType
import com.jetbrains.toolbox.common.mime.MediaTypes
import com.jetbrains.toolbox.platform.image.ImageKey

class MediaTypeIconEntity(override val eid: Int) : Entity {
    val mediaType: MediaType by MediaTypeAttr
    val iconKey: ImageKey? by IconKeyAttr

    companion object : EntityType<MediaTypeIconEntity>(MediaTypeIconEntity::class, ::MediaTypeIconEntity) {
        private val MediaTypeAttr = requiredTransient<MediaType>("mediaType", Indexing.UNIQUE)

        /**
         * Subtype and presentation are required but have no property on the entity, so they are
         * only reachable through the companion's attributes.
         */
        private val MediaSubTypeAttr = requiredTransient<String>("mediaSubType", Indexing.INDEXED)

        private val MediaPresentationAttr = requiredTransient<String>("mediaPresentation", Indexing.INDEXED)

        /**
         * Optional, so iconKey reads as null when no icon was set.
         */
        private val IconKeyAttr = optionalTransient<ImageKey>("iconKey")

        /**
         * Keys are language names: the name of Languages.ruby maps to MediaTypes.Text.RUBY, and a
         * language not listed gives null.
         */
        private val languageToMediaType: Map<String, MediaType> = hashMapOf<String, MediaType>(
            Languages.batch.name to MediaTypes.Application.BAT,
            Languages.dockerfile.name to MediaTypes.Text.DOCKER,
            Languages.markdown.name to MediaTypes.Text.MARKDOWN,
            Languages.objectiveC.name to MediaTypes.Text.OBJC,
            Languages.ruby.name to MediaTypes.Text.RUBY,
        )
    }
}
