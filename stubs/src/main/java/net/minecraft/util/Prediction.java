// Stand-in for Minecraft's choice of which side predicts an action.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY, CLIENT_AND_SERVER
}
