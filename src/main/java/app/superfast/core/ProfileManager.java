/*
 * Keeps a static, process-wide registry of profiles keyed by the string form of each profile's
 * random UUID.
 */
package app.superfast.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The VPN profiles, by UUID.
 */
public class ProfileManager {
    public static final Map<String, Profile> mProfiles = new HashMap<>();

    public static Profile create(String server) {
        Profile profile = new Profile(server);
        // Each call makes a new UUID, so creating twice for one server gives two entries.
        mProfiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static Profile get(String uuid) {
        // An unknown or null uuid gives null, which onStartCommand treats as nothing to start.
        return mProfiles.get(uuid);
    }

    public static class Profile {
        public final String server;
        private final UUID uuid = UUID.randomUUID();

        Profile(String server) {
            this.server = server;
        }

        public UUID getUUID() {
            return uuid;
        }
    }
}
