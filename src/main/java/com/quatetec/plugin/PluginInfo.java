package com.quatetec.plugin;

/**
 * The plug-in's own version.
 */
public class PluginInfo {
    public static final int version = 1;
}
