/*
 * Shows SFTP log entries in a RecyclerView. Lists passed to submitList are diffed off the main
 * thread by an AsyncListDiffer, and every count, bind and click lookup reads differ.currentList.
 * Each row shows the user, the address and the time, a result coloured by packet status, a
 * direction arrow, and the command with its arguments. The row and its delete button report only
 * the adapter position, and the adapter resolves that position back to a log before calling the
 * matching constructor callback.
 */
package app.log

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.model.SftpLog
import app.ssh.SftpPath
import app.ssh.SftpStatus
import com.google.android.material.textview.MaterialTextView
import net.garnovan.android.sshserver.R

class SftpLogAdapter(
    private val context: Context,
    private val callback: (index: Int, log: SftpLog) -> Unit,
    private val deleteCallback: (index: Int, log: SftpLog) -> Unit
): RecyclerView.Adapter<SftpLogAdapter.LogViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * These colours are resolved once here rather than on every bind, and the two tint lists are
     * shared by all rows.
     */
    private val okColor = ContextCompat.getColor(context, R.color.log_ok)
    private val failedColor = ContextCompat.getColor(context, R.color.log_failed)
    private val greenColors = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.green_600))
    private val blueColors = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue_500))

    private val diffCallback = SftpLogDiffCallback()
    /**
     * Passing this adapter lets the differ send item inserts, removals and changes straight to it
     * after each diff.
     */
    private val differ = AsyncListDiffer(this, diffCallback)

    override fun getItemCount(): Int = differ.currentList.size
    /**
     * Ids are plain positions, so an id does not follow a log when the list shifts.
     */
    override fun getItemId(position: Int): Long = position.toLong()


    class LogViewHolder(
        itemView: View,
        private val onItemClick: (position: Int) -> Unit,
        private val onDeleteClick: (position: Int) -> Unit
    ):
        RecyclerView.ViewHolder(itemView) {

        private val actionButton: AppCompatImageButton = itemView.findViewById(R.id.image_view)
        val usernameView: MaterialTextView = itemView.findViewById(R.id.text_view_username)
        val ipView: MaterialTextView = itemView.findViewById(R.id.text_view_ip)
        val timeView: MaterialTextView = itemView.findViewById(R.id.text_view_time)
        val resultView: MaterialTextView = itemView.findViewById(R.id.text_view_result)
        val inOutIcon: AppCompatImageView = itemView.findViewById(R.id.image_view_in_out)
        val commandView: MaterialTextView = itemView.findViewById(R.id.text_view_command)
        val commandValueView: MaterialTextView = itemView.findViewById(R.id.text_view_command_value)

        init {
            val typedValue = TypedValue()
            itemView.context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground, typedValue, true
            )
            itemView.setBackgroundResource(typedValue.resourceId)
            itemView.setOnClickListener {
                // adapterPosition can be NO_POSITION (-1) while the row is being removed. The
                // getOrNull lookup then finds nothing and skips the callback.
                onItemClick(adapterPosition)
            }
            actionButton.setOnClickListener {
                onDeleteClick(adapterPosition)
            }
        }

    }

    class SftpLogDiffCallback: DiffUtil.ItemCallback<SftpLog>() {

        /**
         * Two logs are the same item when their result fields, the row keys, match; their contents
         * are the same when every logged field matches.
         */
        override fun areItemsTheSame(oldSftpLog: SftpLog, newSftpLog: SftpLog): Boolean {
            return oldSftpLog.result == newSftpLog.result
        }

        override fun areContentsTheSame(oldSftpLog: SftpLog, newSftpLog: SftpLog): Boolean {
            return oldSftpLog == newSftpLog
        }

    }

    override fun onBindViewHolder(viewHolder: LogViewHolder, position: Int) {
        val log = differ.currentList[position]
        viewHolder.usernameView.text = log.username
        viewHolder.ipView.text = log.ip
        viewHolder.timeView.text = log.timestamp
        // SSH_FX_EOF also counts as success, because end of file is the normal end of a read or of
        // a directory listing.
        val isResultOk = (log.packetStatus == SftpStatus.SSH_FX_OK.value || log.packetStatus == SftpStatus.SSH_FX_EOF.value)
        viewHolder.resultView.text = context.getString(
            if (isResultOk) R.string.format_log_result_ok else R.string.format_log_result_failed,
            log.packetStatus
        )
        viewHolder.resultView.setTextColor(
            if (isResultOk) okColor else failedColor
        )
        // An inOut value of 0 gets a right arrow tinted green. Any other value gets a left arrow
        // tinted blue.
        viewHolder.inOutIcon.setImageResource(
            if (log.inOut == 0)
                R.drawable.ic_keyboard_arrow_right
            else
                R.drawable.ic_keyboard_arrow_left
        )
        ImageViewCompat.setImageTintList(
            viewHolder.inOutIcon,
            if (log.inOut == 0)
                greenColors
            else
                blueColors
        )
        viewHolder.commandView.text = SftpPath.getNamePath(SftpPath.from(log.type))
        // If only arg1 is present, it is shown alone. If arg2 is present, both are formatted, and
        // arg1 may be null in that case. If both are blank, the text is empty.
        val arg = if (!(log.arg1.isNullOrBlank() && log.arg2.isNullOrBlank())) {
            if (log.arg2.isNullOrBlank()) {
                log.arg1?:""
            } else {
                context.getString(R.string.format_log_args, log.arg1, log.arg2)
            }
        } else {
            ""
        }
        // Arguments longer than 255 characters are cut to their first 255 characters and wrapped
        // in the cut-off format. For example, a 300-character path shows only its first 255
        // characters.
        viewHolder.commandValueView.text =
            if (arg.length > 255) {
                val cutText = arg.substring(0, 255)
                context.getString(R.string.format_log_args_cut_off, cutText)
            } else {
                arg
            }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): LogViewHolder {
        val view = inflater.inflate(R.layout.adapter_log, viewGroup, false)
        return LogViewHolder(
            view,
            { position -> differ.currentList.getOrNull(position)?.let { callback(position, it) } },
            { position -> differ.currentList.getOrNull(position)?.let { deleteCallback(position, it) } }
        )
    }

    fun submitList(data: List<SftpLog>, callback: () -> Unit) {
        // The callback runs once the diff result has been applied to the adapter. If a newer list
        // is submitted before then, this one is superseded and AsyncListDiffer never calls its
        // callback.
        differ.submitList(data) {
            callback()
        }
    }

}
