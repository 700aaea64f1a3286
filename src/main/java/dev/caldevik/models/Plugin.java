/*
 * Carries one plug-in's metadata as public final fields set once by the constructor; the core
 * reads the name and version for listings and the other fields for the detail view. The lists are
 * stored as passed, so the caller's list objects are shared with this instance.
 */
package dev.caldevik.models;

import java.util.List;

/** A plug-in of the server; every value but name, version and enabled may be null. */
public final class Plugin {

    public final String name;
    public final String version;
    public final boolean enabled;
    public final String description;
    public final List<String> authors;
    public final String website;
    public final String main;
    public final String apiVersion;
    public final List<String> depends;
    public final List<String> softDepends;
    public final List<String> loadBefore;

    /**
     * No argument is checked; a null name or version would fail later where the core calls
     * equalsIgnoreCase on the name.
     */
    public Plugin(String name, String version, boolean enabled, String description,
            List<String> authors, String website, String main, String apiVersion,
            List<String> depends, List<String> softDepends, List<String> loadBefore) {
        this.name = name;
        this.version = version;
        this.enabled = enabled;
        this.description = description;
        this.authors = authors;
        this.website = website;
        this.main = main;
        this.apiVersion = apiVersion;
        this.depends = depends;
        this.softDepends = softDepends;
        this.loadBefore = loadBefore;
    }
}
