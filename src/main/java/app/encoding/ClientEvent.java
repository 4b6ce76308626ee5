/*
 * Holds, in final fields, the six parts that a ClientEventBuilder carries, copied once when the
 * object is constructed.
 */
package app.encoding;

import events.ClientEventBuilder;

public final class ClientEvent {
    public final SdkInfo sdkInfo;
    public final SessionInfo sessionInfo;
    public final AppInfo appInfo;
    public final DeviceInfo deviceInfo;
    public final NetworkInfo networkInfo;
    public final LogSource logSource;

    /**
     * Each builder field is cast to its concrete type, so a builder holding a value of another
     * type fails here with a ClassCastException; null fields stay null.
     */
    public ClientEvent(ClientEventBuilder clientEventBuilder) {
        this.sdkInfo = (SdkInfo) clientEventBuilder.sdkInfo;
        this.sessionInfo = (SessionInfo) clientEventBuilder.sessionInfo;
        this.appInfo = (AppInfo) clientEventBuilder.appInfo;
        this.deviceInfo = (DeviceInfo) clientEventBuilder.deviceInfo;
        this.networkInfo = (NetworkInfo) clientEventBuilder.networkInfo;
        this.logSource = (LogSource) clientEventBuilder.logSource;
    }
}
