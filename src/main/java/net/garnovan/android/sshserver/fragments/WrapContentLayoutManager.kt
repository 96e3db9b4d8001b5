/*
 * Linear layout manager whose default child params wrap both width and height of each item; it is
 * built without a context.
 */
package net.garnovan.android.sshserver.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class WrapContentLayoutManager: LinearLayoutManager(null) {
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams
        = RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT)
}
