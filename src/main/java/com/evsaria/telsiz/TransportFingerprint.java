/*
 * Captures a channel configuration's connection settings and ICE server list as a fixed value, so
 * two configurations can be compared with equals or used as hash keys. The constructor copies each
 * scalar field and wraps each ICE server in an ItemSnapshot that holds its own copy of the URL
 * list. Later changes to the source config therefore do not change a fingerprint already taken.
 * equals and hashCode cover the same eleven fields.
 */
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
    private final String mediaSessionId;
    private final boolean listenOnly;
    private final String wsUrl;
    private final String aor;
    private final String authUsername;
    private final String authPassword;
    private final String domain;
    private final String bindingUrl;
    private final String bindingApiKey;
    /**
     * ItemSnapshot elements in config order; the unmodifiable wrapper blocks changes made through
     * this field.
     */
    private final List entries;
    private final long gatheringDeadlineMillis;

    private TransportFingerprint(NativeRtcEngine.ChannelConfig config) {
        mediaSessionId = config.mediaSessionId;
        listenOnly = config.listenOnly;
        wsUrl = config.wsUrl;
        aor = config.aor;
        authUsername = config.authUsername;
        authPassword = config.authPassword;
        domain = config.domain;
        bindingUrl = config.bindingUrl;
        bindingApiKey = config.bindingApiKey;
        gatheringDeadlineMillis = config.gatheringDeadlineMillis;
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
        // The order of ICE servers matters, because List.equals compares elements pairwise. The
        // same servers in a different order count as a change.
        return listenOnly == item.listenOnly && gatheringDeadlineMillis == item.gatheringDeadlineMillis
                && mediaSessionId.equals(item.mediaSessionId) && wsUrl.equals(item.wsUrl)
                && aor.equals(item.aor) && authUsername.equals(item.authUsername)
                && authPassword.equals(item.authPassword) && domain.equals(item.domain)
                && bindingUrl.equals(item.bindingUrl) && bindingApiKey.equals(item.bindingApiKey)
                && entries.equals(item.entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mediaSessionId, listenOnly, wsUrl, aor, authUsername, authPassword,
                domain, bindingUrl, bindingApiKey, entries, gatheringDeadlineMillis);
    }

    private static final class ItemSnapshot {
        final List urls;
        final String username;
        final String credential;

        ItemSnapshot(NativeRtcEngine.IceServerSpec spec) {
            // The URLs are copied, so the snapshot does not follow later edits to spec.urls.
            urls = Collections.unmodifiableList(new ArrayList<>(spec.urls));
            username = spec.username;
            credential = spec.credential;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ItemSnapshot)) return false;
            ItemSnapshot item = (ItemSnapshot) other;
            // username and credential go through Objects.equals, so two null values match.
            return urls.equals(item.urls) && Objects.equals(username, item.username)
                    && Objects.equals(credential, item.credential);
        }

        @Override
        public int hashCode() {
            return Objects.hash(urls, username, credential);
        }
    }
}
