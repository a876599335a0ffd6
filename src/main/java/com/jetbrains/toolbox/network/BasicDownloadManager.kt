package com.jetbrains.toolbox.network

/**
 * A download manager whose sessions carry no account interceptors, for token requests.
 */
interface BasicDownloadManager : DownloadManager
