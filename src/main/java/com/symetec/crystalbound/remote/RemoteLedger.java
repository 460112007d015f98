package com.symetec.crystalbound.remote;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * The remote's permanent ledger, kept outside the world folder so that a restored or copied world cannot
 * bring back a remote that was already used, repaired or recharged. Each file is the CompoundTag that
 * RemoteData saves, replaced atomically.
 */
public final class RemoteLedger {
    /**
     * 4 MiB (4 × 1024 × 1024), the cap for both the file on disk and the NBT read from it.
     */
    private static final long MAX_BYTES = 4_194_304L;

    public static CompoundTag read(Path path) throws IOException {
        // A missing file is an error, not an empty ledger. Symbolic links are refused, and an
        // oversized file is rejected before it is decompressed.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > MAX_BYTES)
            throw new IOException("Remote ledger is missing, linked or too large: " + path);
        try {
            return NbtIo.readCompressed(path, NbtAccounter.create(MAX_BYTES));
        } catch (RuntimeException malformed) {
            throw new IOException("Remote ledger is corrupt: " + path, malformed);
        }
    }

    /** Writes beside the ledger, then moves the written file over it, so a crash leaves the old or the new ledger. */
    public static void write(Path path, CompoundTag tag) throws IOException {
        Files.createDirectories(path.getParent());
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        NbtIo.writeCompressed(tag, temporary);
        // The temporary file is read back and compared before the move, so an unreadable or
        // differing write never replaces the ledger.
        if (!read(temporary).equals(tag)) throw new IOException("Remote ledger could not be verified: " + path);
        try {
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            // Used where the filesystem cannot move atomically; the replacement then loses the
            // crash guarantee.
            Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The pre-blast reservation of a restore marker as a charged, unspent remote without crater work. */
    public static CompoundTag normalizeRestore(CompoundTag saved) {
        CompoundTag t = saved.copy();
        t.remove("Job");
        t.putBoolean("Spent", false);
        t.putBoolean("Landed", false);
        t.putBoolean("PausedAfterRestore", false);
        t.putBoolean("RechargeRequired", false);
        t.putBoolean("Repaired", false);
        t.putLong("ProtectionUntil", 0L);
        t.putLong("AshUntilMillis", 0L);
        return t;
    }

    /**
     * Records that the world was restored from the backup taken before this activation: the remote comes back
     * damaged, needing repair and a new dragon defeat. The ledger must show that very activation spent, or
     * already show this restore.
     */
    public static CompoundTag restore(Path path, CompoundTag saved) throws IOException {
        CompoundTag ledger = read(path);
        same(ledger, saved, "World");
        same(ledger, saved, "Serial");
        CompoundTag restored = normalizeRestore(saved);
        restored.remove("Activation");
        restored.putString("Backup", "");
        restored.putString("BackupHash", "");
        restored.putBoolean("RechargeRequired", true);
        // Either the ledger spent this very activation, or it is already damaged and unrepaired,
        // so repeating the same restore is accepted.
        boolean spentHere = ledger.getBooleanOr("Spent", false)
                && ledger.getStringOr("Activation", "").equals(saved.getStringOr("Activation", ""));
        boolean alreadyRestored = !ledger.getBooleanOr("Spent", false)
                && ledger.getBooleanOr("RechargeRequired", false) && !ledger.getBooleanOr("Repaired", false);
        if (!spentHere && !alreadyRestored)
            throw new IOException("Remote ledger does not record the restored activation");
        write(path, restored);
        return restored;
    }

    /** Records the repair of a damaged remote; the ledger must show it damaged and not yet repaired. */
    public static void repair(Path path, CompoundTag repaired) throws IOException {
        CompoundTag ledger = read(path);
        same(ledger, repaired, "World");
        same(ledger, repaired, "Serial");
        // Damaged means not spent, recharge required and not repaired; repair and recharge each
        // accept only the state just before them.
        if (ledger.getBooleanOr("Spent", false) || !ledger.getBooleanOr("RechargeRequired", false)
                || ledger.getBooleanOr("Repaired", false))
            throw new IOException("Remote ledger does not hold a damaged remote");
        write(path, repaired);
    }

    /** Records the recharge of a repaired remote; the ledger must show it repaired and awaiting the dragon. */
    public static void recharge(Path path, CompoundTag charged) throws IOException {
        CompoundTag ledger = read(path);
        same(ledger, charged, "World");
        same(ledger, charged, "Serial");
        if (ledger.getBooleanOr("Spent", false) || !ledger.getBooleanOr("RechargeRequired", false)
                || !ledger.getBooleanOr("Repaired", false))
            throw new IOException("Remote ledger does not hold a repaired remote");
        write(path, charged);
    }

    private static void same(CompoundTag ledger, CompoundTag state, String key) throws IOException {
        // Both values are compared as strings, so a key present on only one side counts as a
        // disagreement.
        if (!ledger.getStringOr(key, "").equals(state.getStringOr(key, "")))
            throw new IOException("Remote ledger disagrees on " + key);
    }

    private RemoteLedger() {}
}
