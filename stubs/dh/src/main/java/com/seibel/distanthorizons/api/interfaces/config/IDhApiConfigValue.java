// Stand-in for Distant Horizons' API config value: a setting read and written through the API.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfigValue<T> {
    T getValue();

    void setValue(T value);
}
