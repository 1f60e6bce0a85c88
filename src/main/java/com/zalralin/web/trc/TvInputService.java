package com.zalralin.web.trc;

/**
 * TV input service that provides no sessions.
 */
public class TvInputService extends android.media.tv.TvInputService {

    @Override
    public Session onCreateSession(String inputId) {
        // No session is created for any input, so selecting a channel here plays nothing.
        return null;
    }
}
