/*
 * Collects the settings for one ad request through a fluent builder and exposes them read-only
 * once built. Callers chain adUnitId, location and keywords on a Builder, then call build, which
 * copies the builder's three fields into a new instance, so later setter calls on that builder do
 * not change it.
 */
package com.cybevik.ads.mopub;

import android.location.Location;
import android.text.TextUtils;

import java.util.EnumSet;

public class AdRequestParams {

    private final String adUnitId;
    private final Location location;
    private final EnumSet<?> keywords;

    private AdRequestParams(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.location = builder.location;
        this.keywords = builder.keywords;
    }

    public final String getAdUnitId() {
        return adUnitId;
    }

    public final Location getLocation() {
        return location;
    }

    /**
     * Joins each keyword's toString with commas in the set's iteration order, so a set {A, B}
     * gives "A,B"; with no keywords set this returns an empty string, not null.
     */
    public final String getKeywords() {
        return keywords != null ? TextUtils.join(",", keywords.toArray()) : "";
    }

    public final static class Builder {
        private String adUnitId;
        private Location location;
        private EnumSet<?> keywords;

        public final Builder adUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public final Builder location(Location location) {
            this.location = location;
            return this;
        }

        public final Builder keywords(EnumSet<?> keywords) {
            this.keywords = keywords;
            return this;
        }

        /**
         * Fields never set stay null in the result, since nothing is checked here.
         */
        public final AdRequestParams build() {
            return new AdRequestParams(this);
        }
    }

}
