/*
 * Declares three empty classes with no members and no state.
 */
package com.fyber.fairbid

// Named by IAdImageReporter.
class al
class jj
class zk
