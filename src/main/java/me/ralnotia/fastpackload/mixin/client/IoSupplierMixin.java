package me.ralnotia.fastpackload.mixin.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.ZipEntryIndex;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Direct ZIP reads: replaces {@code IoSupplier.create(ZipFile, ZipEntry)} with a
 * supplier that reads through {@link ZipEntryIndex} and falls back to
 * {@code ZipFile.getInputStream} when the direct read is unavailable or fails.
 */
@Mixin(IoSupplier.class)
public interface IoSupplierMixin {

    @Inject(method = "create(Ljava/util/zip/ZipFile;Ljava/util/zip/ZipEntry;)Lnet/minecraft/server/packs/resources/IoSupplier;",
            at = @At("HEAD"), cancellable = true)
    private static void fastpackload$readWithoutLocks(ZipFile zipFile, ZipEntry entry,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir) {
        // The flag is checked when the supplier is created, not when it is opened.
        if (!FastPackLoadConfig.get().directZipReads) {
            return;
        }
        // Only the name is captured; each get() of the supplier opens a fresh stream.
        String name = entry.getName();
        cir.setReturnValue(() -> {
            try {
                InputStream direct = ZipEntryIndex.openStream(zipFile, name);
                // Null means no direct read is available for this entry, so vanilla is used.
                if (direct != null) {
                    return direct;
                }
            } catch (IOException | RuntimeException e) {
                // fall back rather than fail the asset read
                FastPackLoad.LOGGER.debug("[FastPackLoad] Direct read of {} failed, using vanilla", name, e);
            }
            // IOExceptions from this vanilla read propagate to the caller.
            return zipFile.getInputStream(entry);
        });
    }
}
