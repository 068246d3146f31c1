// Stand-in for the LuckPerms plugin (not served here; its API, net.luckperms:api, is): a plugin named
// LuckPerms that offers an in-memory net.luckperms.api.LuckPerms through the ServicesManager and
// LuckPermsProvider. It answers only the calls BlazeVip makes (users, group lookup, inheritance
// nodes); any other call throws. Group memberships are kept for as long as the server runs.
package standin.luckperms;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeBuilderRegistry;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

import standin.server.StandInServer;

public final class LuckPermsStandIn extends JavaPlugin {

    private final Set<String> groups;
    /** Saved group memberships by player. */
    private final Map<UUID, List<InheritanceNode>> saved = new ConcurrentHashMap<>();

    private LuckPermsStandIn(Collection<String> groups) {
        this.groups = groups.stream().map(g -> g.trim().toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
    }

    /** Adds the stand-in to {@code server}, with {@code groups} as the groups that exist. */
    public static LuckPermsStandIn install(StandInServer server, Collection<String> groups) {
        LuckPermsStandIn lp = new LuckPermsStandIn(groups);
        server.add(lp, new PluginDescriptionFile(Map.of("name", "LuckPerms", "version", "5.4-stand-in",
                "main", LuckPermsStandIn.class.getName())));
        return lp;
    }

    @Override
    public void onEnable() {
        LuckPerms api = answering(LuckPerms.class, Map.of(
                "getUserManager", a -> userManager(),
                "getGroupManager", a -> answering(GroupManager.class, Map.of("loadGroup",
                        g -> CompletableFuture.completedFuture(groups.contains(((String) g[0]).toLowerCase(Locale.ROOT))
                                ? Optional.of(answering(Group.class, Map.of("getName", x -> g[0])))
                                : Optional.empty()))),
                "getMessagingService", a -> Optional.empty(),
                "getNodeBuilderRegistry", a -> answering(NodeBuilderRegistry.class,
                        Map.of("forInheritance", x -> inheritanceBuilder()))));
        getServer().getServicesManager().register(LuckPerms.class, api, this);
        try {
            // LuckPerms itself registers its API here; InheritanceNode.builder reads it back.
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, api);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register with LuckPermsProvider", e);
        }
        getLogger().info("Stand-in LuckPerms enabled; groups: " + String.join(", ", groups));
    }

    private UserManager userManager() {
        return answering(UserManager.class, Map.of(
                "lookupUniqueId", a -> {
                    // Only players online on this server are found, and an offline name gives
                    // null; LuckPerms also finds users saved in its storage who are not online.
                    Player p = Bukkit.getPlayerExact((String) a[0]);
                    return CompletableFuture.completedFuture(p == null ? null : p.getUniqueId());
                },
                "loadUser", a -> CompletableFuture.completedFuture(user((UUID) a[0])),
                "saveUser", a -> {
                    User u = (User) a[0];
                    @SuppressWarnings("unchecked")
                    List<InheritanceNode> nodes = new ArrayList<>((Collection<InheritanceNode>) (Collection<?>) u.getNodes());
                    saved.put(u.getUniqueId(), nodes);
                    getLogger().info("saved " + u.getUniqueId() + ": " + nodes);
                    return CompletableFuture.completedFuture(null);
                }));
    }

    /** A loaded user: a copy of the saved memberships, written back by saveUser. */
    private User user(UUID id) {
        List<InheritanceNode> nodes = new ArrayList<>(saved.getOrDefault(id, List.of()));
        // add answers SUCCESS and keeps a second copy when the user already holds an equal node,
        // where LuckPerms answers FAIL_ALREADY_HAS and leaves the node map unchanged.
        NodeMap data = answering(NodeMap.class, Map.of(
                "add", a -> nodes.add((InheritanceNode) a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL,
                "remove", a -> nodes.remove(a[0]) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS));
        return answering(User.class, Map.of(
                "getUniqueId", a -> id,
                "getNodes", a -> List.copyOf(nodes),
                "data", a -> data));
    }

    private InheritanceNode.Builder inheritanceBuilder() {
        String[] group = new String[1];
        Instant[] expiry = new Instant[1];
        InheritanceNode.Builder[] self = new InheritanceNode.Builder[1];
        // value(..) is ignored, so value(false) still builds a granting node, unlike LuckPerms,
        // where it makes a negated one; expiry reads its first argument only as a long count of
        // epoch seconds.
        self[0] = answering(InheritanceNode.Builder.class, Map.of(
                "group", a -> {
                    group[0] = (String) a[0];
                    return self[0];
                },
                "value", a -> self[0],
                "expiry", a -> {
                    expiry[0] = Instant.ofEpochSecond((Long) a[0]);
                    return self[0];
                },
                "build", a -> node(group[0], expiry[0])));
        return self[0];
    }

    private static InheritanceNode node(String group, Instant expiry) {
        return answering(InheritanceNode.class, Map.of(
                "getGroupName", a -> group,
                "hasExpiry", a -> expiry != null,
                "hasExpired", a -> expiry != null && !expiry.isAfter(Instant.now()),
                "getExpiry", a -> expiry,
                "getContexts", a -> answering(ImmutableContextSet.class, Map.of("isEmpty", x -> true)),
                "toString", a -> group + (expiry == null ? " (permanent)" : " until " + expiry)));
    }

    /** An object of {@code type} that answers the named methods and throws on any other. */
    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, args) -> {
            Function<Object[], Object> answer = answers.get(m.getName());
            if (answer != null) return answer.apply(args == null ? new Object[0] : args);
            return switch (m.getName()) {
                // Proxies equal only themselves, while LuckPerms nodes compare by value, so
                // NodeMap.remove here succeeds only with the very node object the user holds and
                // gives FAIL_LACKS for a newly built equal node.
                case "equals" -> self == args[0];
                case "hashCode" -> System.identityHashCode(self);
                case "toString" -> "stand-in " + type.getSimpleName();
                default -> throw new UnsupportedOperationException(
                        "the LuckPerms stand-in does not answer " + type.getSimpleName() + "." + m.getName());
            };
        });
    }
}
