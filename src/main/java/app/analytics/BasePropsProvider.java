/*
 * Lets the host supply the base properties for analytics events on each call.
 */
package app.analytics;

/**
 * Handed in by the host. snapshot returns a JSONObject of base event properties.
 */
public interface BasePropsProvider {
    Object snapshot();
}
