/*
 * A no-argument callback that has the view model open or create the given contact's chat.
 */
package com.meldatra.app.ui.screens

import com.meldatra.app.model.ContactItem
import com.meldatra.app.viewmodel.VChatViewModel

internal class OpenContactChatAction(private val vm: VChatViewModel, private val u: ContactItem) : () -> Unit {
    override fun invoke() {
        vm.openOrCreateContactChat(u)
    }
}
