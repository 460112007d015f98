// Stand-in for Mojang authlib's player profile (id and name).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
