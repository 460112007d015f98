// Stand-in for Simple Voice Chat's event fired when the voice server stops.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent extends ServerEvent {
}
