package com.evsaria.telsiz;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Value snapshot of a channel configuration, including its ICE servers,
 * compared to detect configuration changes.
 */
final class TransportFingerprint {
    private final String name;
    private final boolean enabled;
    private final String source;
    private final String target;
    private final String route;
    private final String profile;
    private final String label;
    private final String tag;
    private final String owner;
    /**
     * Unmodifiable, so the snapshot cannot change after it is taken; it keeps the order of
     * config.iceServers, so reordered servers compare unequal.
     */
    private final List entries;
    private final long timestamp;

    private TransportFingerprint(NativeRtcEngine.ChannelConfig config) {
        name = config.mediaSessionId;
        enabled = config.listenOnly;
        source = config.wsUrl;
        target = config.aor;
        route = config.authUsername;
        profile = config.authPassword;
        label = config.domain;
        tag = config.bindingUrl;
        owner = config.bindingApiKey;
        // Part of equality, so a changed deadline alone counts as a configuration change.
        timestamp = config.gatheringDeadlineMillis;
        List list = new ArrayList<>();
        for (NativeRtcEngine.IceServerSpec spec : config.iceServers) {
            list.add(new ItemSnapshot(spec));
        }
        entries = Collections.unmodifiableList(list);
    }

    static TransportFingerprint create(NativeRtcEngine.ChannelConfig config) {
        return new TransportFingerprint(config);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TransportFingerprint)) return false;
        TransportFingerprint item = (TransportFingerprint) other;
        return enabled == item.enabled && timestamp == item.timestamp
                && name.equals(item.name) && source.equals(item.source)
                && target.equals(item.target) && route.equals(item.route)
                && profile.equals(item.profile) && label.equals(item.label)
                && tag.equals(item.tag) && owner.equals(item.owner)
                && entries.equals(item.entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, enabled, source, target, route, profile,
                label, tag, owner, entries, timestamp);
    }

    /**
     * One ICE server; its URL list is copied so later edits to the spec do not alter the snapshot.
     */
    private static final class ItemSnapshot {
        final List values;
        final String value;
        final String key;

        ItemSnapshot(NativeRtcEngine.IceServerSpec spec) {
            values = Collections.unmodifiableList(new ArrayList<>(spec.urls));
            value = spec.username;
            key = spec.credential;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ItemSnapshot)) return false;
            ItemSnapshot item = (ItemSnapshot) other;
            // Username and credential may be null and compare with Objects.equals; the URL list
            // must not be null.
            return values.equals(item.values) && Objects.equals(value, item.value)
                    && Objects.equals(key, item.key);
        }

        @Override
        public int hashCode() {
            return Objects.hash(values, value, key);
        }
    }
}
