package com.eltevel

/**
 * This code comes back in the permission result callback and must differ from the activity's other
 * request codes.
 */
private const val DOWNLOAD_PERMISSION_REQUEST = 4147
