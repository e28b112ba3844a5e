// Stand-in (stubs/): a plain stand-in of the Bukkit/Paper API members that TelroBex calls, not the real server API.
package org.bukkit.entity;

import net.kyori.adventure.audience.Audience;
import org.bukkit.command.CommandSender;

/** A player: a command sender and, as on Paper, an Adventure audience. */
public interface Player extends CommandSender, Audience {
}
