package com.jetbrains.toolbox.accounts.space

/**
 * The OAuth client of the app on team-collaboration instances: the placeholders the refresher
 * uses too.
 */
internal object SpaceAccountConstants {
    const val SPACE_OAUTH_CLIENT_ID = "YOUR_SPACE_CLIENT_ID"
    const val SPACE_OAUTH_SECRET = "YOUR_SPACE_CLIENT_SECRET"
}
