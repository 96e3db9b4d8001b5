/*
 * Lists active login sessions in a RecyclerView, showing for each session the user's full name and
 * username, the client IP, a connection count and the login time. The adapter holds the session
 * list and one date formatter created at construction. Each bind reads one ActiveSession by
 * position and fills the five text views of its holder.
 */
package app.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.log.LogManager;
import app.model.ActiveSession;

import net.garnovan.android.sshserver.R;

public class ActiveSessionAdapter extends RecyclerView.Adapter<ActiveSessionAdapter.ActiveSessionViewHolder> {

    private static final String tag = ActiveSessionAdapter.class.getSimpleName();
    private Context context;
    private List<ActiveSession> sessions;
    private final LayoutInflater inflater;
    /**
     * Shared by every bind; initFormatter creates it once instead of once per row.
     */
    private SimpleDateFormat dateFormat;

    public ActiveSessionAdapter(Context context, List<ActiveSession> sessions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        setSessions(sessions);
        initFormatter();
    }

    private void initFormatter() {
        LogManager.getLogger(tag).debug("initComponents");
        // The pattern gives month/day and 24-hour time with no year. Locale.US keeps digits and
        // separators the same whatever the device locale is.
        dateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
    }

    @NonNull
    @Override
    public ActiveSessionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.adapter_active_session, parent, false);
        return new ActiveSessionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ActiveSessionViewHolder holder, int position) {
        ActiveSession activeSession = this.sessions.get(position);

        // The connection count is inserted into the connections_number_wrapper format string.
        String connections = context.getString(R.string.connections_number_wrapper,
                activeSession.getConnectionCount());
        // SimpleDateFormat.format accepts a Date or a Number of epoch milliseconds, so
        // getLoginTime must return one of those.
        final String loggedInTime = this.dateFormat.format(activeSession.getLoginTime());
        holder.connections.setText(connections);
        holder.name.setText(activeSession.getUser().getFullName());
        holder.username.setText(activeSession.getUser().getUsername());
        holder.loggedInTime.setText(loggedInTime);
        holder.ip.setText(activeSession.getIp());
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A null argument is ignored and the current list stays. Only the reference is replaced, so
     * the caller must notify the adapter afterwards for the list to redraw.
     */
    public void setSessions(List<ActiveSession> activeSessions) {
        if (activeSessions != null) {
            this.sessions = activeSessions;
        }
    }

    static class ActiveSessionViewHolder extends RecyclerView.ViewHolder {

        private MaterialTextView name;
        private MaterialTextView username;
        private MaterialTextView loggedInTime;
        private MaterialTextView connections;
        private MaterialTextView ip;

        ActiveSessionViewHolder(View itemView) {
            super(itemView);
            TypedValue value = new TypedValue();
            // Gives each row the theme's selectable background for touch feedback.
            itemView.getContext().getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, value, true);
            itemView.setBackgroundResource(value.resourceId);
            ip = itemView.findViewById(R.id.tv_active_session_ip);
            connections = itemView.findViewById(R.id.tv_active_session_connections);
            name = itemView.findViewById(R.id.tv_active_session_name);
            username = itemView.findViewById(R.id.tv_active_session_username);
            loggedInTime = itemView.findViewById(R.id.tv_active_session_logged_in_time);
        }

    }

}
