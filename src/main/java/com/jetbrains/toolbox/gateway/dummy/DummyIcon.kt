package com.jetbrains.toolbox.gateway.dummy

/**
 * The built-in local test provider's icon: a plain placeholder square.
 */
internal val dummyIcon: ByteArray =
    """<svg xmlns="http://www.w3.org/2000/svg" width="24" height="24" viewBox="0 0 24 24"><rect x="3" y="3" width="18" height="18" rx="3" fill="#6C707E"/></svg>""".toByteArray()
