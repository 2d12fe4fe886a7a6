// Stand-in for the Google Cast SDK (play-services-cast, 9.x API shape): written from the calls in this project.
package com.google.android.gms.cast;

public final class ApplicationMetadata {

    private final String applicationId;
    private final String name;

    public ApplicationMetadata(String applicationId, String name) {
        this.applicationId = applicationId;
        this.name = name;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getName() {
        return this.name;
    }
}
