/*
 * Declares an empty abstract base class with nothing to implement.
 */
package com.fyber.fairbid.mediation.abstr

abstract class NetworkAdapter
