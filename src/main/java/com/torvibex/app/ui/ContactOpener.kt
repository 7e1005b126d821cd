/*
 * When invoked, passes this contact's id to the open callback.
 */
package com.torvibex.app.ui

import com.torvibex.app.Store

class ContactOpener(private val onOpen: (String) -> Unit, private val contact: Store.Contact) : () -> Unit {
    override fun invoke() {
        onOpen(contact.id)
    }
}
