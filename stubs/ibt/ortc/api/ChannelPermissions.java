// Stand-in for the realtime messaging service's channel permissions.
package ibt.ortc.api;

public enum ChannelPermissions { Read, Write }
