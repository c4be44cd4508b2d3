/*
 * Options are made only through Builder.build(), which copies the builder's current values, so
 * changing the builder afterwards leaves a built AcpOptions as it was. Every text defaults to
 * empty, and with no permissions set AcpRunner finds none missing and grants at once.
 */
package com.aldenor.android.common.acp

/**
 * The permissions to ask for, and the texts of the dialog shown when some are denied.
 */
class AcpOptions private constructor(builder: Builder) {
    val permissions: Array<out String> = builder.permissions
    val rationalMessage = builder.rationalMessage
    val rationalBtnText = builder.rationalBtnText
    val deniedMessage = builder.deniedMessage
    val deniedCloseBtnText = builder.deniedCloseBtnText
    val deniedSettingBtnText = builder.deniedSettingBtnText

    class Builder {
        internal var permissions: Array<out String> = emptyArray()
        internal var rationalMessage = ""
        internal var rationalBtnText = ""
        internal var deniedMessage = ""
        internal var deniedCloseBtnText = ""
        internal var deniedSettingBtnText = ""

        /**
         * The vararg array is stored as given; a later call replaces the whole list rather than
         * adding to it.
         */
        fun setPermissions(vararg permissions: String) = apply { this.permissions = permissions }
        fun setRationalMessage(text: String) = apply { rationalMessage = text }
        fun setRationalBtnText(text: String) = apply { rationalBtnText = text }
        fun setDeniedMessage(text: String) = apply { deniedMessage = text }
        fun setDeniedCloseBtnText(text: String) = apply { deniedCloseBtnText = text }
        fun setDeniedSettingBtnText(text: String) = apply { deniedSettingBtnText = text }
        fun build() = AcpOptions(this)
    }
}
