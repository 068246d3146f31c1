/*
 * Tests DeliveryValidator.plan and parseActions. They turn an ApiClient.Delivery into a checked
 * Plan of ready-to-run commands and native actions, or throw RejectedException with a message
 * naming the problem. The helpers build a delivery in which only type, player name, UUID, commands
 * and actions vary, and the rejected helper returns the refusal text for a single command, so each
 * case can assert on that text.
 */
package cz.syriria.blazevip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** DeliveryValidator and the CommandPolicy it applies. */
class DeliveryValidatorTest {

    private static ApiClient.Delivery delivery(String type, String name, String uuid, List<String> commands,
                                               List<ApiClient.RawAction> actions) {
        // The last argument, the payload problem, is null, so only the commands, actions and
        // player fields decide the outcome.
        return new ApiClient.Delivery("d1", type, "c1", null, null, null, 0, name, uuid, "VIP",
                commands, null, false, actions, null);
    }

    /**
     * Plans a GRANT_VIP delivery holding just this command and returns the refusal message. The
     * test fails if the command is accepted.
     */
    private static String rejected(CommandPolicy policy, String command) {
        return assertThrows(DeliveryValidator.RejectedException.class,
                () -> DeliveryValidator.plan(delivery("GRANT_VIP", "Steve", null, List.of(command), List.of()), policy))
                .getMessage();
    }

    @Test
    void criticalRootsAreRefusedInEveryForm() {
        // Leading slashes, a namespace prefix, upper case and execute wrappers, including a run
        // word inside an execute condition, are all seen through, so the critical root is still
        // found. Each case is refused.
        for (String c : List.of("op {player}", "/op {player}", "minecraft:op {player}", "OP {player}",
                "execute as @a run op {player}", "//stop", "execute if score run obj matches 1 run stop")) {
            assertTrue(rejected(CommandPolicy.defaults(), c).contains("is a critical command"), c);
        }
        // The wildcard grant is caught inside an lp command. Commands are numbered from 1 in the
        // message.
        assertEquals("Command #1 rejected: blocked by console policy: wildcard permission grant",
                rejected(CommandPolicy.defaults(), "lp user {player} permission set * true"));
    }

    @Test
    void configuredListsAddToTheBuiltInOnes() throws Exception {
        // The first list holds the allowed roots and the second the extra critical ones. Both are
        // written with slash and namespace forms.
        CommandPolicy policy = CommandPolicy.of(List.of("/give", "lp", "minecraft:op"), List.of("lp"));
        // The leading slash is removed from the command that is run, and {player} is filled in.
        assertEquals(List.of("give Steve diamond 1"), DeliveryValidator.plan(
                delivery("GRANT_VIP", "Steve", null, List.of("/give {player} diamond 1"), List.of()), policy).commands());
        // lp is in both lists and critical wins.
        assertTrue(rejected(policy, "lp user x parent add vip").contains("'lp' is a critical command"));
        // op stays critical even though minecraft:op was put on the allowed list.
        assertTrue(rejected(policy, "op x").contains("'op' is a critical command"));
        // execute is not on the configured allowed list, so it is refused even though the give it
        // wraps is allowed.
        assertTrue(rejected(policy, "execute run give x").contains("'execute' is not in delivery.allowed-commands"));
    }

    @Test
    void placeholdersTakeOnlyValidatedValues() throws Exception {
        // Thirty-two hex digits without dashes are accepted and written as a lower-case dashed
        // UUID. Placeholder names are case-sensitive, so {Player} is left as typed.
        DeliveryValidator.Plan plan = DeliveryValidator.plan(delivery("GRANT_VIP", "Steve",
                "0123456789ABCDEF0123456789abcdef", List.of("give {player} x {uuid} {Player}"), List.of()));
        assertEquals("give Steve x 01234567-89ab-cdef-0123-456789abcdef {Player}", plan.commands().get(0));
        // A {uuid} with no UUID to put in is refused, not left as text.
        assertTrue(rejected(CommandPolicy.defaults(), "give {uuid} x").contains("{uuid} used but the player UUID is missing"));
        // A bad player name or bad UUID refuses the delivery even when no command uses it.
        assertThrows(DeliveryValidator.RejectedException.class,
                () -> DeliveryValidator.plan(delivery("GRANT_VIP", "St eve", null, List.of("say hi"), List.of())));
        assertThrows(DeliveryValidator.RejectedException.class,
                () -> DeliveryValidator.plan(delivery("GRANT_VIP", "Steve", "not-a-uuid", List.of("say hi"), List.of())));
        // A line feed inside a command is refused and named by its code point.
        assertTrue(rejected(CommandPolicy.defaults(), "say a\nop b").contains("control character U+000A"));
        // A TEST delivery may come without a player, but then {player} has nothing to take.
        assertTrue(DeliveryValidator.plan(delivery("TEST", null, null, List.of("say test"), List.of())).commands().size() == 1);
        assertThrows(DeliveryValidator.RejectedException.class,
                () -> DeliveryValidator.plan(delivery("TEST", null, null, List.of("say {player}"), List.of())));
    }

    @Test
    void lengthCountAndPayloadProblemsRefuseTheWhole() {
        // 4 + 997 = 1001 characters, one over the limit of 1000.
        assertTrue(rejected(CommandPolicy.defaults(), "say " + "x".repeat(997)).contains("longer than 1000 characters"));
        // Only a slash and spaces leaves nothing once they are removed.
        assertTrue(rejected(CommandPolicy.defaults(), " / ").contains("empty command"));
        // Fifty-one copies go over the limit on how many commands a delivery may hold, so the
        // whole delivery is refused.
        assertThrows(DeliveryValidator.RejectedException.class, () -> DeliveryValidator.plan(
                delivery("GRANT_VIP", "Steve", null, Collections.nCopies(51, "say hi"), List.of())));
        ApiClient.Delivery bad = new ApiClient.Delivery("d1", "GRANT_VIP", "c1", null, null, null, 0, "Steve", null,
                null, List.of(), null, false, List.of(), "payload.commands is not an array");
        // A problem found while parsing is refused with its text kept after the "Malformed
        // payload: " prefix.
        assertEquals("Malformed payload: payload.commands is not an array",
                assertThrows(DeliveryValidator.RejectedException.class, () -> DeliveryValidator.plan(bad)).getMessage());
    }

    @Test
    void actionsAreCheckedStrictly() throws Exception {
        // The boolean says whether expiresAt was present. An explicit null means a permanent
        // group. A string is parsed as an ISO-8601 instant.
        List<NativeAction> ok = DeliveryValidator.parseActions(List.of(
                new ApiClient.RawAction("LUCKPERMS_GROUP_ADD", "vip", null, true, null),
                new ApiClient.RawAction("LUCKPERMS_GROUP_ADD", "vip", "2027-01-01T00:00:00Z", true, null),
                new ApiClient.RawAction("LUCKPERMS_GROUP_REMOVE", "vip", null, false, null)));
        assertNull(ok.get(0).expiresAt());
        assertEquals(Instant.parse("2027-01-01T00:00:00Z"), ok.get(1).expiresAt());
        // Refused in turn: a lower-case type, an upper-case group, a group add with no expiresAt
        // key, an expiry that is not an instant, and an action the parser already flagged.
        for (ApiClient.RawAction a : List.of(
                new ApiClient.RawAction("luckperms_group_add", "vip", null, true, null),
                new ApiClient.RawAction("LUCKPERMS_GROUP_ADD", "VIP", null, true, null),
                new ApiClient.RawAction("LUCKPERMS_GROUP_ADD", "vip", null, false, null),
                new ApiClient.RawAction("LUCKPERMS_GROUP_ADD", "vip", "tomorrow", true, null),
                new ApiClient.RawAction("LUCKPERMS_GROUP_ADD", "vip", null, true, "action.group is not a string"))) {
            // Each bad action is parsed alone, so the refusal comes from that action. Its toString
            // names it if the assertion fails.
            assertThrows(DeliveryValidator.RejectedException.class, () -> DeliveryValidator.parseActions(List.of(a)), a.toString());
        }
        List<ApiClient.RawAction> add = List.of(new ApiClient.RawAction("LUCKPERMS_GROUP_ADD", "vip", null, true, null));
        // Native actions need a player, so a TEST delivery without one is refused even though it
        // has no commands.
        assertTrue(rejectedPlan(delivery("TEST", null, null, List.of(), add)).contains("Native actions need a player"));
        DeliveryValidator.Plan plan = DeliveryValidator.plan(delivery("GRANT_VIP", "Steve", null, List.of(), add));
        // A plan holding only a group add reports LuckPerms actions and counts as idempotent.
        assertTrue(plan.hasLuckPermsActions() && plan.isIdempotent());
    }

    private static String rejectedPlan(ApiClient.Delivery d) {
        return assertThrows(DeliveryValidator.RejectedException.class, () -> DeliveryValidator.plan(d)).getMessage();
    }
}
