package cz.syriria.blazevip;

import java.time.Instant;

/** A validated instruction for the native executor. No arbitrary commands – only these shapes. */
public record NativeAction(NativeAction.Type type, String group, Instant expiresAt) {

    /** Supported native mutations on the LuckPerms user. */
    public enum Type {
        LUCKPERMS_GROUP_ADD,
        LUCKPERMS_GROUP_REMOVE;

        /** All actions run on the LuckPerms API user object; no console command is used. */
        public boolean isLuckPerms() {
            // So Plan.hasLuckPermsActions is true whenever a plan has any action.
            return true;
        }

        /**
         * Whether running this action AGAIN leaves the persisted state unchanged. GROUP_REMOVE
         * deletes matching nodes, and GROUP_ADD no-ops an equivalent or better membership.
         */
        public boolean isIdempotent() {
            // With every type idempotent, Plan.isIdempotent depends only on whether the plan has
            // commands.
            return true;
        }

        /** Maps a wire `type` string to the enum, or {@code null} if unsupported. */
        public static Type fromWire(String raw) {
            if (raw == null) {
                return null;
            }
            // Matching is exact and case-sensitive; any other spelling returns null and the
            // delivery is refused.
            return switch (raw) {
                case "LUCKPERMS_GROUP_ADD" -> LUCKPERMS_GROUP_ADD;
                case "LUCKPERMS_GROUP_REMOVE" -> LUCKPERMS_GROUP_REMOVE;
                default -> null;
            };
        }
    }
}
