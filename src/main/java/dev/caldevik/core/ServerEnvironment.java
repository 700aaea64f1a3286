package dev.caldevik.core;

/** The software that runs the plug-in; a proxy knows no game or API version and gives null. */
public final class ServerEnvironment {

    public final String name;
    public final String version;
    public final String minecraftVersion;
    public final String apiVersion;

    public ServerEnvironment(String name, String version, String minecraftVersion, String apiVersion) {
        this.name = name;
        this.version = version;
        this.minecraftVersion = minecraftVersion;
        this.apiVersion = apiVersion;
    }
}
