/*
 * Subclasses FileProvider unchanged, giving the app a provider class of its own.
 */
package com.mivozo.ishow

import androidx.core.content.FileProvider

class IShowProvider : FileProvider() {
}
