package me.ralnotia.fastpackload;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Thread-safe sorted index over the entries of a {@link ZipFile}.
 *
 * <p>One sorted {@code ZipEntry[]} is built per ZipFile (lazily, on first use) and kept in a
 * list holding the ZipFile weakly; lookups are binary searches over it. Entries added after the
 * first query are not seen until the ZipFile is reopened. Each ZipFile also gets a
 * {@link ZipArchive} for direct entry reads when its layout allows it.
 */
public final class ZipEntryIndex {
  private ZipEntryIndex() {}

  /**
   * Mutations take the HOLDERS lock so that lookup-and-add is atomic. Reads iterate lock-free over
   * the copy-on-write snapshot.
   */
  private static final CopyOnWriteArrayList<Holder> HOLDERS = new CopyOnWriteArrayList<>();
  /**
   * Must order names exactly as String.compareTo does in lowerBound, or the binary searches miss
   * entries.
   */
  private static final Comparator<ZipEntry> BY_NAME = Comparator.comparing(ZipEntry::getName);

  private static final class Holder {
    final WeakReference<ZipFile> zip;
    final ZipEntry[] sorted;
    final Map<String, Set<String>> namespaces = new ConcurrentHashMap<>();
    final ZipArchive archive;

    Holder(ZipFile zip, ZipEntry[] sorted, ZipArchive archive) {
      this.zip = new WeakReference<>(zip);
      this.sorted = sorted;
      this.archive = archive;
    }
  }

  /**
   * Drops whatever this index holds for a pack being closed, together with entries whose ZipFile
   * has been collected, closing their archives.
   */
  public static void forget(ZipFile zip) {
    synchronized (HOLDERS) {
      HOLDERS.removeIf(holder -> {
        ZipFile held = holder.zip.get();
        // ZipFiles are matched by identity. An equal but distinct ZipFile is not dropped.
        if (held == null || held == zip) {
          closeArchive(holder);
          return true;
        }
        return false;
      });
    }
  }

  private static void closeArchive(Holder holder) {
    if (holder.archive != null) {
      holder.archive.close();
    }
  }

  /**
   * Opens one entry through the direct channel reader, or returns {@code null} when the pack
   * could not be indexed or cannot serve this entry - callers then use the ZipFile.
   */
  public static InputStream openStream(ZipFile zip, String name)
      throws IOException {
    // The first call on a ZipFile builds its index. A null archive means direct reads were refused
    // when indexing it.
    ZipArchive archive = holder(zip).archive;
    return archive == null ? null : archive.open(name);
  }

  /** Entries whose name starts with {@code prefix}, sorted ascending. */
  public static List<ZipEntry> startingWith(ZipFile zip, String prefix) {
    ZipEntry[] sorted = sorted(zip);
    // Names sharing a prefix sort next to each other, so the matches form one run starting at the
    // lower bound.
    int from = lowerBound(sorted, prefix);
    int to = from;
    while (to < sorted.length && sorted[to].getName().startsWith(prefix)) {
      to++;
    }
    // The list is a view over the shared sorted array. Writing through it would reorder the index
    // for every caller.
    return from == to ? List.of() : Arrays.asList(sorted).subList(from, to);
  }

  /**
   * The non-empty first path segments after {@code prefix} of all entries under it, keeping only
   * names {@code accept} returns true for. The result is memoized per prefix.
   */
  public static Set<String> namespaces(ZipFile zip, String prefix, Predicate<String> accept) {
    Map<String, Set<String>> byPrefix = holder(zip).namespaces;
    // The cache key is the prefix alone, so later calls get the set filtered by whichever
    // predicate ran first. Concurrent first calls may both compute it; the last put wins.
    Set<String> cached = byPrefix.get(prefix);
    if (cached != null) {
      return cached;
    }
    Set<String> namespaces = new HashSet<>();
    for (ZipEntry entry : startingWith(zip, prefix)) {
      String namespace = namespaceOf(prefix, entry.getName());
      if (!namespace.isEmpty() && accept.test(namespace)) {
        namespaces.add(namespace);
      }
    }
    Set<String> immutable = Set.copyOf(namespaces);
    byPrefix.put(prefix, immutable);
    return immutable;
  }

  /** The first path segment of {@code entryName} after {@code prefix}, or "" when it lacks the prefix. */
  public static String namespaceOf(String prefix, String entryName) {
    if (!entryName.startsWith(prefix)) {
      return "";
    }
    int start = prefix.length();
    int slash = entryName.indexOf('/', start);
    // With prefix "assets/", the name "assets/minecraft/a.png" yields "minecraft", and
    // "assets/pack.png" yields "pack.png".
    return slash < 0 ? entryName.substring(start) : entryName.substring(start, slash);
  }

  /** The entry ZipFile.getEntry would return: exact name match, else a trailing-slash match. */
  public static ZipEntry entry(ZipFile zip, String name) {
    ZipEntry[] sorted = sorted(zip);
    ZipEntry found = exact(sorted, name);
    // Only tried when there is no exact match, so a file takes precedence over a directory of the
    // same name.
    return found != null ? found : exact(sorted, name + "/");
  }

  private static ZipEntry exact(ZipEntry[] sorted, String name) {
    int index = lowerBound(sorted, name);
    return index < sorted.length && sorted[index].getName().equals(name) ? sorted[index] : null;
  }

  private static ZipEntry[] sorted(ZipFile zip) {
    return holder(zip).sorted;
  }

  private static Holder holder(ZipFile zip) {
    // Lock-free fast path. The scan is repeated under the lock so that two threads cannot build an
    // index for the same ZipFile.
    for (Holder holder : HOLDERS) {
      if (holder.zip.get() == zip) {
        return holder;
      }
    }
    synchronized (HOLDERS) {
      for (Holder holder : HOLDERS) {
        if (holder.zip.get() == zip) {
          return holder;
        }
      }
      ZipEntry[] sorted = zip.stream().toArray(ZipEntry[]::new);
      Arrays.sort(sorted, BY_NAME);
      // Holders whose ZipFile was collected are purged here as well as in forget, so their
      // channels get closed even if forget is never called.
      HOLDERS.removeIf(held -> {
        if (held.zip.get() == null) {
          closeArchive(held);
          return true;
        }
        return false;
      });
      // One channel per hardware thread, at least four.
      ZipArchive archive =
          ZipArchive.open(Path.of(zip.getName()),
              Math.max(4, Runtime.getRuntime().availableProcessors()));
      Holder fresh = new Holder(zip, sorted, archive);
      HOLDERS.add(fresh);
      FastPackLoad.LOGGER.debug("[FastPackLoad] Indexed {} entries of {}", sorted.length, zip.getName());
      return fresh;
    }
  }

  /** Index of the first element not lexicographically less than {@code prefix}. */
  private static int lowerBound(ZipEntry[] sorted, String prefix) {
    int low = 0;
    int high = sorted.length;
    while (low < high) {
      // The unsigned shift keeps the midpoint correct even if low + high overflows.
      int mid = (low + high) >>> 1;
      if (sorted[mid].getName().compareTo(prefix) < 0) {
        low = mid + 1;
      } else {
        high = mid;
      }
    }
    return low;
  }
}
