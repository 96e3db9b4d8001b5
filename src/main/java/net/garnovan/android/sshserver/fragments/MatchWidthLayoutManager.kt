/*
 * Linear layout manager whose default child params fill the RecyclerView's width and wrap their
 * height; it is built without a context.
 */
package net.garnovan.android.sshserver.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class MatchWidthLayoutManager: LinearLayoutManager(null) {
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams 
        = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
}
