/*
 * Enumerates five error categories, from STORED through HISTORY, in order.
 */
package com.allelio.app

enum class ErrTab { STORED, PENDING, PERMANENT, ARCHIVE, HISTORY }
