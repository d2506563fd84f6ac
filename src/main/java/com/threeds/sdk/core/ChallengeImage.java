/*
 * Reduces an image object of density-keyed URLs to the one URL to show, which is the densest
 * non-empty string among medium, high and extraHigh.
 */
package com.threeds.sdk.core;

import com.google.gson.JsonElement;

/**
 * An image object of URLs, one a screen density.
 */
public final class ChallengeImage {

    private static final String[] DENSITIES = {"medium", "high", "extraHigh"};

    private final String image;

    private ChallengeImage(final String image) {
        this.image = image;
    }

    // Null for anything that is not an object.
    public static ChallengeImage fromJson(final JsonElement json) {
        if (json == null || !json.isJsonObject()) {
            return null;
        }
        String image = null;
        // The loop walks DENSITIES in order and each hit overwrites image, so with medium and high
        // both present, high is kept whatever the JSON order.
        for (String density : DENSITIES) {
            JsonElement url = json.getAsJsonObject().get(density);
            if (url != null && url.isJsonPrimitive() && !url.getAsString().isEmpty()) {
                image = url.getAsString();
            }
        }
        return new ChallengeImage(image);
    }

    // The URL of the highest density present, or null when there is none.
    public String getImage() {
        return image;
    }
}
