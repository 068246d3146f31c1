package cz.syriria.blazevip;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * BlazeVip — syncs VIP deliveries from the API into the Minecraft server by
 * executing policy-checked console commands and native LuckPerms actions.
 *
 * Threading & timing:
 *   - The poll loop and all network traffic run on the async scheduler.
 *   - Console commands are dispatched on the main thread via runTask.
 *   - Multi-command deliveries run sequentially with a configurable tick gap
 *     so plugins that depend on immediate ordering don't race.
 *   - Acknowledgement is sent only AFTER every command completes, so the server
 *     can never mark a delivery PROCESSED while commands are still queued.
 *
 * Reliability:
 *   - Successful command execution is recorded in a local durable store BEFORE the
 *     ack is sent, so a lost ack never makes the commands run again.
 *   - The local store is a hard dependency for delivery: if it cannot be opened (disk,
 *     corruption), delivery PAUSES rather than risk re-running commands.
 */
public final class BlazeVipPlugin extends JavaPlugin {

    private static final Pattern SAFE_PLAYER_NAME = DeliveryValidator.SAFE_PLAYER_NAME;

    // ACK reasons sent to the server when a delivery cannot be executed safely.
    static final String CRASH_SUSPECT_ERROR =
            "possible partial execution after crash — manual check required";
    static final String LUCKPERMS_MISSING_ERROR =
            "LuckPerms is not installed but the package uses native LuckPerms actions";

    // Human-facing timestamp format for chat messages.
    private static final DateTimeFormatter EXPIRY_FMT =
            DateTimeFormatter.ofPattern("d. M. yyyy HH:mm").withZone(ZoneId.systemDefault());
    private static final DateTimeFormatter STATUS_FMT =
            DateTimeFormatter.ofPattern("d. M. yyyy HH:mm:ss").withZone(ZoneId.systemDefault());

    // Local ledger cleanup runs every 6 hours (the retention window itself is in days).
    private static final long RETENTION_PERIOD_TICKS = 432000L;

    // Heartbeat interval bounds in seconds.
    private static final int HEARTBEAT_MIN_SECONDS = 30;
    private static final int HEARTBEAT_MAX_SECONDS = 600;

    // How often the command list is re-sent even when unchanged, so the
    // dashboard never shows data older than this.
    private static final long COMMANDS_RESEND_MS = 6L * 60 * 60 * 1000;

    // Upper bound for waiting on the main thread from inside an async
    // delivery task. If the main thread cannot finish within this window (it
    // is deadlocked, fully stalled, or shutting down), the delivery is left
    // pending and retried later instead of blocking an async-scheduler thread.
    private static final long MAIN_THREAD_WAIT_SECONDS = 60;

    private ApiClient api;
    // volatile: sync/heartbeat/vip-cache run on separate async tasks and onDisable
    // may run on a different thread, so every read must see the latest write.
    private volatile ProcessedDeliveryStore store;      // null while the store is unavailable
    private volatile String storeError;                 // why `store` is null, for /blazevip status
    private volatile long lastStoreErrorLog;            // throttles the "paused" log line

    private BukkitTask syncTask;
    private BukkitTask vipCacheTask;
    private BukkitTask heartbeatTask;
    private BukkitTask retentionTask;

    // Re-entrancy guard: if a /sync is in flight, a scheduled tick that fires
    // concurrently must skip rather than double-claim deliveries.
    private final AtomicBoolean syncing = new AtomicBoolean(false);

    // Last known active VIP set, refreshed on a background schedule (keyed by lowercase player).
    // Kept for /vip check; the source of truth lives on the server.
    private final Map<String, ApiClient.VipEntry> vipCache = new ConcurrentHashMap<>();

    // deliveryIds currently being executed (or waiting on the main thread in
    // runTask). Guards against acks dropping and the same delivery returning
    // across two overlapping sync ticks.
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    // Per-player timestamps of the last /redeem attempt, for client-side spam protection.
    private final Map<UUID, Long> redeemCooldowns = new ConcurrentHashMap<>();

    // Native LuckPerms executor; null when LuckPerms is absent or its API cannot
    // be used. volatile: written on enable/reload (main), read from delivery threads.
    private volatile NativeActionExecutor luckPerms;

    // Cached settings
    private String prefix;
    private boolean debug;
    private int staggerTicks;
    private boolean ackOnCommandError;
    private boolean rerunAfterCrash;
    // volatile: swapped wholesale on reload, read concurrently by sync/heartbeat threads.
    private volatile CommandPolicy commandPolicy = CommandPolicy.defaults();
    private volatile CommandAuditLog commandAudit;   // null until the configuration is loaded
    private int retentionDays;      // local ledger
    private long redeemCooldownMs;  // client-side /redeem spam protection

    // Versioning, capabilities and heartbeat state.
    private String pluginVersion;
    private String minecraftVersion;
    private String serverSoftware;
    private boolean onlineMode;
    private volatile long rateLimitedUntil;   // epoch millis; /sync is skipped until then
    private volatile boolean haltedUnsupported; // delivery stopped by 426, cleared on reload or by a heartbeat
    private volatile boolean heartbeatStopped; // heartbeat stopped after a rejected token, cleared on reload

    // Heartbeat telemetry (shown in /blazevip status).
    private volatile int heartbeatSeconds = 60;
    private volatile Instant lastHeartbeatAt;
    private volatile String lastHeartbeatResult = "zatím neodesláno";
    private volatile String latestVersion;
    private volatile String minimumSupportedVersion;
    private volatile boolean outdated;
    private volatile boolean unsupported;
    private volatile Instant lastDeliveryAt;

    // Fingerprint of the last command list sent in a heartbeat (null = never sent).
    private volatile List<String> lastSentCommands;
    private volatile long lastCommandsSentAt;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        pluginVersion = getDescription().getVersion();
        captureServerInfo();
        if (!loadConfiguration()) {
            getLogger().severe("Konfigurace je neplatná. Plugin se vypíná.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        openStore();
        startTasks();
        getLogger().info("BlazeVip " + pluginVersion + " aktivní. Synchronizace každých "
                + getConfig().getInt("sync.interval-seconds", 30) + "s.");
    }

    @Override
    public void onDisable() {
        cancelTasks();
        // Close the store after cancelling the loops so no in-flight task writes
        // to a closed connection.
        ProcessedDeliveryStore s = store;
        store = null;
        if (s != null) s.close();
        getLogger().info("BlazeVip vypnut.");
    }

    private void captureServerInfo() {
        String mc;
        try {
            // On servers without this method the call throws an Error such as NoSuchMethodError,
            // hence Throwable; the Bukkit version string is used instead.
            mc = Bukkit.getServer().getMinecraftVersion();   // Paper-only
        } catch (Throwable t) {
            mc = Bukkit.getBukkitVersion();
        }
        this.minecraftVersion = mc;
        String sw = Bukkit.getName() + " " + Bukkit.getVersion();
        // Capped at 120 characters.
        this.serverSoftware = sw.length() > 120 ? sw.substring(0, 120) : sw;
        this.onlineMode = Bukkit.getOnlineMode();
    }

    /**
     * Reads and validates configuration. Returns false when required settings are missing.
     */
    private boolean loadConfiguration() {
        String url = getConfig().getString("api.url", "");
        String token = getConfig().getString("api.token", "");
        // The shipped placeholder token counts as unset.
        if (url.isBlank() || token.isBlank() || token.equals("blz_CHANGE_ME")) {
            getLogger().severe("Nastav api.url a api.token v config.yml.");
            return false;
        }
        if (!isAllowedApiUrl(url)) {
            getLogger().severe("api.url musí používat https:// (výjimka: http://localhost pro vývoj).");
            return false;
        }

        this.prefix = color(getConfig().getString("messages.prefix", ""));
        this.debug = getConfig().getBoolean("debug", false);
        // A negative value becomes 0, which runs every command of a delivery in one tick.
        this.staggerTicks = Math.max(0, getConfig().getInt("delivery.stagger-ticks", 1));
        this.ackOnCommandError = getConfig().getBoolean("delivery.ack-on-command-error", false);
        this.rerunAfterCrash = getConfig().getBoolean("delivery.rerun-after-crash", false);
        this.commandPolicy = CommandPolicy.of(
                getConfig().getStringList("delivery.allowed-commands"),
                getConfig().getStringList("delivery.denied-commands"));
        this.commandAudit = new CommandAuditLog(getDataFolder(), getLogger());
        if (!commandPolicy.allowed().isEmpty()) {
            getLogger().info("Doručení smí spouštět jen: " + String.join(", ", commandPolicy.allowed()));
        }
        // At least 1 day.
        this.retentionDays = Math.max(1, getConfig().getInt("store.retention-days", 30));
        this.heartbeatSeconds = clampHeartbeat(getConfig().getInt("sync.heartbeat-seconds", 60));
        // Multiplying by 1000L makes the product a long. Values below 1 become 1 s; the default 5
        // gives 5000 ms.
        this.redeemCooldownMs = Math.max(1, getConfig().getInt("redeem.cooldown-seconds", 5)) * 1000L;
        detectLuckPerms();
        ApiClient client = new ApiClient(url, token,
                Duration.ofSeconds(getConfig().getInt("sync.connect-timeout-seconds", 10)),
                pluginVersion);
        // During onEnable the store is not open yet, so this first list lacks "local-dedupe";
        // openStore sends the list again once the store is open.
        client.setCapabilities(capabilities());
        this.api = client;
        return true;
    }

    /** Hooks LuckPerms when installed and its API is usable; null otherwise. */
    private void detectLuckPerms() {
        NativeActionExecutor found = null;
        Plugin lpPlugin = getServer().getPluginManager().getPlugin("LuckPerms");
        if (lpPlugin != null && lpPlugin.isEnabled()) {
            try {
                found = LuckPermsActions.create(getServer(), getLogger(),
                        getConfig().getBoolean("luckperms.lookup-by-name", false));
            } catch (Throwable t) {
                // Missing API classes, incompatible version, or the LuckPerms
                // API being unavailable must never fail plugin enable — log
                // it and continue with the console path only.
                getLogger().warning("LuckPerms nalezen, ale jeho API nelze použít: " + t);
            }
        }
        // Logs only on a change, so a reload with unchanged LuckPerms availability stays quiet.
        boolean was = luckPerms != null;
        luckPerms = found;
        if (found != null && !was) getLogger().info("LuckPerms API nalezeno — nativní LuckPerms akce povoleny.");
        if (found == null && was) getLogger().warning("LuckPerms API už není dostupné — nativní akce vypnuty.");
    }

    /** Capabilities advertised to the server for this deployment. */
    private List<String> capabilities() {
        List<String> caps = new ArrayList<>(ApiClient.BASE_CAPABILITIES);
        if (store != null) caps.add("local-dedupe");
        if (luckPerms != null) caps.add("luckperms");
        return caps;
    }

    /** (Re)opens the local execution store and updates the capability report. */
    private void openStore() {
        File file = new File(getDataFolder(), "deliveries.db");
        try {
            this.store = ProcessedDeliveryStore.open(file.toPath());
            this.storeError = null;
        } catch (Throwable t) {
            this.store = null;
            this.storeError = t.getMessage() != null ? t.getMessage() : t.toString();
            getLogger().severe("Nelze otevřít lokální úložiště doručení ("
                    + file.getPath() + "): " + storeError);
            getLogger().severe("Doručování je POZASTAVENO, aby se příkazy nespustily dvakrát."
                    + " Oprav/smaž poškozený soubor a spusť /blazevip reload.");
        }
        // "local-dedupe" is advertised only while crash-safe tracking works.
        if (api != null) api.setCapabilities(capabilities());
    }

    private void startTasks() {
        cancelTasks();
        // Every (re)start clears both halts, so a reload resumes delivery and heartbeat. A
        // still-rejected token or unsupported version stops them again on the next response.
        haltedUnsupported = false;
        heartbeatStopped = false;

        // Minimum 30 s at 20 ticks per second, so the default 300 s gives 6000 ticks.
        long cacheTicks = Math.max(30, getConfig().getInt("sync.vip-cache-seconds", 300)) * 20L;
        // 100 ticks is about 5 s. The VIP cache starts after 120 ticks (6 s) and retention after
        // 20 ticks (1 s).
        startSyncTask(100); // first sync after ~5s

        vipCacheTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this, this::refreshVipCache, 120L, cacheTicks);

        scheduleHeartbeat(100); // first heartbeat shortly after enable

        retentionTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this, this::runRetention, 20L, RETENTION_PERIOD_TICKS);
    }

    /** (Re)starts the delivery poll loop at the current configured interval. */
    private synchronized void startSyncTask(long delayTicks) {
        // Cancelling first means a restart never leaves two poll loops. This method, stopSyncTask
        // and cancelTasks are synchronized because they run from different threads.
        if (syncTask != null) syncTask.cancel();
        // The default 30 s gives 600 ticks; values below 1 become 20 ticks.
        long intervalTicks = Math.max(1, getConfig().getInt("sync.interval-seconds", 30)) * 20L;
        syncTask = getServer().getScheduler().runTaskTimerAsynchronously(
                this, this::syncSafely, delayTicks, intervalTicks);
    }

    /** Stops the delivery poll loop and marks it stopped. */
    private synchronized void stopSyncTask() {
        if (syncTask != null) syncTask.cancel();
        syncTask = null;
    }

    private synchronized void cancelTasks() {
        if (syncTask != null) syncTask.cancel();
        if (vipCacheTask != null) vipCacheTask.cancel();
        if (heartbeatTask != null) heartbeatTask.cancel();
        if (retentionTask != null) retentionTask.cancel();
        syncTask = vipCacheTask = heartbeatTask = retentionTask = null;
    }

    // ───────────────────────────────────────────────────────── delivery sync

    /** Wrapper that guarantees the loop survives any unexpected error. */
    private void syncSafely() {
        // Shared by the timer, /blazevip sync and the post-redeem trigger. A caller that loses the
        // race returns at once without waiting.
        if (!syncing.compareAndSet(false, true)) {
            if (debug) getLogger().info("Předchozí synchronizace stále běží, přeskakuji.");
            return;
        }
        try {
            sync();
        } catch (ApiClient.InvalidTokenException e) {
            getLogger().severe("API token byl odmítnut. Zkontroluj api.token v config.yml.");
            getLogger().severe("Synchronizace zastavena. Po opravě spusť /blazevip reload.");
            stopSyncTask(); // do not keep hammering the API with a rejected token
        } catch (ApiClient.InsufficientScopeException e) {
            getLogger().severe("API token nemá oprávnění k doručování (INSUFFICIENT_SCOPE). "
                    + "Vytvoř nový token s potřebnými oprávněními.");
            getLogger().severe("Doručování zastaveno. Po opravě spusť /blazevip reload.");
            stopSyncTask(); // the same token scope will keep failing
        } catch (ApiClient.PluginUnsupportedException e) {
            unsupported = true;
            if (e.minimumSupportedVersion != null) minimumSupportedVersion = e.minimumSupportedVersion;
            getLogger().severe("Tato verze pluginu (" + pluginVersion + ") už není podporována"
                    + (e.minimumSupportedVersion != null ? " (minimum " + e.minimumSupportedVersion + ")" : "")
                    + ". Aktualizuj plugin BlazeVip! Doručování je pozastaveno.");
            haltedUnsupported = true;
            stopSyncTask(); // resumed by a heartbeat that reports support again, or by /blazevip reload
        } catch (ApiClient.RateLimitedException e) {
            // sync() returns early until this time passes; the poll loop itself keeps running.
            rateLimitedUntil = System.currentTimeMillis() + e.retryAfterSeconds * 1000L;
            getLogger().warning("Rate limit. Další pokus za " + e.retryAfterSeconds + "s.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            getLogger().warning("Synchronizace selhala: " + e.getMessage());
            if (debug) e.printStackTrace();
        } finally {
            syncing.set(false);
        }
    }

    private void sync() throws Exception {
        ProcessedDeliveryStore s = store;
        if (s == null) {
            // The local ledger is a hard dependency for delivery: without it a
            // crash after command execution could make the server re-run commands.
            // Pause delivery rather than risk double execution.
            long now = System.currentTimeMillis();
            // Logs at most once every 10 minutes (600,000 ms).
            if (now - lastStoreErrorLog > 10 * 60_000L) {
                lastStoreErrorLog = now; // avoid log spam every poll interval
                getLogger().severe("Lokální úložiště doručení není dostupné (" + storeError
                        + ") — doručování je pozastaveno.");
            }
            return;
        }
        if (System.currentTimeMillis() < rateLimitedUntil) {
            if (debug) getLogger().info("Čekám na konec rate limitu.");
            return;
        }

        // At least one delivery is claimed per call.
        int batch = Math.max(1, getConfig().getInt("sync.batch-size", 25));
        ApiClient.ClaimResult result = api.claimDeliveries(batch);
        if (result.plugin() != null) {
            applyVersionInfo(result.plugin().latestVersion(),
                    result.plugin().minimumSupportedVersion(),
                    result.plugin().outdated(), null);
        }

        // Entries without a usable deliveryId/claimToken were already filtered by the client.
        if (result.skipped() > 0) {
            getLogger().warning("Server poslal " + result.skipped()
                    + " neplatných doručení (chybí deliveryId/claimToken) — ignoruji.");
        }

        if (result.deliveries().isEmpty()) {
            if (debug) getLogger().info("Žádná nová doručení.");
            return;
        }

        getLogger().info("Vyzvednuto " + result.deliveries().size() + " doručení.");

        for (ApiClient.Delivery d : result.deliveries()) {
            if (!isEnabled()) return; // plugin is shutting down, stop scheduling new work
            deliver(d, s);
        }
    }

    /** Result of running a delivery's steps on the main thread. */
    private record ExecResult(Instant executedAt, boolean committed) {}

    /**
     * Marker for an execution abandoned because the plugin is being disabled
     * (the scheduler rejects new tasks).
     */
    private static final class InterruptedExecution extends RuntimeException {
        InterruptedExecution(Throwable cause) {
            super("execution interrupted (plugin disabling)", cause);
        }
    }

    private void deliver(ApiClient.Delivery d, ProcessedDeliveryStore s) throws InterruptedException {
        ApiClient.DeliveryType type = d.deliveryType();
        if (type == ApiClient.DeliveryType.UNKNOWN) {
            getLogger().warning("Doručení " + d.label() + " má nepodporovaný typ '" + d.type() +
                    "'. Aktualizuj plugin. Nepotvrzuji jako úspěch.");
            // Acknowledged as a failure before the store is touched, so no local marker exists for
            // it.
            sendAck(d, false, "Unsupported delivery type '" + d.type() + "'", null, false);
            return;
        }

        // Prevent two overlapping sync ticks from executing the same delivery
        // twice when the server returns it before the first ack arrives.
        if (!inFlight.add(d.deliveryId())) {
            getLogger().warning("Doručení " + d.label() + " stále běží z dřívějšího vyzvednutí — přeskakuji.");
            return;
        }
        // If the work is handed to the main thread, the completion callback
        // owns the lifecycle and removes d from inFlight; otherwise clean up here.
        boolean handedToMain = false;
        try {
            // If the plugin crashed after executing commands but before the ack,
            // re-running them would apply them twice.
            ProcessedDeliveryStore.Status status;
            Long processedAt;
            try {
                status = s.status(d.deliveryId());
                // The processing time is read only for DONE entries. It is passed on in the ack so
                // the server gets the original execution time, not the time of the repeat.
                processedAt = status == ProcessedDeliveryStore.Status.DONE
                        ? s.processedAt(d.deliveryId()) : null;
            } catch (SQLException e) {
                // A broken store must not bypass the crash-safety guarantee —
                // skip this delivery and retry on the next sync.
                getLogger().severe("Chyba lokálního úložiště při kontrole " + d.label()
                        + ": " + e.getMessage() + " — přeskakuji (nespouštím příkazy).");
                return;
            }
            if (status == ProcessedDeliveryStore.Status.DONE) {
                getLogger().info("Doručení " + d.label() + " už bylo provedeno dříve — pouze potvrzuji.");
                sendAck(d, true, null, processedAt == null ? null : Instant.ofEpochMilli(processedAt), true);
                return;
            }

            // Trust boundary: ALL command text is validated and normalised before
            // anything executes. Nothing executed yet, so a rejection is a safe,
            // complete refusal.
            DeliveryValidator.Plan plan;
            try {
                plan = DeliveryValidator.plan(d, commandPolicy);
            } catch (DeliveryValidator.RejectedException e) {
                getLogger().severe("Doručení " + d.label() + " odmítnuto: " + e.getMessage());
                if (commandAudit != null) {
                    commandAudit.record(d.deliveryId(), d.orderNumber(), type.name(), "BLOCKED", e.getMessage());
                }
                sendAck(d, false, e.getMessage(), null, false);
                return;
            }

            // Fail before any command runs when the package needs a native
            // executor that is not available (never a silent fallback).
            NativeActionExecutor lp = luckPerms;
            if (plan.hasLuckPermsActions() && lp == null) {
                getLogger().severe("Doručení " + d.label() + ": " + LUCKPERMS_MISSING_ERROR);
                sendAck(d, false, LUCKPERMS_MISSING_ERROR, null, false);
                return;
            }

            // Previously attempted — a crash may have left it partially executed.
            if (status == ProcessedDeliveryStore.Status.IN_PROGRESS) {
                // An interrupted delivery whose plan is idempotent falls through and runs again
                // without operator action.
                if (plan.isIdempotent()) {
                    // Only idempotent actions, so re-running is safe.
                    getLogger().warning("Doručení " + d.label() + " bylo přerušeno pádem; obsahuje jen idempotentní akce — spouštím znovu.");
                } else {
                    if (!rerunAfterCrash) {
                        getLogger().severe("Doručení " + d.label() + " bylo přerušeno pádem serveru"
                                + " — některé příkazy možná proběhly. NESPOUŠTÍM znovu. Zkontroluj hráče "
                                + d.playerName() + " a pak použij /blazevip resolve " + d.deliveryId() + " <done|rerun>.");
                        sendAck(d, false, CRASH_SUSPECT_ERROR, null, false);
                        return;
                    }
                    getLogger().warning("Doručení " + d.label() + " bylo přerušeno pádem; delivery.rerun-after-crash=true — spouštím znovu VŠECHNY příkazy.");
                }
            }

            // Native LuckPerms actions run before any console command, and the
            // crash marker is only written once they are in place.
            if (!plan.actions().isEmpty()) {
                try {
                    // A failure here happens before the IN_PROGRESS marker is written, so a later
                    // claim runs the whole delivery again instead of taking the crash-review path.
                    lp.execute(plan.actions(), plan.playerUuid(), plan.playerName());
                } catch (InterruptedException e) {
                    throw e; // shutdown — thread handled by the caller
                } catch (Exception e) {
                    String msg = "LuckPerms action failed: "
                            + (e.getMessage() != null ? e.getMessage() : e.toString());
                    getLogger().warning("Doručení " + d.label() + " selhalo: " + msg);
                    sendAck(d, false, msg, null, false);
                    return;
                }
            }

            try {
                // Written after the native actions and before any console command is scheduled. A
                // crash between here and markProcessed leaves exactly the IN_PROGRESS state that
                // the crash check above looks for.
                s.markInProgress(d.deliveryId(), type.name(), System.currentTimeMillis()); // crash safety
            } catch (SQLException e) {
                // If we cannot record the attempt we cannot guarantee exactly-once,
                // so do not execute commands.
                getLogger().severe("Nelze zapsat IN_PROGRESS pro " + d.label() + ": " + e.getMessage() + " — nespouštím příkazy.");
                return;
            }

            // Execute the (already normalised) commands on the main thread.
            CompletableFuture<ExecResult> done = new CompletableFuture<>();
            List<ApiClient.ExecutedCommand> executed =
                    Collections.synchronizedList(new ArrayList<>());
            try {
                getServer().getScheduler().runTask(this,
                        () -> runStep(d, plan, type, s, 0, done, executed));
            } catch (IllegalPluginAccessException e) {
                // Disabled between the earlier check and this call — nothing can
                // run or acknowledge now; the delivery stays pending server-side.
                return;
            }
            handedToMain = true;
            // The callback (not this method) owns the lifecycle from here on, so
            // a main-thread failure cannot leave the delivery stuck in-flight.
            done.whenComplete((r, t) -> inFlight.remove(d.deliveryId()));

            ExecResult result;
            try {
                // On a timeout the IN_PROGRESS marker stays and the main-thread steps may still
                // finish and record DONE. A later claim then either only acknowledges or goes
                // through the crash check.
                result = done.get(MAIN_THREAD_WAIT_SECONDS, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // No ack sent — the delivery stays pending server-side and will be
                // retried later.
                getLogger().warning("Doručení " + d.label() + " nestihlo proběhnout do "
                        + MAIN_THREAD_WAIT_SECONDS + "s — nepotvrzuji, zkusí se znovu.");
                return;
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof InterruptedExecution) {
                    // Plugin disabled mid-execution — no ack is sent (the server
                    // keeps the delivery for another claim).
                    getLogger().warning("Doručení " + d.label() + " přerušeno vypnutím pluginu.");
                    // The IN_PROGRESS marker stays here too, so the next claim treats this
                    // delivery like one interrupted by a crash.
                    return;
                }
                String msg = cause.getMessage() != null ? cause.getMessage() : cause.toString();
                // Clear the crash marker so a retry can run the commands again.
                try {
                    s.clearInProgress(d.deliveryId());
                } catch (SQLException ex) {
                    // If the marker survives, a retry refuses to re-run commands —
                    // the delivery goes to manual review. Surface it loudly so an
                    // operator knows what `resolve` is for.
                    getLogger().severe("Nelze smazat IN_PROGRESS pro " + d.label() + ": " + ex.getMessage()
                            + " — další pokus bude vyžadovat /blazevip resolve.");
                }
                getLogger().warning("Doručení " + d.label() + " selhalo: " + msg);
                // The list holds every command run so far, including the one that failed, so the
                // server sees how far execution got.
                sendAck(d, false, msg, null, false, List.copyOf(executed));
                return;
            }

            if (!result.committed()) {
                // The main-thread write failed; try once more from this thread
                // (we are off the main thread here) before falling back.
                try {
                    s.markProcessed(d.deliveryId(), type.name(), result.executedAt().toEpochMilli());
                } catch (SQLException e) {
                    getLogger().severe("Opakovaný zápis DONE pro " + d.label() + " selhal: " + e.getMessage()
                            + " — pokud se ztratí ACK, doručení bude označeno k ruční kontrole.");
                }
            }

            lastDeliveryAt = result.executedAt();
            // Acknowledge only after every command has executed successfully.
            sendAck(d, true, null, result.executedAt(), false, List.copyOf(executed));
        } finally {
            // Runs for every early return above. Once the work is handed to the main thread,
            // removal is left to the whenComplete callback.
            if (!handedToMain) inFlight.remove(d.deliveryId());
        }
    }

    /** Runs command {@code i} on the main thread, then reschedules the next one after a delay. */
    private void runStep(ApiClient.Delivery d, DeliveryValidator.Plan plan, ApiClient.DeliveryType type,
                         ProcessedDeliveryStore s, int i, CompletableFuture<ExecResult> done,
                         List<ApiClient.ExecutedCommand> executed) {
        try {
            List<String> cmds = plan.commands();
            int n = cmds.size();

            // With no stagger every command runs in this single tick and i is not used. Step 0 is
            // the only call made in that case.
            if (staggerTicks == 0) {
                for (String cmd : cmds) runConsole(cmd, d, type, executed);
            } else if (i < n) {
                runConsole(cmds.get(i), d, type, executed);
                if (i + 1 < n) {
                    // Schedule the next command after the configured delay.
                    try {
                        getServer().getScheduler().runTaskLater(this,
                                () -> runStep(d, plan, type, s, i + 1, done, executed), staggerTicks);
                        // Returning leaves done incomplete. Only the step that runs the last
                        // command records DONE and completes it.
                        return;
                    } catch (IllegalPluginAccessException e) {
                        done.completeExceptionally(new InterruptedExecution(e));
                        return;
                    }
                }
            }

            // Done executing — persist dedupe ledger with fallback before responding.
            Instant now = Instant.now();
            boolean committed = true;
            try {
                s.markProcessed(d.deliveryId(), type.name(), now.toEpochMilli());
            } catch (SQLException e) {
                // The server may re-send this delivery if the ack fails, so attempt
                // execution is suppressed via the still-IN_PROGRESS record instead.
                committed = false;
                getLogger().severe("Příkazy pro " + d.label() + " proběhly, ale zápis do lokálního úložiště selhal: " + e.getMessage());
            }

            try {
                announce(d, type);
            } catch (RuntimeException e) {
                // A player-facing message must never fail an otherwise done delivery.
                getLogger().warning("Oznámení hráči selhalo: " + e.getMessage());
            }
            done.complete(new ExecResult(now, committed));
        } catch (Throwable t) {
            done.completeExceptionally(t);
        }
    }

    /** Dispatches one command and records its outcome for the ack payload (and audit log). */
    private void runConsole(String cmd, ApiClient.Delivery d, ApiClient.DeliveryType type,
                            List<ApiClient.ExecutedCommand> executed) {
        if (debug) getLogger().info("[" + d.label() + "] > " + cmd);
        boolean handled;
        try {
            handled = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
        } catch (RuntimeException e) {
            // Dispatch threw — the command may already have partially executed.
            getLogger().warning("Příkaz selhal (" + cmd + "): " + e.getMessage());
            executed.add(new ApiClient.ExecutedCommand(cmd, false, e.getMessage()));
            if (commandAudit != null) commandAudit.record(d.deliveryId(), d.orderNumber(), type.name(), "ERROR", cmd);
            // The failed command stays in executed with its exception message, so the ack payload
            // still shows which command failed.
            if (ackOnCommandError) return; // legacy mode: continue with the remaining commands and ack
            throw e;
        }
        // false means "Unknown command" (or argument refusal) and is not an exception.
        executed.add(new ApiClient.ExecutedCommand(cmd, handled, handled ? null : "not handled"));
        if (commandAudit != null) commandAudit.record(d.deliveryId(), d.orderNumber(), type.name(), handled ? "OK" : "UNHANDLED", cmd);
        if (!handled) {
            // Only the first word is logged; for example, "lp user x parent add vip" logs "/lp".
            String name = cmd.split(" ", 2)[0];
            getLogger().warning("Příkaz nebyl rozpoznán nebo odmítl argumenty: /" + name);
            // Throwing stops the remaining commands. runStep turns it into an exceptional
            // completion, deliver then clears the IN_PROGRESS marker, and a retry runs every
            // command from the first one again, including those that already succeeded.
            if (!ackOnCommandError) throw new IllegalStateException("Command not handled: " + name);
        }
    }

    /**
     * @return {@code true} for {@code https://} URLs, and for {@code http://} only
     *         when the host is a loopback host (local development). Anything else is rejected.
     */
    static boolean isAllowedApiUrl(String url) {
        try {
            URI u = new URI(url);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            // A URI without a host, or with a user-info part, is rejected whatever its scheme.
            if (host.isEmpty() || u.getUserInfo() != null) return false;
            if (scheme.equals("https")) return true;
            return scheme.equals("http") && (host.equals("localhost") || host.equals("127.0.0.1")
                    || host.equals("[::1]") || host.equals("::1"));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** Tells the player about the delivery, when they are online and the message is enabled. */
    private void announce(ApiClient.Delivery d, ApiClient.DeliveryType type) {
        if (d.playerName() == null) return;

        String template = switch (type) {
            case GRANT_VIP  -> getConfig().getString("messages.vip-delivered", "");
            case REVOKE_VIP -> getConfig().getString("messages.vip-revoked", "");
            case TEST       -> getConfig().getString("messages.test-delivered", "&aTestovací doručení proběhlo úspěšně.");
            default         -> "";
        };
        if (template == null || template.isEmpty()) return; // disabled by configuration

        Player p = Bukkit.getPlayerExact(d.playerName());
        if (p != null && p.isOnline()) {
            // Placeholders are filled before colour codes are translated, so an & code inside a
            // package or player name is translated too.
            p.sendMessage(prefix + color(template
                    .replace("{package}", d.packageName() == null ? "" : d.packageName())
                    .replace("{player}", d.playerName())));
        }
    }

    private void sendAck(ApiClient.Delivery d, boolean success, String error,
                         Instant executedAt, boolean alreadyProcessed) {
        sendAck(d, success, error, executedAt, alreadyProcessed, List.of());
    }

    private void sendAck(ApiClient.Delivery d, boolean success, String error,
                         Instant executedAt, boolean alreadyProcessed,
                         List<ApiClient.ExecutedCommand> executedCommands) {
        try {
            ApiClient.AckResult r = api.ack(d.deliveryId(), d.claimToken(), success, error,
                    executedAt, alreadyProcessed, executedCommands);

            // Server confirmed it stored the result — only now mark the local
            // record as acknowledged.
            if (success) {
                ProcessedDeliveryStore s = store;
                if (s != null) {
                    try {
                        s.markAcked(d.deliveryId(), r.status());
                    } catch (SQLException e) {
                        getLogger().warning("Nelze označit " + d.label() + " jako potvrzené: " + e.getMessage());
                    }
                }
            }

            if (r.outcome() == ApiClient.AckOutcome.DISCARD) {
                getLogger().warning("ACK pro " + d.label() + " odmítnut (" + r.status() + ") — zahazuji.");
            } else if ("GAVE_UP".equals(r.status())) {
                getLogger().warning("Server vzdal doručení " + d.label() + " po opakovaných chybách.");
            } else if (debug) {
                getLogger().info("ACK " + d.label() + " (" + (success ? "ok" : "fail") + ") → " + r.status());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Network error — the server will return the delivery on the next claim
            // and it will be acknowledged then, without re-executing commands.
            getLogger().warning("ACK pro " + d.label() + " selhal: " + e.getMessage()
                    + " — server doručení vrátí a bude potvrzeno znovu (příkazy se nespustí dvakrát).");
        }
    }

    // ───────────────────────────────────────────────────────── heartbeat

    /**
     * Schedules the next heartbeat on the async scheduler. Must be a one-shot task
     * (not a repeating one): the interval adapts to the server-provided
     * nextHeartbeatSeconds and to 429's Retry-After, which are only known after
     * the previous call returns.
     */
    private synchronized void scheduleHeartbeat(long delayTicks) {
        if (!isEnabled() || heartbeatStopped) return;
        heartbeatTask = getServer().getScheduler()
                .runTaskLaterAsynchronously(this, this::heartbeatSafely, delayTicks);
    }

    /** Wrapper that keeps the loop alive across errors; stops only on a rejected token or shutdown. */
    private void heartbeatSafely() {
        // Starts at the interval in use, so every error path below reschedules with it.
        int next = heartbeatSeconds;
        BukkitTask self;
        synchronized (this) { self = heartbeatTask; } // replaced when a reload restarts the loop
        try {
            ProcessedDeliveryStore s = store;
            int size = 0;
            if (s != null) {
                // A store read error is not reported; the heartbeat then carries 0.
                try { size = s.size(); } catch (SQLException ignored) { }
            }

            // Commands data point: the full command list.
            List<String> commands = commandsForHeartbeat();

            ApiClient.HeartbeatResult r = api.heartbeat(minecraftVersion, serverSoftware, onlineMode,
                    lastDeliveryAt, size, commands);
            // Recorded only after api.heartbeat returned, so a list whose heartbeat failed is
            // offered again next time.
            if (commands != null) {
                lastSentCommands = commands;
                lastCommandsSentAt = System.currentTimeMillis();
            }
            lastHeartbeatAt = Instant.now();
            lastHeartbeatResult = "OK";

            if (r.nextHeartbeatSeconds() > 0) {
                next = clampHeartbeat(r.nextHeartbeatSeconds());
                heartbeatSeconds = next;
            }
            applyVersionInfo(r.latestVersion(), r.minimumSupportedVersion(), r.outdated(), r.unsupported());

            // A previous halt caused by an unsupported plugin version is cleared
            // automatically once the server accepts this version again.
            // /blazevip reload resets it manually too.
            if (!r.unsupported() && haltedUnsupported) {
                haltedUnsupported = false;
                getLogger().info("Server tuto verzi pluginu opět podporuje — obnovuji doručování.");
                // 20 ticks is about 1 s.
                startSyncTask(20); // resume soon, not a full interval from now
            }
        } catch (ApiClient.InvalidTokenException e) {
            lastHeartbeatAt = Instant.now();
            lastHeartbeatResult = "401 neplatný token";
            // Stop heartbeating until the plugin is reloaded or enabled again; a reload during
            // this heartbeat already started a new loop with the new token, which is left running.
            getLogger().severe("API token odmítnut při heartbeatu. Heartbeat zastaven.");
            synchronized (this) { if (heartbeatTask == self) heartbeatStopped = true; }
            return;
        } catch (ApiClient.PluginUnsupportedException e) {
            lastHeartbeatAt = Instant.now();
            lastHeartbeatResult = "426 nepodporovaná verze";
            applyVersionInfo(null, e.minimumSupportedVersion, null, true);
        } catch (ApiClient.RateLimitedException e) {
            lastHeartbeatAt = Instant.now();
            lastHeartbeatResult = "429 rate limit";
            // This back-off may exceed HEARTBEAT_MAX_SECONDS; for example, a Retry-After of 900
            // gives a 900 s wait. heartbeatSeconds is not changed, so the following heartbeat
            // returns to the normal interval.
            next = Math.max(next, e.retryAfterSeconds); // back off at least as long as asked
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return; // plugin is shutting down
        } catch (Exception e) {
            lastHeartbeatAt = Instant.now();
            lastHeartbeatResult = "chyba: " + e.getMessage();
            if (debug) getLogger().warning("Heartbeat selhal: " + e.getMessage());
            // next stays on the interval already in use; one missed heartbeat is harmless.
        }
        // Seconds to ticks: 60 s becomes 1200 ticks. The rejected-token and shutdown paths return
        // above; a reload during this heartbeat has already started a new loop, so this one ends.
        synchronized (this) { if (heartbeatTask == self) scheduleHeartbeat(next * 20L); }
    }

    /**
     * Server commands for the heartbeat payload, or null when they need not be
     * sent this time (unchanged since the last send, empty, or not readable).
     *
     * The registry itself must be read on the main thread. An unchanged list
     * is re-sent only after COMMANDS_RESEND_MS, so the dashboard never shows
     * data older than that.
     */
    private List<String> commandsForHeartbeat() {
        List<String> now;
        try {
            now = getServer().getScheduler().callSyncMethod(this,
                    () -> CommandListSnapshot.capture(getServer()))
                    .get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception e) {
            if (debug) getLogger().warning("Seznam příkazů serveru nelze načíst: " + e.getMessage());
            return null;
        }
        if (now == null || now.isEmpty()) return null;

        boolean stale = System.currentTimeMillis() - lastCommandsSentAt > COMMANDS_RESEND_MS;
        // lastCommandsSentAt starts at 0 and lastSentCommands at null, so the first readable list
        // is always sent.
        return stale || !now.equals(lastSentCommands) ? now : null;
    }

    private static int clampHeartbeat(int seconds) {
        return Math.max(HEARTBEAT_MIN_SECONDS, Math.min(HEARTBEAT_MAX_SECONDS, seconds));
    }

    /** Merges version info from any response; explicit flags win over the local comparison. */
    private void applyVersionInfo(String latest, String minimum, Boolean outdatedFlag, Boolean unsupportedFlag) {
        if (latest != null) latestVersion = latest;
        if (minimum != null) minimumSupportedVersion = minimum;

        // An explicit flag from the server wins; otherwise the local version comparison decides.
        // The warning is logged only when the state changes from not outdated to outdated.
        boolean outdatedNow = outdatedFlag != null
                ? outdatedFlag
                : latestVersion != null && VersionUtil.isOlder(pluginVersion, latestVersion);
        if (outdatedNow && !outdated) {
            getLogger().warning("Je dostupná novější verze BlazeVip (" + latestVersion
                    + "), používáš " + pluginVersion + ". Doporučujeme aktualizovat.");
        }
        outdated = outdatedNow;

        // A null flag, as passed from the claim response, leaves unsupported as it was.
        if (unsupportedFlag != null) {
            if (unsupportedFlag && !unsupported) {
                getLogger().severe("Verze pluginu " + pluginVersion + " už není serverem podporována"
                        + " (minimum " + minimumSupportedVersion + "). Aktualizuj plugin BlazeVip!");
            }
            unsupported = unsupportedFlag;
        }
    }

    // ───────────────────────────────────────────────────────── retention + cache

    private void runRetention() {
        ProcessedDeliveryStore s = store;
        if (s == null) return;
        try {
            int removed = s.purge(System.currentTimeMillis(), retentionDays);
            if (debug) getLogger().info("Úklid lokálního úložiště: odstraněno " + removed + " záznamů.");
        } catch (SQLException e) {
            getLogger().warning("Úklid lokálního úložiště selhal: " + e.getMessage());
        }
    }

    private void refreshVipCache() {
        try {
            List<ApiClient.VipEntry> vips = api.fetchActiveVips();
            // Cleared only after the fetch succeeded, so a failed fetch keeps the previous set.
            vipCache.clear();
            for (ApiClient.VipEntry v : vips) {
                // Keys are lower-cased with Locale.ROOT to match the lookup in handleVip.
                vipCache.put(v.player().toLowerCase(Locale.ROOT), v);
            }
            if (debug) getLogger().info("VIP cache obnovena: " + vips.size() + " hráčů.");
        } catch (ApiClient.InvalidTokenException e) {
            getLogger().severe("API token odmítnut při obnově VIP cache.");
            BukkitTask t = vipCacheTask;
            // Only the cache loop stops; /blazevip reload restarts it through startTasks.
            if (t != null) t.cancel(); // mirror sync(): stop hammering the API with a rejected token
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            getLogger().warning("Obnova VIP cache selhala: " + e.getMessage());
        }
    }

    // ───────────────────────────────────────────────────────── commands

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("vip")) return handleVip(sender, args);
        if (command.getName().equalsIgnoreCase("blazevip")) return handleAdmin(sender, args);
        if (command.getName().equalsIgnoreCase("redeem")) return handleRedeem(sender, args);
        return false;
    }

    /**
     * /redeem &lt;code&gt; — redeems a code for the calling player (by name). The
     * request runs off the main thread; a per-player cooldown limits spam.
     */
    private boolean handleRedeem(CommandSender sender, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(prefix + "Tento příkaz může použít jen hráč.");
            return true;
        }
        if (!p.hasPermission("blazevip.redeem")) {
            p.sendMessage(prefix + color(getConfig().getString("messages.no-permission", "")));
            return true;
        }
        if (args.length == 0) {
            p.sendMessage(prefix + color(getConfig().getString(
                    "messages.redeem-usage", "&7Použití: &c/redeem <kód>")));
            return true;
        }
        // Arguments are joined without separators, so a code typed in several pieces is checked as
        // one string. A null result is refused here before any request is made.
        String code = RedeemCode.normalise(String.join("", args));
        if (code == null) {
            p.sendMessage(prefix + color(getConfig().getString(
                    "messages.redeem-invalid", "&cNeplatný kód. Vypadá jako XXXX-XXXX-XXXX.")));
            return true;
        }

        UUID id = p.getUniqueId();
        long now = System.currentTimeMillis();
        // The timestamp is stored before the request runs, so a rejected or failed code still
        // starts the cooldown.
        Long last = redeemCooldowns.get(id);
        if (last != null && now - last < redeemCooldownMs) {
            // Rounds the remaining time up to whole seconds. With a 5000 ms cooldown and 1200 ms
            // elapsed, the 3800 ms left gives (3800 + 999) / 1000 = 4.
            long left = (redeemCooldownMs - (now - last) + 999L) / 1000L;
            p.sendMessage(prefix + color(getConfig().getString(
                    "messages.redeem-cooldown", "&cPočkej ještě {seconds} s, než zkusíš další kód.")
                    .replace("{seconds}", String.valueOf(left))));
            return true;
        }
        // Drops every entry whose cooldown has passed before storing the new one, so the map holds
        // only players still on cooldown rather than everyone who ever redeemed.
        redeemCooldowns.values().removeIf(t -> now - t >= redeemCooldownMs);
        redeemCooldowns.put(id, now);

        String name = p.getName();
        String errorMsg = prefix + color(getConfig().getString("messages.redeem-error",
                "Kód se nepodařilo uplatnit. Zkus to prosím později."));

        p.sendMessage(prefix + color(getConfig().getString("messages.redeem-checking", "&7Ověřuji kód…")));
        // Captured once, so the whole request uses the client that was current when the command
        // ran, even if a reload replaces api in the meantime.
        ApiClient client = api;
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            String line;
            boolean ok = false;
            try {
                ApiClient.RedeemResult r = client.redeem(code, name, "MC_NAME");
                ok = r.ok();
                line = prefix + (r.ok() ? ChatColor.GREEN : ChatColor.RED) + r.message();
                if (r.ok()) {
                    getLogger().info("Hráč " + name + " uplatnil kód " + code
                            + (r.orderNumber() != null ? " (objednávka " + r.orderNumber() + ")" : "") + ".");
                } else if (debug) {
                    getLogger().info("Kód " + code + " od " + name + " odmítnut: " + r.code());
                }
            } catch (InterruptedException e) {
                // Plugin shutdown interrupted the request — the reply can no longer
                // reach the player. Restore the flag and stop quietly.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                getLogger().warning("Uplatnění kódu (" + name + ") selhalo: " + e.getMessage());
                line = errorMsg;
            }
            final String reply = line;
            // Reply on the main thread; after a successful redeem, sync soon so
            // the new delivery is picked up without waiting a full interval.
            try {
                getServer().getScheduler().runTask(this, () -> {
                    // The player may have logged out while the request was running.
                    Player target = Bukkit.getPlayer(id);
                    if (target != null) target.sendMessage(reply);
                });
                // Skipped while delivery is halted for an unsupported version. The syncing guard
                // still keeps this from overlapping a running sync.
                if (ok && !haltedUnsupported) {
                    getServer().getScheduler().runTaskLaterAsynchronously(this, this::syncSafely, 20L);
                }
            } catch (IllegalPluginAccessException e) {
                // Plugin disabled mid-request — the player cannot be messaged any more.
            }
        });
        return true;
    }

    private boolean handleVip(CommandSender sender, String[] args) {
        String target;
        // "/vip check" without a name falls through to the sender's own status.
        if (args.length >= 2 && args[0].equalsIgnoreCase("check")) {
            if (!sender.hasPermission("blazevip.check.others")) {
                sender.sendMessage(prefix + color(getConfig().getString("messages.no-permission", "")));
                return true;
            }
            target = args[1];
        } else if (sender instanceof Player p) {
            target = p.getName();
        } else {
            sender.sendMessage(prefix + "Použití: /vip check <hráč>");
            return true;
        }

        // Checked before the lookup. Cache keys are lower-case, hence the lower-casing that
        // follows.
        if (!SAFE_PLAYER_NAME.matcher(target).matches()) {
            sender.sendMessage(prefix + ChatColor.RED + "Neplatné jméno hráče.");
            return true;
        }

        ApiClient.VipEntry entry = vipCache.get(target.toLowerCase(Locale.ROOT));
        if (entry == null) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.vip-none", "")));
            return true;
        }

        String expires;
        try {
            // A null expiry shows "nikdy"; a value that does not parse as an Instant is shown as
            // it is.
            expires = entry.expiresAt() == null ? "nikdy"
                    : EXPIRY_FMT.format(Instant.parse(entry.expiresAt()));
        } catch (RuntimeException e) {
            expires = entry.expiresAt();
        }
        sender.sendMessage(prefix + color(getConfig().getString("messages.vip-active", "")
                .replace("{package}", entry.packageName() == null ? "" : entry.packageName())
                .replace("{expires}", expires)));
        return true;
    }

    private boolean handleAdmin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("blazevip.admin")) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.no-permission", "")));
            return true;
        }

        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        switch (sub) {
            case "reload" -> {
                reloadConfig();
                if (loadConfiguration()) {
                    // Opened only when the store is closed; a working store stays open across
                    // reloads.
                    if (store == null) openStore(); // reopen + re-advertise capabilities
                    startTasks(); // also clears haltedUnsupported, so the next sync reports a 426 again if still unsupported
                    sender.sendMessage(prefix + ChatColor.GREEN + "Konfigurace načtena.");
                } else {
                    sender.sendMessage(prefix + ChatColor.RED + "Konfigurace je neplatná — viz konzole.");
                }
            }
            case "sync" -> {
                sender.sendMessage(prefix + "Spouštím synchronizaci…");
                // Runs even when the poll loop was stopped by a rejected token or an unsupported
                // version. The store, rate-limit and syncing checks in sync still apply.
                getServer().getScheduler().runTaskAsynchronously(this, this::syncSafely);
            }
            case "status" -> {
                sender.sendMessage(prefix + ChatColor.GRAY + "Verze pluginu: " + ChatColor.WHITE + pluginVersion);
                sender.sendMessage(prefix + ChatColor.GRAY + "VIP v cache: " + ChatColor.WHITE + vipCache.size());
                sender.sendMessage(prefix + ChatColor.GRAY + "Synchronizace běží: " + ChatColor.WHITE + syncing.get()
                        + (haltedUnsupported ? ChatColor.RED + " (pozastaveno — nepodporovaná verze)" : ""));
                sender.sendMessage(prefix + ChatColor.GRAY + "Interval: " + ChatColor.WHITE
                        + getConfig().getInt("sync.interval-seconds") + "s");
                sender.sendMessage(prefix + ChatColor.GRAY + "Poslední heartbeat: " + ChatColor.WHITE
                        + fmt(lastHeartbeatAt) + " (" + lastHeartbeatResult + ")");
                sender.sendMessage(prefix + ChatColor.GRAY + "Nejnovější / minimální verze: " + ChatColor.WHITE
                        + orDash(latestVersion) + " / " + orDash(minimumSupportedVersion));
                sender.sendMessage(prefix + ChatColor.GRAY + "Zastaralá verze: "
                        + (outdated ? ChatColor.YELLOW + "ano" : ChatColor.WHITE + "ne")
                        + (unsupported ? ChatColor.RED + " (NEPODPOROVANÁ)" : ""));
                sender.sendMessage(prefix + ChatColor.GRAY + "Poslední doručení: " + ChatColor.WHITE
                        + fmt(lastDeliveryAt));
                sender.sendMessage(prefix + ChatColor.GRAY + "LuckPerms (nativní akce): "
                        + (luckPerms != null ? ChatColor.GREEN + "ano" : ChatColor.WHITE + "ne"));
                sendStoreStatus(sender);
            }
            case "resolve" -> handleResolve(sender, args);
            default -> sender.sendMessage(prefix + "Použití: /blazevip <reload|sync|status|resolve>");
        }
        return true;
    }

    /**
     * Store health for /blazevip status. The store is queried off the main
     * thread and the reply is sent back on it.
     */
    private void sendStoreStatus(CommandSender sender) {
        ProcessedDeliveryStore s = store;
        if (s == null) {
            sender.sendMessage(prefix + ChatColor.GRAY + "Lokální úložiště: " + ChatColor.RED
                    + "NEDOSTUPNÉ (" + storeError + ") — doručování pozastaveno");
            return;
        }
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            String line;
            try {
                // Deliveries executing right now also sit in IN_PROGRESS, so they are subtracted
                // here. For example, 3 IN_PROGRESS rows with 1 delivery in flight show 2 awaiting
                // review. Nothing is shown when the result is zero or below.
                int stuck = s.inProgressCount() - inFlight.size(); // crashed, not being retried
                line = ChatColor.GREEN + "OK" + ChatColor.WHITE + ", záznamů " + s.size()
                        + ", nepotvrzených " + s.unackedCount()
                        + (stuck > 0 ? ChatColor.RED + ", k ruční kontrole " + stuck + " (/blazevip resolve)" : "");
            } catch (SQLException e) {
                line = ChatColor.RED + "CHYBA (" + e.getMessage() + ")";
            }
            String msg = prefix + ChatColor.GRAY + "Lokální úložiště: " + line;
            getServer().getScheduler().runTask(this, () -> sender.sendMessage(msg));
        });
    }

    /**
     * /blazevip resolve — lists deliveries awaiting manual review (crashed
     * mid-execution) and lets an operator clear them: "done" marks a delivery
     * as executed (future attempts only acknowledge), "rerun" releases it so
     * the next attempt runs the commands again.
     */
    private void handleResolve(CommandSender sender, String[] args) {
        ProcessedDeliveryStore s = store;
        if (s == null) {
            sender.sendMessage(prefix + ChatColor.RED + "Lokální úložiště není dostupné.");
            return;
        }
        String id = args.length >= 2 ? args[1] : null;
        String action = args.length >= 3 ? args[2].toLowerCase(Locale.ROOT) : null;
        // An id without "done" or "rerun" is refused before the store is touched.
        if (id != null && (action == null || !(action.equals("done") || action.equals("rerun")))) {
            sender.sendMessage(prefix + "Použití: /blazevip resolve [<deliveryId> <done|rerun>]");
            return;
        }
        // A delivery currently executing on the main thread must never be
        // cleared from under it, or a retry could run its commands while the
        // original attempt is still mid-execution.
        if (id != null && inFlight.contains(id)) {
            sender.sendMessage(prefix + ChatColor.RED + "Doručení " + id + " právě běží.");
            return;
        }

        // Store access off the main thread — the sender's answer is delivered back on it.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            List<String> lines = new ArrayList<>();
            try {
                if (id == null) {
                    // At most 20 ids are listed.
                    List<String> ids = s.inProgressIds(20);
                    // Deliveries still executing are never offered for manual resolution.
                    ids.removeAll(inFlight);
                    if (ids.isEmpty()) {
                        lines.add(ChatColor.GREEN + "Žádná doručení nečekají na ruční kontrolu.");
                    } else {
                        lines.add(ChatColor.YELLOW + "Přerušená doručení (zkontroluj hráče, pak done/rerun):");
                        for (String x : ids) lines.add(ChatColor.WHITE + " - " + x);
                    }
                } else {
                    ProcessedDeliveryStore.Status st = s.status(id);
                    // Only IN_PROGRESS entries can be resolved, so DONE entries and unknown ids
                    // are left alone.
                    if (st != ProcessedDeliveryStore.Status.IN_PROGRESS) {
                        lines.add(ChatColor.RED + "Doručení " + id + " není ve stavu IN_PROGRESS.");
                    } else if (action.equals("done")) {
                        // "RESOLVED" is stored as the type, and later claims take the DONE path
                        // and only acknowledge.
                        s.markProcessed(id, "RESOLVED", System.currentTimeMillis());
                        getLogger().info("Doručení " + id + " ručně označeno jako provedené (" + sender.getName() + ").");
                        lines.add(ChatColor.GREEN + "Označeno jako provedené. Při dalším vydání se jen potvrdí.");
                    } else {
                        // After clearing, the next claim runs every command again.
                        s.clearInProgress(id);
                        getLogger().info("Doručení " + id + " ručně uvolněno k novému spuštění (" + sender.getName() + ").");
                        lines.add(ChatColor.GREEN + "Uvolněno. Při dalším vydání se příkazy spustí znovu.");
                    }
                }
            } catch (SQLException e) {
                lines.add(ChatColor.RED + "Chyba úložiště: " + e.getMessage());
            }
            getServer().getScheduler().runTask(this,
                    () -> lines.forEach(l -> sender.sendMessage(prefix + l)));
        });
    }

    private static String fmt(Instant i) {
        return i == null ? "—" : STATUS_FMT.format(i);
    }

    private static String orDash(String s) {
        return s == null ? "—" : s;
    }

    /**
     * Null becomes empty, so a missing message key prints only the prefix.
     */
    private static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s == null ? "" : s);
    }
}
