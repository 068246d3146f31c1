package cz.syriria.blazevip;

import java.util.List;
import java.util.UUID;

/**
 * Executes pre-validated {@link NativeAction}s against the server.
 */
public interface NativeActionExecutor {

    /**
     * Executes all {@code actions} for the given player.
     *
     * <p>If any action cannot be completed (user missing, group missing, persistence failure),
     * throw – the caller then does NOT mark the delivery done.
     */
    void execute(List<NativeAction> actions, UUID playerUuid, String playerName) throws Exception;
}
