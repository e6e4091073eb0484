package app.weather.forecast;

import app.weather.entity.FloatEntity;

/**
 * Visibility reported by the provider, in meters. Json: {"value":"10000"}.
 */
public final class VisibilityEntity extends FloatEntity {
}
