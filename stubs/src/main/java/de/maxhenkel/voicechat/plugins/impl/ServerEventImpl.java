// Stand-in for Simple Voice Chat's server event base: the API and a cancelled flag.
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.ServerEvent;

public abstract class ServerEventImpl implements ServerEvent {
    private final VoicechatServerApi api;
    private boolean cancelled;

    protected ServerEventImpl(VoicechatServerApi api) {
        this.api = api;
    }

    @Override
    public VoicechatServerApi getVoicechat() {
        return api;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public boolean cancel() {
        cancelled = true;
        return true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
