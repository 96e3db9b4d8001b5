/*
 * No-op item-list callback, for when checkItems' optional list is ignored.
 */
package net.garnovan.android.support.ui.permissionsetup

import permissions.PermissionSetupItem

internal val EmptyItemsCallback: (List<PermissionSetupItem>) -> Unit = { }
