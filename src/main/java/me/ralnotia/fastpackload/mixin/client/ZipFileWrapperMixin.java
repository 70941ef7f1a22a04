/*
 * Makes opening and closing a pack's shared zip file mutually exclusive on the wrapper instance
 * when threadSafeZipAccess is on, so concurrent callers share one ZipFile instead of racing to
 * open it. Closing always drops the file's entries from ZipEntryIndex, even when the setting is
 * off.
 */
package me.ralnotia.fastpackload.mixin.client;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.ZipEntryIndex;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import org.apache.commons.io.IOUtils;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.server.packs.FilePackResources$SharedZipFileAccess")
public abstract class ZipFileWrapperMixin {
	@Shadow
	@Final
	File file;
	@Shadow
	private ZipFile zipFile;
	@Shadow
	private boolean failedToLoad;

	@Inject(method = "getOrCreateZipFile", at = @At("HEAD"), cancellable = true)
	private void fastpackload$openAtomically(final CallbackInfoReturnable<ZipFile> cir) {
		if (!FastPackLoadConfig.get().threadSafeZipAccess) {
			return;
		}

		synchronized (this) {
			// A previous open failure is remembered, so later calls return null without retrying.
			if (this.failedToLoad) {
				cir.setReturnValue(null);
				return;
			}

			if (this.zipFile == null) {
				try {
					this.zipFile = new ZipFile(this.file);
				} catch (final IOException e) {
					FastPackLoad.LOGGER.error("[FastPackLoad] Failed to open pack {}", this.file, e);
					this.failedToLoad = true;
					cir.setReturnValue(null);
					return;
				}
			}
			cir.setReturnValue(this.zipFile);
		}
	}

	@Inject(method = "close", at = @At("HEAD"), cancellable = true)
	private void fastpackload$closeAtomically(final CallbackInfo ci) {
		// Runs before the config check, so index entries are removed whether or not the locked
		// close below is used.
		synchronized (this) {
			if (this.zipFile != null) {
				ZipEntryIndex.forget(this.zipFile);
			}
		}
		if (!FastPackLoadConfig.get().threadSafeZipAccess) {
			return;
		}

		synchronized (this) {
			if (this.zipFile != null) {
				IOUtils.closeQuietly(this.zipFile);
				this.zipFile = null;
			}
		}
		// The original close is skipped because the file has already been closed and cleared here.
		ci.cancel();
	}
}
