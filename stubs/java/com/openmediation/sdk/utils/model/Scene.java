// Stand-in for the OpenMediation ad mediation SDK (not served): the placement scene an ad shows in.
package com.openmediation.sdk.utils.model;

public class Scene {
    private final String name;

    public Scene(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Scene{" + name + "}";
    }
}
