/*
 * Routes this zip-backed pack's entry lookups through ZipEntryIndex when the config's
 * indexZipEntries flag is set. Single-resource reads swap only the getEntry call. Resource listing
 * and namespace discovery stop the original method where it would enumerate entries, and build
 * their results from prefix queries instead. The flag is read on each call; when it is off, every
 * hook falls through to the original code.
 */
package me.ralnotia.fastpackload.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.ralnotia.fastpackload.FastPackLoad;
import me.ralnotia.fastpackload.ZipEntryIndex;
import me.ralnotia.fastpackload.config.FastPackLoadConfig;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FilePackResources.class)
public abstract class ZipResourcePackMixin {

    /**
     * When applied, this binds to the target class's own addPrefix, so this body is not what runs;
     * it builds in-zip paths below.
     */
    @Shadow
    private String addPrefix(final String path) {
        throw new AssertionError("mixin stub");
    }

    @WrapOperation(method = "getResource(Ljava/lang/String;)Lnet/minecraft/server/packs/resources/IoSupplier;", at = @At(value = "INVOKE", target = "Ljava/util/zip/ZipFile;getEntry(Ljava/lang/String;)Ljava/util/zip/ZipEntry;"))
    private ZipEntry fastpackload$entryFromIndex(final ZipFile zip, final String name, final Operation<ZipEntry> original) {
        // Calling the wrapped operation keeps the target's normal lookup when indexing is off.
        if (!FastPackLoadConfig.get().indexZipEntries) return original.call(zip, name);
        return ZipEntryIndex.entry(zip, name);
    }

    @Inject(method = "listResources", at = @At(value = "INVOKE", target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;"), cancellable = true)
    private void fastpackload$findResourcesByPrefix(final PackType type, final String namespace, final String prefix, final PackResources.ResourceOutput consumer, final CallbackInfo ci, @Local final ZipFile zip) {
        if (!FastPackLoadConfig.get().indexZipEntries) return;

        // Cancelling here means the original entry enumeration never runs, so results come only
        // from the index loop below.
        ci.cancel();

        final String base = this.addPrefix(type.getDirectory() + "/" + namespace + "/");
        // With directory "assets", namespace "minecraft" and prefix "textures", search is the
        // prefixed "assets/minecraft/textures/". The trailing slash keeps entries such as
        // "textures2/" out.
        final String search = base + prefix + "/";

        for (final ZipEntry entry : ZipEntryIndex.startingWith(zip, search)) {
            if (entry.isDirectory()) continue;

            // Cutting off base keeps the prefix in the path, e.g. "textures/block/stone.png".
            final String path = entry.getName().substring(base.length());
            final Identifier identifier = Identifier.tryBuild(namespace, path);

            if (identifier != null) consumer.accept(identifier, IoSupplier.create(zip, entry));
            else FastPackLoad.LOGGER.warn("Invalid path in datapack: {}:{}, ignoring", namespace, path);
        }
    }

    @Inject(method = "getNamespaces", at = @At(value = "INVOKE", target = "Ljava/util/zip/ZipFile;entries()Ljava/util/Enumeration;"), cancellable = true)
    private void fastpackload$getNamespacesByPrefix(final PackType type, final CallbackInfoReturnable<Set<String>> cir, @Local final ZipFile zip) {
        if (!FastPackLoadConfig.get().indexZipEntries) return;

        final String prefix = this.addPrefix(type.getDirectory() + "/");
        // Setting the return value also ends the method early; the predicate drops invalid
        // namespaces with a warning.
        cir.setReturnValue(ZipEntryIndex.namespaces(zip, prefix, namespace -> {
            if (Identifier.isValidNamespace(namespace)) return true;
            FastPackLoad.LOGGER.warn("Non [a-z0-9_.-] character in namespace {} in pack {}, ignoring", namespace, zip.getName());
            return false;
        }));
    }
}
