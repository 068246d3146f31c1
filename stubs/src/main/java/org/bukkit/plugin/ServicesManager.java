// Stand-in for the Bukkit server API (no registry here serves it): services that plugins offer each other.
package org.bukkit.plugin;

/**
 * Bukkit's register also takes a ServicePriority, which this stub's lacks.
 */
public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin);

    /** The provider registered for {@code service}, or null. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
