/*
 * Checks that a player's next chat line answers an open prompt instead of being broadcast. It
 * drives the market filter prompt and the store price prompt through TestServer, which returns the
 * lines printed during each action. The test covers a silent answer, "cancel" restoring the screen
 * with its filter, a bad answer leaving the prompt open, and a quit dropping the prompt so the
 * same words become ordinary chat again.
 */
package com.example.emeraldstandard;

import static com.example.emeraldstandard.TestServer.slot;
import static com.example.emeraldstandard.TestServer.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PromptTest {
    @TempDir File dir;

    @Test
    void theNextChatLineAnswersThePromptAndIsNotBroadcast() throws Exception {
        TestServer s = new TestServer(dir);
        Player alice = s.join("alice");
        s.join("bob");

        s.type(alice, "/market");
        s.click(alice, 48);
        // The empty list shows that the filter answer printed nothing: bob, who is online, got no
        // copy, and there was no broadcast line.
        assertEquals(List.of(), s.say(alice, "oak"));
        assertTrue(slot(alice, 48).contains("\"Filter: oak\""));

        // cancel reopens the screen as it was.
        s.click(alice, 48);
        // The screen is closed before answering, so the assertions below prove that "cancel"
        // itself reopens the Market screen with the earlier "oak" filter.
        alice.closeInventory();
        assertEquals(List.of("[alice] [ES] Cancelled."), s.say(alice, "cancel"));
        assertEquals("Market", title(alice));
        assertTrue(slot(alice, 48).contains("\"Filter: oak\""));

        // A bad answer keeps the prompt.
        alice.getInventory().setItemInMainHand(new ItemStack(Material.DIRT));
        s.type(alice, "/store");
        s.click(alice, 49);
        // "cheap" is not a number, so the store price prompt stays open and the next line, "2", is
        // still taken as the price.
        assertEquals(List.of("[alice] [ES] Invalid input."), s.say(alice, "cheap"));
        assertEquals(List.of("[alice] [ES] Listed on the store."), s.say(alice, "2"));

        // Quitting drops the prompt, so the next line is plain chat.
        s.type(alice, "/market");
        s.click(alice, 48);
        s.server.quit(alice);
        alice = s.join("alice");
        // One line per recipient (bob, alice, broadcast) shows that after the quit and rejoin,
        // "hi" went out as normal chat.
        assertEquals(List.of("[bob] <alice> hi", "[alice] <alice> hi", "[broadcast] <alice> hi"), s.say(alice, "hi"));
    }
}
