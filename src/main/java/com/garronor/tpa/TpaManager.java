/*
 * Runs player-to-player teleport requests: a command either creates a pending request or resolves
 * one by accepting, denying or cancelling it, and accepting starts an optional warmup before the
 * teleport. Each pending request is held three ways: in a map keyed by its target, in a reverse
 * entry keyed by its requester, and by a scheduled expiry task, and clearRequest removes all three
 * together. Warmups keep the mover's starting location so the move listener can cancel them.
 * Messages come from the plugin config as '&'-coded text with a shared prefix and {name}
 * placeholders. loadSettings must run before commands are handled, or every timing setting stays
 * zero.
 */
package com.garronor.tpa;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public class TpaManager implements CommandExecutor, Listener {

    private final TpaPlugin plugin;
    /**
     * At most one pending request per target; a newer request to the same target replaces the
     * older one.
     */
    private final Map<UUID, TpaRequest> pendingByTarget = new HashMap<>();
    /**
     * Reverse index from requester to target, so each requester has at most one outgoing request
     * and /tpcancel can find it.
     */
    private final Map<UUID, UUID> outgoingByRequester = new HashMap<>();
    /**
     * Expiry tasks keyed by target UUID, matching pendingByTarget.
     */
    private final Map<UUID, BukkitTask> expiryTasks = new HashMap<>();
    private final Map<UUID, Long> lastRequestTime = new HashMap<>();
    /**
     * Block position of each player whose warmup is running; onMove compares against it.
     */
    private final Map<UUID, Location> warmupOrigins = new HashMap<>();
    private final Map<UUID, BukkitTask> warmupTasks = new HashMap<>();

    private int expirySeconds, cooldownSeconds, warmupSeconds;
    private boolean cancelOnMove, allowCrossWorld;

    public TpaManager(TpaPlugin plugin) { this.plugin = plugin; }

    public void loadSettings() {
        FileConfiguration cfg = plugin.getConfig();
        expirySeconds = cfg.getInt("request-expiry-seconds", 60);
        cooldownSeconds = cfg.getInt("request-cooldown-seconds", 5);
        warmupSeconds = cfg.getInt("teleport-warmup-seconds", 3);
        cancelOnMove = cfg.getBoolean("cancel-warmup-on-move", true);
        allowCrossWorld = cfg.getBoolean("allow-cross-world", true);
    }

    /**
     * Only stops scheduled tasks; the request and warmup maps keep their entries.
     */
    public void cancelAllTasks() {
        expiryTasks.values().forEach(BukkitTask::cancel);
        warmupTasks.values().forEach(BukkitTask::cancel);
        expiryTasks.clear();
        warmupTasks.clear();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can use this command.");
            return true;
        }
        switch (command.getName().toLowerCase()) {
            case "tpa" -> handleRequest(player, args, TpaRequest.Type.TPA);
            case "tpahere" -> handleRequest(player, args, TpaRequest.Type.TPAHERE);
            case "tpaccept" -> handleAccept(player);
            case "tpdeny" -> handleDeny(player);
            case "tpcancel" -> handleCancel(player);
        }
        return true;
    }

    private void handleRequest(Player requester, String[] args, TpaRequest.Type type) {
        if (args.length < 1) {
            requester.sendMessage(msg(type == TpaRequest.Type.TPA ? "usage-tpa" : "usage-tpahere", null));
            return;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null || !target.isOnline()) {
            requester.sendMessage(msg("player-not-found", null));
            return;
        }
        if (target.getUniqueId().equals(requester.getUniqueId())) {
            requester.sendMessage(msg("cannot-request-self", null));
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastRequestTime.get(requester.getUniqueId());
        if (last != null) {
            // Integer division rounds down: a request 2.7 s after the last gives elapsed 2, so
            // with a 5 s cooldown the message says 3 seconds remain.
            long elapsedSeconds = (now - last) / 1000L;
            if (elapsedSeconds < cooldownSeconds) {
                requester.sendMessage(msg("cooldown-active", Map.of("seconds", String.valueOf(cooldownSeconds - elapsedSeconds))));
                return;
            }
        }
        // clear any outgoing request from this requester first
        UUID previousTarget = outgoingByRequester.get(requester.getUniqueId());
        // The earlier target's request is dropped without any message to that target.
        if (previousTarget != null) clearRequest(previousTarget);
        // drop a request already pending for this target, including its expiry task
        clearRequest(target.getUniqueId());

        TpaRequest req = new TpaRequest(requester.getUniqueId(), target.getUniqueId(), type);
        pendingByTarget.put(target.getUniqueId(), req);
        outgoingByRequester.put(requester.getUniqueId(), target.getUniqueId());
        // The cooldown time is stored only after all checks pass, so failed attempts do not start
        // a cooldown.
        lastRequestTime.put(requester.getUniqueId(), now);

        // Bukkit schedules in ticks at 20 per second: a 60 s expiry becomes 1200 ticks.
        BukkitTask expiry = Bukkit.getScheduler().runTaskLater(plugin, () -> expireRequest(target.getUniqueId()), expirySeconds * 20L);
        expiryTasks.put(target.getUniqueId(), expiry);

        requester.sendMessage(msg("request-sent", Map.of("player", target.getName(), "expiry", String.valueOf(expirySeconds))));
        sendClickableRequest(target, requester.getName(), type);
    }

    private void sendClickableRequest(Player target, String requesterName, TpaRequest.Type type) {
        String headerKey = type == TpaRequest.Type.TPA ? "request-received" : "request-received-here";
        target.sendMessage(msg(headerKey, Map.of("player", requesterName)));

        Component accept = raw(cfgMessage("accept-button"))
                .clickEvent(ClickEvent.runCommand("/tpaccept"))
                .hoverEvent(HoverEvent.showText(raw(cfgMessage("accept-hover"))));
        Component deny = raw(cfgMessage("deny-button"))
                .clickEvent(ClickEvent.runCommand("/tpdeny"))
                .hoverEvent(HoverEvent.showText(raw(cfgMessage("deny-hover"))));

        // Buttons run /tpaccept or /tpdeny with no argument, which acts on whichever request is
        // pending for the target when clicked.
        Component buttons = Component.text("  ").append(accept).append(Component.text("    ")).append(deny);
        target.sendMessage(buttons);
    }

    private void handleAccept(Player target) {
        TpaRequest req = pendingByTarget.get(target.getUniqueId());
        if (req == null) {
            target.sendMessage(msg("no-pending-request", null));
            return;
        }
        Player requester = Bukkit.getPlayer(req.getRequester());
        // The request is cleared before the online check, so an offline requester's request is
        // used up rather than left pending.
        clearRequest(target.getUniqueId());
        if (requester == null || !requester.isOnline()) {
            target.sendMessage(msg("target-offline", null));
            return;
        }
        // TPA moves the requester to the target; TPAHERE moves the target to the requester.
        Player toMove = req.getType() == TpaRequest.Type.TPA ? requester : target;
        Player destination = req.getType() == TpaRequest.Type.TPA ? target : requester;

        // A cross-world refusal happens after clearRequest, so the request is gone and must be
        // sent again.
        if (!allowCrossWorld && !toMove.getWorld().equals(destination.getWorld())) {
            requester.sendMessage(msg("different-world-blocked", null));
            target.sendMessage(msg("different-world-blocked", null));
            return;
        }

        requester.sendMessage(msg("request-accepted-requester", Map.of("player", target.getName())));
        target.sendMessage(msg("request-accepted-target", Map.of("player", requester.getName())));
        startWarmupTeleport(toMove, destination);
    }

    private void handleDeny(Player target) {
        TpaRequest req = pendingByTarget.get(target.getUniqueId());
        if (req == null) {
            target.sendMessage(msg("no-pending-request", null));
            return;
        }
        Player requester = Bukkit.getPlayer(req.getRequester());
        clearRequest(target.getUniqueId());
        // Bukkit.getPlayer returns null once the requester is offline, so the name falls back to
        // "Unknown".
        target.sendMessage(msg("request-denied-target", Map.of("player", requester != null ? requester.getName() : "Unknown")));
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(msg("request-denied-requester", Map.of("player", target.getName())));
        }
    }

    private void handleCancel(Player requester) {
        UUID targetId = outgoingByRequester.get(requester.getUniqueId());
        if (targetId == null) {
            requester.sendMessage(msg("no-outgoing-request", null));
            return;
        }
        clearRequest(targetId);
        requester.sendMessage(msg("request-cancelled", null));
        Player target = Bukkit.getPlayer(targetId);
        if (target != null && target.isOnline()) {
            target.sendMessage(msg("request-cancelled-target", Map.of("player", requester.getName())));
        }
    }

    private void expireRequest(UUID targetId) {
        TpaRequest req = pendingByTarget.get(targetId);
        // A request that was already accepted, denied or cancelled has no entry here, so a late
        // task does nothing.
        if (req == null) return;
        clearRequest(targetId);
        Player requester = Bukkit.getPlayer(req.getRequester());
        Player target = Bukkit.getPlayer(targetId);
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(msg("request-expired-requester", Map.of("player", target != null ? target.getName() : "Unknown")));
        }
        if (target != null && target.isOnline()) {
            target.sendMessage(msg("request-expired-target", Map.of("player", requester != null ? requester.getName() : "Unknown")));
        }
    }

    private void clearRequest(UUID targetId) {
        TpaRequest req = pendingByTarget.remove(targetId);
        if (req != null) outgoingByRequester.remove(req.getRequester());
        BukkitTask task = expiryTasks.remove(targetId);
        if (task != null) task.cancel();
    }

    private void startWarmupTeleport(Player toMove, Player destination) {
        // A warmup of zero or less teleports at once and never records an origin.
        if (warmupSeconds <= 0) {
            toMove.teleport(destination.getLocation());
            toMove.sendMessage(msg("teleporting-now", null));
            return;
        }
        toMove.sendMessage(msg("teleport-warmup", Map.of("seconds", String.valueOf(warmupSeconds))));
        warmupOrigins.put(toMove.getUniqueId(), toMove.getLocation());
        // The destination's location is read when the task runs, so the mover lands where the
        // destination player stands after the warmup, not where they stood at acceptance.
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            warmupOrigins.remove(toMove.getUniqueId());
            warmupTasks.remove(toMove.getUniqueId());
            // Online checks run at fire time because either player may have left during the
            // warmup.
            if (!toMove.isOnline()) return;
            if (!destination.isOnline()) {
                toMove.sendMessage(msg("target-offline", null));
                return;
            }
            toMove.teleport(destination.getLocation());
            toMove.sendMessage(msg("teleporting-now", null));
        }, warmupSeconds * 20L);
        // A new warmup for the same player replaces the earlier one; put returns the earlier task,
        // which is cancelled so only one teleport fires.
        BukkitTask earlier = warmupTasks.put(toMove.getUniqueId(), task);
        if (earlier != null) earlier.cancel();
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!cancelOnMove) return;
        UUID id = event.getPlayer().getUniqueId();
        Location origin = warmupOrigins.get(id);
        if (origin == null) return;
        Location to = event.getTo();
        if (to == null) return;
        // Only block coordinates are compared, so turning the head or moving inside one block
        // keeps the warmup; stepping from z -3 to -4 cancels it.
        if (origin.getBlockX() != to.getBlockX() || origin.getBlockY() != to.getBlockY() || origin.getBlockZ() != to.getBlockZ()) {
            warmupOrigins.remove(id);
            BukkitTask task = warmupTasks.remove(id);
            if (task != null) task.cancel();
            event.getPlayer().sendMessage(msg("teleport-cancelled-move", null));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Clears any request pending for the quitting player as a target.
        clearRequest(id);
        // Then drops the player's outgoing request by hand, removing the target's entry and expiry
        // task.
        UUID outgoingTarget = outgoingByRequester.remove(id);
        if (outgoingTarget != null) {
            BukkitTask task = expiryTasks.remove(outgoingTarget);
            if (task != null) task.cancel();
            pendingByTarget.remove(outgoingTarget);
        }
        warmupOrigins.remove(id);
        BukkitTask warmup = warmupTasks.remove(id);
        if (warmup != null) warmup.cancel();
        // Dropping the cooldown time lets a player who rejoins send a request at once.
        lastRequestTime.remove(id);
    }

    private String cfgMessage(String key) {
        // A missing key yields an empty string, so a message may show only the prefix.
        return plugin.getConfig().getString("messages." + key, "");
    }

    private Component raw(String legacyText) {
        // Reads '&' colour and format codes in the text.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(legacyText);
    }

    private Component msg(String key, Map<String, String> placeholders) {
        String prefix = cfgMessage("prefix");
        String body = cfgMessage(key);
        String combined = prefix + body;
        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                // Each {key} in the prefix or body is replaced by its value; placeholders with no
                // match are left as typed.
                combined = combined.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return raw(combined);
    }
}
