/*
 * Defines a fixed set of four style constants, ordered as declared.
 */
package com.allelio.app

enum class BtnStyle { Primary, Danger, Ghost, Outline }
