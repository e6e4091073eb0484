package app.weather.forecast;

import app.weather.entity.FloatEntity;

/**
 * Visibility reported by the provider, in km. Json: {"value":"10"}.
 */
public final class VisibilityEntity extends FloatEntity {
}
