// Stand-in for the realtime messaging library's entry point and its authentication service, in
// process: records which channels (exact names or "prefix*" patterns) a token may use, and for how long.
package ibt.ortc.api;

import ibt.ortc.extensibility.OrtcFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Ortc {
    // application key -> token -> channel pattern -> permissions; an application key with no entry needs no authentication
    private static final Map<String, Map<String, Map<String, List<ChannelPermissions>>>> grants = new HashMap<>();
    private static final Map<String, Long> expiries = new HashMap<>();

    public OrtcFactory loadOrtcFactory(String name) {
        if (!"IbtRealtimeSJ".equals(name))
            throw new IllegalArgumentException("Unknown ORTC factory: " + name);
        return new OrtcFactory();
    }

    /**
     * The url, isCluster and isPrivate arguments are ignored, and nothing goes over the network:
     * the grant stays in this process, where the library's call sends it to the authentication
     * server.
     */
    public static synchronized boolean saveAuthentication(String url, boolean isCluster, String authToken, boolean isPrivate,
            String appKey, int ttl, String privateKey, HashMap<String, LinkedList<ChannelPermissions>> permissions) {
        if (authToken == null || privateKey == null || privateKey.isEmpty())
            throw new IllegalArgumentException("A token and the private key are needed to authenticate");
        Map<String, Map<String, List<ChannelPermissions>>> tokens = grants.get(appKey);
        if (tokens == null)
            grants.put(appKey, tokens = new HashMap<>());
        tokens.put(authToken, new HashMap<String, List<ChannelPermissions>>(permissions));
        expiries.put(appKey + "\n" + authToken, System.currentTimeMillis() + ttl * 1000L);
        return true;
    }

    public static synchronized boolean allows(String appKey, String authToken, String channel, ChannelPermissions permission) {
        Map<String, Map<String, List<ChannelPermissions>>> tokens = grants.get(appKey);
        if (tokens == null)
            return true;
        Map<String, List<ChannelPermissions>> channels = tokens.get(authToken);
        if (channels == null || expiries.get(appKey + "\n" + authToken) < System.currentTimeMillis())
            return false;
        for (Map.Entry<String, List<ChannelPermissions>> entry : channels.entrySet()) {
            String pattern = entry.getKey();
            boolean matches = pattern.endsWith("*") ? channel.startsWith(pattern.substring(0, pattern.length() - 1)) : channel.equals(pattern);
            if (matches && entry.getValue().contains(permission))
                return true;
        }
        return false;
    }
}
