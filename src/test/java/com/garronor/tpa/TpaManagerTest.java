/*
 * Drives the ClickTPA plug-in through the Server class the way a live server would: each test
 * writes a config, starts the server, has players type commands, advances ticks, then checks
 * printed lines and locations. start must run first, because it creates the server and the three
 * players. Alice and Bob share "world" a hundred blocks apart, and Carol is in "nether". All
 * output lands in one shared buffer that assertPrinted empties, so each check sees only what was
 * printed since the previous one.
 */
package com.garronor.tpa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs ClickTPA in the stand-in server as a real server would, and reads what each player got. */
class TpaManagerTest {

    /**
     * JUnit hands each test a new folder, so a config written by one test never reaches another.
     */
    @TempDir
    File plugins;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Server server;
    private Player alice, bob, carol;

    /** Starts the plug-in; each "key: value" given replaces that line of the bundled config. */
    private void start(String... settings) {
        try {
            String config = new String(getClass().getResourceAsStream("/config.yml").readAllBytes());
            // The key is the text before the first colon, matched at a line start in multiline
            // mode, so "teleport-warmup-seconds: 0" swaps out the whole existing line for that
            // key; a key with no matching line leaves the config unchanged.
            for (String setting : settings) config = config.replaceFirst("(?m)^" + setting.split(":")[0] + ":.*", setting);
            new File(plugins, "ClickTPA").mkdirs();
            // saveDefaultConfig leaves an existing file alone, so this edited copy is the one the
            // plug-in reads.
            Files.writeString(new File(plugins, "ClickTPA/config.yml").toPath(), config);
            // The constructor enables the plug-in at once, so the config file has to exist before
            // this call.
            server = new Server(plugins, new PrintStream(printed, true));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Players join only after enabling, as the server needs to exist first.
        alice = server.join("Alice", "world", 0, 64, 0);
        bob = server.join("Bob", "world", 100, 64, 100);
        carol = server.join("Carol", "nether", 5, 64, 5);
    }

    private void type(Player player, String command) { server.dispatch(player, command); }

    /** Asserts that each line was printed since the last check. */
    private void assertPrinted(String... lines) {
        String output = printed.toString();
        printed.reset();
        // Appending the newline means an expected text must end where a printed line ends, so the
        // start of a longer line does not count.
        for (String line : lines) assertTrue(output.contains(line + "\n"), () -> line + " not in:\n" + output);
    }

    @Test
    void tpaSendsButtonsAndAcceptMovesRequesterToTargetAfterWarmup() {
        start();
        type(alice, "/tpa Bob");
        assertPrinted("[Alice] [TPA] Request sent to Bob. It expires in 60 seconds.",
                "[Bob] [TPA] Alice wants to teleport to you.",
                "[Bob]   [ACCEPT] (click: /tpaccept, hover: Click to accept)    [DENY] (click: /tpdeny, hover: Click to deny)");
        type(bob, "/tpaccept");
        assertPrinted("[Alice] [TPA] Bob accepted your request.", "[Alice] [TPA] Teleporting in 3 seconds. Don't move!");
        // A 3-second warmup is 60 ticks, so after 59 Alice is still at x 0 and the 60th tick moves
        // her.
        server.waitTicks(59);
        assertEquals(0, alice.getLocation().getBlockX());
        server.waitTicks(1);
        assertEquals(bob.getLocation(), alice.getLocation());
        assertPrinted("Alice teleported to world 100.0 64.0 100.0", "[Alice] [TPA] Teleporting...");
    }

    @Test
    void tpahereThenAcceptMovesTargetToRequesterAtOnceWithNoWarmup() {
        // With no warmup the teleport happens inside the accept call, before any tick.
        start("teleport-warmup-seconds: 0");
        type(alice, "/tpahere Carol");
        assertPrinted("[Carol] [TPA] Alice wants you to teleport to them.");
        type(carol, "/tpaccept");
        assertEquals(alice.getLocation(), carol.getLocation());
        assertPrinted("[Carol] [TPA] Teleporting...");
    }

    @Test
    void denyTellsBothAndMovesNobody() {
        start("teleport-warmup-seconds: 0");
        type(alice, "/tpa Bob");
        type(bob, "/tpdeny");
        assertPrinted("[Bob] [TPA] You denied the request from Alice.", "[Alice] [TPA] Bob denied your request.");
        assertEquals(0, alice.getLocation().getBlockX());
    }

    @Test
    void cancelTellsTargetAndLeavesNothingToAccept() {
        start();
        type(alice, "/tpa Bob");
        type(alice, "/tpcancel");
        type(bob, "/tpaccept");
        assertPrinted("[Alice] [TPA] Your request was cancelled.", "[Bob] [TPA] Alice cancelled their request.",
                "[Bob] [TPA] You have no pending request.");
    }

    @Test
    void requestExpiresTellsBothAndLeavesNothingToAccept() {
        start("request-expiry-seconds: 1");
        type(alice, "/tpa Bob");
        // A 1-second expiry is 20 ticks.
        server.waitTicks(20);
        type(bob, "/tpaccept");
        assertPrinted("[Alice] [TPA] Your request to Bob expired.", "[Bob] [TPA] The request from Alice expired.",
                "[Bob] [TPA] You have no pending request.");
    }

    @Test
    void moveToAnotherBlockCancelsWarmupButMoveWithinBlockDoesNot() {
        start("teleport-warmup-seconds: 1");
        type(alice, "/tpa Bob");
        type(bob, "/tpaccept");
        // Alice accepts Carol's request too, so two warmups are now running for her.
        type(carol, "/tpahere Alice");
        type(alice, "/tpaccept");
        // 0.9, 64.5 and 0.9 floor to block 0, 64, 0, the block she started in, so nothing is
        // cancelled; the buffer is not reset here.
        alice.move(0.9, 64.5, 0.9);
        assertEquals(-1, printed.toString().indexOf("cancelled"));
        // 1.1 floors to block x 1, a new block; she stays there, so neither warmup may move her.
        alice.move(1.1, 64, 0);
        server.waitTicks(20);
        assertPrinted("[Alice] [TPA] Teleport cancelled: you moved.");
        assertEquals(1, alice.getLocation().getBlockX());
    }

    @Test
    void quitClearsRequestsBothWaysAndTheCooldown() {
        start();
        type(alice, "/tpa Bob");
        type(carol, "/tpa Alice");
        server.quit(alice);
        type(bob, "/tpaccept");
        type(carol, "/tpcancel");
        assertPrinted("[Bob] [TPA] You have no pending request.", "[Carol] [TPA] You have no outgoing request.");
        // The same name gives the same UUID, so sending at once proves the cooldown for that id
        // was cleared on quit.
        type(server.join("Alice", "world", 0, 64, 0), "/tpa Bob");
        assertPrinted("[Alice] [TPA] Request sent to Bob. It expires in 60 seconds.");
    }

    @Test
    void consoleIsRefused() {
        start();
        // Console output has no "[name]" prefix.
        server.dispatch(server.getConsoleSender(), "/tpa Bob");
        assertPrinted("Only players can use this command.");
    }

    @Test
    void requestWithoutNameToUnknownPlayerOrToOneselfIsRefused() {
        start();
        type(alice, "/tpa");
        type(alice, "/tpahere");
        type(alice, "/tpa Zed");
        // Lookup goes by lower-case name, so "alice" finds the sender herself.
        type(alice, "/tpa alice");
        assertPrinted("[Alice] [TPA] Usage: /tpa <player>", "[Alice] [TPA] Usage: /tpahere <player>",
                "[Alice] [TPA] That player is not online.", "[Alice] [TPA] You cannot send a request to yourself.");
    }

    @Test
    void cooldownTellsTheSecondsLeft() {
        start();
        type(alice, "/tpa Bob");
        // 40 ticks are 2 seconds, and 3 seconds remain, which implies a 5-second cooldown.
        server.waitTicks(40);
        type(alice, "/tpa Bob");
        assertPrinted("[Alice] [TPA] Wait 3 seconds before sending another request.");
    }

    @Test
    void newRequestReplacesTheEarlierOne() {
        // A zero cooldown lets the second request go out straight away.
        start("request-cooldown-seconds: 0");
        type(alice, "/tpa Bob");
        type(alice, "/tpa Carol");
        type(bob, "/tpaccept");
        type(carol, "/tpaccept");
        assertPrinted("[Bob] [TPA] You have no pending request.", "[Carol] [TPA] You accepted the request from Alice.");
    }

    @Test
    void crossWorldTeleportIsBlockedWhenNotAllowed() {
        start("allow-cross-world: false", "teleport-warmup-seconds: 0");
        type(alice, "/tpa Carol");
        type(carol, "/tpaccept");
        assertPrinted("[Alice] [TPA] Teleporting between worlds is not allowed.",
                "[Carol] [TPA] Teleporting between worlds is not allowed.");
    }

    @Test
    void destinationOfflineWhenWarmupEndsStopsTheTeleport() {
        start("teleport-warmup-seconds: 1");
        type(alice, "/tpa Bob");
        type(bob, "/tpaccept");
        // Bob quits during the 20-tick warmup, before the destination is read.
        server.quit(bob);
        server.waitTicks(20);
        assertPrinted("[Alice] [TPA] The other player is no longer online.");
        assertEquals(0, alice.getLocation().getBlockX());
    }
}
