// Stands in for brigadier's command context: the commands here read nothing from it.
package com.mojang.brigadier.context;

public class CommandContext<S> {}
