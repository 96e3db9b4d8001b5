/*
 * Binds a fixed list of PermissionSetupItem objects into a RecyclerView. Each row shows the item's
 * message and one of three state labels, and a tap passes the row's current position and its item
 * to the caller's onClick. The adapter only reads the items. The label is set only in
 * onBindViewHolder, so after a permission is granted the caller must update the item and notify
 * the adapter before the row changes.
 */
package permissions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.garnovan.android.sshserver.R

/**
 * A row per permission with its message and state; a tap asks for it.
 */
class PermissionSetupAdapter(
    context: Context,
    private val items: List<PermissionSetupItem>,
    private val onClick: (Int, PermissionSetupItem) -> Unit
) : RecyclerView.Adapter<PermissionSetupAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val message: TextView = view.findViewById(R.id.permission_message)
        val state: TextView = view.findViewById(R.id.permission_state)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(inflater.inflate(R.layout.item_permission_setup, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.message.text = item.message
        // Granted is checked first, so a granted optional item reads as granted; only an ungranted
        // item shows optional or required.
        holder.state.setText(if (item.isGranted) R.string.permission_granted
            else if (item.isOptional) R.string.permission_optional else R.string.permission_required)
        // adapterPosition is read at tap time, so moves made after binding are reflected; during a
        // removal it can be RecyclerView.NO_POSITION (-1).
        holder.itemView.setOnClickListener { onClick(holder.adapterPosition, item) }
    }

    override fun getItemCount(): Int = items.size
}
