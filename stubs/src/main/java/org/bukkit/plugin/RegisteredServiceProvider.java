// Stand-in for the Bukkit server API (no registry here serves it): one registered service.
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {

    private final T provider;
    private final Plugin plugin;

    /**
     * Bukkit's constructor also takes the service class and a ServicePriority.
     */
    public RegisteredServiceProvider(T provider, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() {
        return provider;
    }

    /** The plugin that registered it. */
    public Plugin getPlugin() {
        return plugin;
    }
}
