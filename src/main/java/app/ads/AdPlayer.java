/*
 * Contract for an ad player: ad identity and content, readiness and lifecycle flags, mute control,
 * and a user agent delivered through a consumer.
 */
package app.ads;

import androidx.core.util.Consumer;

import com.vungle.warren.model.Advertisement;

public interface AdPlayer {
    String getAdId();
    Advertisement getAdUnit();
    String getAdTitle();
    double getDuration();
    boolean isReady();
    boolean isEnabled();
    boolean isSkippable();
    boolean isPrepared();
    boolean isClosed();
    String getAdMarkup();
    void setMuted(boolean mute);
    void requestUserAgent(Consumer<String> userAgentConsumer);
}
