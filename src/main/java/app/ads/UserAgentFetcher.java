/*
 * Reads the platform's default WebView user agent, hands it to the caller's consumer, then stores
 * it through the repository in a Cookie model under "userAgent". The consumer is always served
 * before the save step runs, so delivery never waits on persistence. Exceptions from either step
 * are caught and logged by type rather than rethrown.
 */
package app.ads;

import android.content.Context;
import android.util.AndroidRuntimeException;
import android.webkit.WebSettings;

import androidx.core.util.Consumer;

import com.vungle.warren.VungleLogger;
import com.vungle.warren.model.Cookie;

import storage.Database;
import storage.Repository;

public class UserAgentFetcher {
    private final String tag;
    private final Context context;
    private final Repository dao;

    public UserAgentFetcher(Context context, Repository dao) {
        this.tag = UserAgentFetcher.class.getSimpleName();
        this.context = context;
        this.dao = dao;
    }

    /**
     * An exception before the agent is read ends in consumer.accept(null). If saving fails after
     * the agent was delivered, the consumer is not called again. A WebView-related
     * AndroidRuntimeException is logged, not rethrown.
     */
    public void fetchUserAgent(Consumer<String> consumer) {
        String orgUserAgent = null;
        try {
            orgUserAgent = WebSettings.getDefaultUserAgent(context);
            consumer.accept(orgUserAgent);
            saveUserAgent(orgUserAgent);
        } catch (Exception e) {
            if (e instanceof Database.DatabaseException) {
                VungleLogger.d(tag, "Ran into database issue");
            }

            if (e instanceof AndroidRuntimeException) {
                VungleLogger.d(tag, "WebView could be missing here");
            }

            // A non-null value means the consumer already received the agent, so only a failed
            // read leads to null being delivered instead.
            if (orgUserAgent == null) {
                consumer.accept(null);
            }
        }
    }

    private void saveUserAgent(String orgUserAgent) {
        Cookie model = new Cookie("userAgent");
        model.putValue("userAgent", orgUserAgent);
        dao.save(model);
    }
}
