package cz.syriria.blazevip;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;

import org.bukkit.Server;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Executes LuckPerms actions through the LuckPerms API.
 *
 * <p>Only global memberships (inheritance nodes without any context) are read and written.
 * <ul>
 *   <li><b>GROUP_ADD</b> – decided by {@link ExpiryMerge}: an equal-or-better membership is kept;
 *       otherwise every current global membership of the group is removed and the new node added.</li>
 *   <li><b>GROUP_REMOVE</b> – removes every current global membership of that group.</li>
 * </ul>
 *
 * <p>All changes are persisted with a single {@code saveUser} at the end; any failure throws.
 */
final class LuckPermsActions implements NativeActionExecutor {

    /** One deadline for the whole sequence of LuckPerms calls. */
    private static final long TIMEOUT_MILLIS = 10_000L;

    private final LuckPerms lp;
    private final Logger log;
    private final boolean lookupByName;

    private LuckPermsActions(LuckPerms lp, Logger log, boolean lookupByName) {
        this.lp = lp;
        this.log = log;
        this.lookupByName = lookupByName;
    }

    /** Returns an executor, or {@code null} if the LuckPerms API service is not registered. */
    static NativeActionExecutor create(Server server, Logger log, boolean lookupByName) {
        RegisteredServiceProvider<LuckPerms> rsp =
            server.getServicesManager().getRegistration(LuckPerms.class);
        if (rsp == null) {
            return null;
        }
        return new LuckPermsActions(rsp.getProvider(), log, lookupByName);
    }

    @Override
    public void execute(List<NativeAction> actions, UUID playerUuid, String playerName) throws Exception {
        // One deadline shared by every await below; each call only gets the time earlier calls
        // left.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TIMEOUT_MILLIS);
        UserManager users = lp.getUserManager();

        // Use the delivered UUID unless lookup by name is configured or no UUID was given.
        UUID uuid = lookupByName || playerUuid == null ? null : playerUuid;
        if (uuid == null) {
            if (playerName == null) {
                throw new IllegalStateException("no player name to look up in LuckPerms");
            }
            // A null result means LuckPerms has no record of this name.
            uuid = await(users.lookupUniqueId(playerName), deadline, "lookupUniqueId");
            if (uuid == null) {
                throw new IllegalStateException("player '" + playerName
                    + "' is unknown to LuckPerms (never joined this server)");
            }
        }
        // Check every added group exists BEFORE touching the user, so a bad group aborts the
        // whole delivery before any node is written.
        for (NativeAction a : actions) {
            if (a.type() == NativeAction.Type.LUCKPERMS_GROUP_ADD) {
                // Only ADD groups are checked; removing a group that does not exist just removes
                // nothing.
                Optional<Group> g = await(lp.getGroupManager().loadGroup(a.group()), deadline, "loadGroup");
                if (g == null || g.isEmpty()) {
                    throw new IllegalStateException("LuckPerms group '" + a.group() + "' does not exist");
                }
            }
        }

        User user = await(users.loadUser(uuid, playerName), deadline, "loadUser");
        if (user == null) {
            throw new IllegalStateException("LuckPerms returned no user for " + uuid);
        }

        // One now for every action, so all ADD decisions in a delivery use the same instant.
        Instant now = Instant.now();
        for (NativeAction a : actions) {
            // Actions apply in delivery order to the same user object, so a later REMOVE of a
            // group undoes an earlier ADD before the save.
            switch (a.type()) {
                case LUCKPERMS_GROUP_ADD -> add(user, a, now);
                case LUCKPERMS_GROUP_REMOVE -> remove(user, a.group());
            }
        }

        // One save for all mutations above.
        await(users.saveUser(user), deadline, "saveUser");
        try {
            // Publishing the update is optional; with no messaging service nothing is pushed.
            lp.getMessagingService().ifPresent(ms -> ms.pushUserUpdate(user));
        } catch (RuntimeException e) {
            // The change is already saved; a failed publish is non-fatal.
            log.warning("LuckPerms pushUserUpdate failed (change is saved): " + e.getMessage());
        }
    }

    private void add(User user, NativeAction a, Instant now) {
        // Resolve existing global group memberships only; the latest unexpired expiry wins.
        boolean hasPermanent = false;
        Instant latestTemp = null;
        for (InheritanceNode n : globalMemberships(user, a.group())) {
            // An expired temporary is ignored for the decision but is still removed below if a
            // write happens.
            if (!n.hasExpiry()) {
                hasPermanent = true;
            } else if (!n.hasExpired()) {
                Instant e = n.getExpiry();
                if (e != null && (latestTemp == null || e.isAfter(latestTemp))) latestTemp = e;
            }
        }

        ExpiryMerge.Decision d = ExpiryMerge.decide(hasPermanent, latestTemp, a.expiresAt(), now);
        if (d.kind() == ExpiryMerge.Kind.NOOP) {
            log.info("LuckPerms: " + user.getUniqueId() + " group '" + a.group() + "' unchanged ("
                + d.reason() + ")");
            return;
        }

        // Replace: remove every current global membership of this group before adding the
        // desired node, so no stale temporary node remains beside the new one.
        for (InheritanceNode n : globalMemberships(user, a.group())) {
            user.data().remove(n);
        }
        InheritanceNode.Builder b = InheritanceNode.builder(a.group()).value(true);
        if (d.kind() == ExpiryMerge.Kind.SET_TEMPORARY) {
            // The expiry was already rounded up to a whole second, so taking epoch seconds loses
            // nothing.
            b.expiry(d.expiry().getEpochSecond());
        }
        DataMutateResult r = user.data().add(b.build());
        // Throwing here skips the saveUser call in execute.
        if (!r.wasSuccessful()) {
            throw new IllegalStateException("LuckPerms refused to add group '" + a.group() + "': " + r);
        }
        log.info("LuckPerms: " + user.getUniqueId() + " group '" + a.group() + "' → "
            + (d.expiry() == null ? "permanent" : "until " + d.expiry()));
    }

    private void remove(User user, String group) {
        List<InheritanceNode> nodes = globalMemberships(user, group);
        for (InheritanceNode n : nodes) {
            user.data().remove(n);
        }
        log.info("LuckPerms: " + user.getUniqueId() + " group '" + group + "' removed ("
            + nodes.size() + " node(s))");
    }

    /** The user's inheritance nodes for {@code group} (case-insensitive) that carry no context. */
    private static List<InheritanceNode> globalMemberships(User user, String group) {
        List<InheritanceNode> out = new ArrayList<>();
        for (InheritanceNode n : user.getNodes(NodeType.INHERITANCE)) {
            // Case is ignored, so nodes stored under a differently cased group name are found and
            // replaced too.
            if (!n.getGroupName().equalsIgnoreCase(group)) continue;
            // Nodes with any context, such as a server or world, are left untouched.
            if (n.getContexts().isEmpty()) out.add(n);
        }
        return out;
    }

    /** Bounded wait on a LuckPerms future; converts failure/timeout into an exception. */
    private static <T> T await(CompletableFuture<T> f, long deadlineNanos, String what) throws Exception {
        long left = deadlineNanos - System.nanoTime();
        try {
            // At least 1 ns is waited, so past the deadline a pending future times out at once
            // while a completed one still returns.
            return f.get(Math.max(1L, left), TimeUnit.NANOSECONDS);
        } catch (TimeoutException e) {
            throw new TimeoutException("LuckPerms " + what + " timed out after "
                + TIMEOUT_MILLIS + " ms");
        } catch (ExecutionException e) {
            // The cause is unwrapped so the message names the underlying LuckPerms failure.
            Throwable c = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("LuckPerms " + what + " failed: " + c, c);
        }
    }
}
