/*
 * Returns a configuration value by name, untyped, so callers must cast it.
 */
package com.garsanex.android.island.services;

public interface ConfigService {

    Object get(String name);
}
