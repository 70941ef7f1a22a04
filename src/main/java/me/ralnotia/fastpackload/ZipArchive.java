package me.ralnotia.fastpackload;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Read-only random-access ZIP reader that parses the central directory itself and reads entries
 * through pooled {@link FileChannel}s.
 *
 * <p>All reads are positional, so concurrent threads share the channels safely. At most
 * {@code maxChannels} channels are open at once; they are closed when the archive is closed.
 * {@link Inflater}s are pooled and reused across archives.
 *
 * <p>Only DEFLATE and STORED entries are served; encrypted entries, other methods and ZIP64
 * archives are skipped. {@link #open(String)} returns {@code null} when an entry cannot be served,
 * letting the caller fall back to the default loader.
 */
public final class ZipArchive implements AutoCloseable {
  /**
   * The signature constants are the little-endian four-byte record markers; every buffer compared
   * against them is read in LITTLE_ENDIAN order.
   */
  private static final int SIG_EOCD = 0x06054b50;
  private static final int SIG_EOCD64 = 0x06064b50;
  private static final int SIG_EOCD64_LOCATOR = 0x07064b50;
  private static final int SIG_CEN = 0x02014b50;
  private static final int SIG_LOC = 0x04034b50;
  private static final int CEN_HEADER_SIZE = 46;
  private static final int LOC_HEADER_SIZE = 30;
  private static final int FLAG_ENCRYPTED = 1;
  private static final int METHOD_STORED = 0;
  private static final int METHOD_DEFLATED = 8;
  /** ZIP64 marker value; any header field holding it means the real value is in a ZIP64 record. */
  private static final long ZIP64_SENTINEL = 0xFFFFFFFFL;
  /** Cap on one buffered entry, bounding what a hostile or lying size field can make us allocate. */
  private static final long MAX_BUFFERED_ENTRY = 16 * 1024 * 1024;
  /** Bytes scanned from the end of the file when looking for the EOCD record. */
  private static final int MAX_EOCD_SEARCH = 65558;

  /**
   * Shared by all archives. When the queue already holds 64 inflaters, a returned one is ended
   * instead of pooled, which frees its native memory.
   */
  private static final BlockingQueue<Inflater> INFLATERS = new ArrayBlockingQueue<>(64);

  /**
   * Both sizes are at most MAX_BUFFERED_ENTRY, because larger entries are never indexed. This is
   * what makes the int casts in open(String) lossless.
   */
  private record Entry(long localHeaderOffset, long compressedSize, long uncompressedSize, int method) {}

  private final Path path;
  private final Map<String, Entry> entries;
  private final ConcurrentLinkedQueue<FileChannel> channels = new ConcurrentLinkedQueue<>();
  private final AtomicInteger openChannels = new AtomicInteger();
  private final int maxChannels;
  /**
   * Set once and never cleared. Channels on loan when it flips are closed by release instead of
   * being pooled.
   */
  private volatile boolean closed;

  private ZipArchive(Path path, Map<String, Entry> entries, int maxChannels) {
    this.path = path;
    this.entries = entries;
    this.maxChannels = maxChannels;
  }

  /** Indexes the archive, or returns {@code null} when its layout cannot be indexed safely. */
  public static ZipArchive open(Path path, int maxChannels) {
    // This indexing channel is closed on return and never counts towards maxChannels.
    try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
      Map<String, Entry> entries = readCentralDirectory(channel);
      // Math.max keeps a zero or negative cap from disabling reads: at least one channel is always
      // allowed.
      return entries == null ? null : new ZipArchive(path, entries, Math.max(1, maxChannels));
    } catch (IOException | RuntimeException e) {
      // RuntimeException is caught too, so a malformed field that trips a buffer index check turns
      // into "not indexed" rather than a failure for the caller.
      FastPackLoad.LOGGER.debug("[FastPackLoad] Not indexing {} directly: {}", path, e.toString());
      return null;
    }
  }

  public boolean has(String name) {
    return this.entries.containsKey(name);
  }

  /** Reads and inflates one entry. {@code null} means "serve from the default loader instead". */
  public InputStream open(String name) throws IOException {
    Entry entry = this.entries.get(name);
    if (entry == null || this.closed) {
      return null;
    }
    FileChannel channel = borrow();
    if (channel == null) {
      return null;
    }
    try {
      long dataOffset = resolveDataOffset(channel, entry);
      if (dataOffset < 0) {
        return null;
      }
      // A compressedSize of 0 gives an empty buffer, and readFully returns true at once for it.
      byte[] compressed = read(channel, dataOffset, (int) entry.compressedSize());
      if (entry.method() == METHOD_STORED) {
        return new ByteArrayInputStream(compressed);
      }
      // The declared size is only a starting capacity. inflate grows or trims the result to what
      // the stream really yields.
      return new ByteArrayInputStream(inflate(compressed, (int) entry.uncompressedSize(), name));
    } finally {
      release(channel);
    }
  }

  private long resolveDataOffset(FileChannel channel, Entry entry) throws IOException {
    // Local headers may carry different name/extra lengths than the central directory, so the
    // data start is only known from this header.
    ByteBuffer header = ByteBuffer.allocate(LOC_HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    // A missing or mismatched local header gives -1, which open(String) turns into a
    // default-loader fallback rather than an error.
    if (!readFully(channel, header, entry.localHeaderOffset())
        || header.getInt(0) != SIG_LOC) {
      return -1;
    }
    int nameLength = header.getShort(26) & 0xFFFF;
    int extraLength = header.getShort(28) & 0xFFFF;
    return entry.localHeaderOffset() + LOC_HEADER_SIZE + nameLength + extraLength;
  }

  private static byte[] read(FileChannel channel, long offset, int length) throws IOException {
    ByteBuffer buffer = ByteBuffer.allocate(length);
    if (!readFully(channel, buffer, offset)) {
      // Unlike the header checks, a short data read throws, because the header proved the entry
      // exists but its bytes are cut off.
      throw new IOException("Truncated entry at " + offset);
    }
    return buffer.array();
  }

  private static byte[] inflate(byte[] compressed, int sizeHint, String name) throws IOException {
    Inflater inflater = INFLATERS.poll();
    if (inflater == null) {
      // nowrap mode reads raw DEFLATE data, which is how ZIP stores it: with no zlib header or
      // checksum.
      inflater = new Inflater(true);
    }
    try {
      inflater.setInput(compressed);
      // The floor of 64 gives a declared size of 0 room to start, so the buffer can then double.
      byte[] result = new byte[Math.max(sizeHint, 64)];
      int written = 0;
      while (!inflater.finished()) {
        if (written == result.length) {
          if (result.length >= MAX_BUFFERED_ENTRY) {
            // The declared size lied or the stream is a decompression bomb.
            throw new IOException("Entry " + name + " inflates beyond the buffered limit");
          }
          // The buffer doubles, but never past the cap. For example, a 10 MiB buffer grows to 16
          // MiB rather than 20 MiB, and the next time it fills it throws.
          result = Arrays.copyOf(result, (int) Math.min(MAX_BUFFERED_ENTRY, result.length * 2L));
        }
        int n = inflater.inflate(result, written, result.length - written);
        written += n;
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          // A truncated stream returns the bytes inflated so far instead of throwing.
          break; // truncated stream
        }
      }
      return written == result.length ? result : Arrays.copyOf(result, written);
    } catch (DataFormatException ex) {
      throw new IOException("Corrupt deflate stream for " + name, ex);
    } finally {
      // Reset before pooling, so the next user never sees leftover input or state from this entry.
      inflater.reset();
      if (!INFLATERS.offer(inflater)) {
        inflater.end();
      }
    }
  }

  private FileChannel borrow() {
    // openChannels counts every open channel, whether pooled or on loan. Reusing a pooled one does
    // not change it.
    FileChannel pooled = channels.poll();
    if (pooled != null) {
      return pooled;
    }
    // Reserve a slot before opening so concurrent callers cannot exceed the cap.
    if (openChannels.incrementAndGet() > this.maxChannels) {
      openChannels.decrementAndGet();
      // At the cap this returns null and the caller falls back, rather than waiting for a channel.
      return null;
    }
    try {
      return FileChannel.open(this.path, StandardOpenOption.READ);
    } catch (IOException ex) {
      openChannels.decrementAndGet();
      return null;
    }
  }

  private void release(FileChannel channel) {
    if (this.closed) {
      closeQuietly(channel);
      // close() has already drained the pool. This channel was on loan then, so it is closed and
      // uncounted here.
      openChannels.decrementAndGet();
      return;
    }
    this.channels.add(channel);
    if (this.closed) {
      // close() may have drained the pool between the check above and the add, so drain it again.
      close();
    }
  }

  @Override
  public void close() {
    this.closed = true;
    FileChannel channel;
    while ((channel = this.channels.poll()) != null) {
      closeQuietly(channel);
      openChannels.decrementAndGet();
    }
  }

  private static void closeQuietly(FileChannel channel) {
    try {
      channel.close();
    } catch (IOException ignored) {
    }
  }

  /** Positional full read; returns false on EOF and flips the buffer on success. */
  private static boolean readFully(FileChannel channel, ByteBuffer buffer, long position)
      throws IOException {
    long at = position;
    while (buffer.hasRemaining()) {
      // A positional read leaves the channel's own position alone, so threads sharing pooled
      // channels do not disturb each other.
      int n = channel.read(buffer, at);
      if (n < 0) {
        return false;
      }
      at += n;
    }
    // After the flip, limit equals capacity, so absolute gets from index 0 cover the whole read.
    // On EOF the buffer is left unflipped.
    buffer.flip();
    return true;
  }

  private static Map<String, Entry> readCentralDirectory(FileChannel channel) throws IOException {
    long fileSize = channel.size();
    long eocdOffset = findEndOfCentralDirectory(channel, fileSize);
    if (eocdOffset < 0) {
      return null;
    }
    ByteBuffer eocd = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
    if (!readFully(channel, eocd, eocdOffset)) {
      return null;
    }
    // Offsets 10, 12 and 16 of the EOCD hold the total entry count, the central directory size and
    // its offset.
    long entryCount = eocd.getShort(10) & 0xFFFFL;
    long centralSize = eocd.getInt(12) & 0xFFFFFFFFL;
    long centralOffset = eocd.getInt(16) & 0xFFFFFFFFL;
    // Any sentinel or ZIP64 locator means the real values live in a ZIP64 record, which is not
    // supported here.
    if (entryCount == 0xFFFFL || centralSize == ZIP64_SENTINEL || centralOffset == ZIP64_SENTINEL
        || hasZip64Locator(channel, eocdOffset)) {
      return null;
    }
    if (centralOffset + centralSize > fileSize || centralSize > Integer.MAX_VALUE) {
      return null;
    }
    ByteBuffer central = ByteBuffer.allocate((int) centralSize).order(ByteOrder.LITTLE_ENDIAN);
    if (!readFully(channel, central, centralOffset)) {
      return null;
    }
    // Sized so the map never rehashes. For example, 300 entries give an initial capacity of 401.
    Map<String, Entry> entries = new HashMap<>((int) (entryCount / 0.75f) + 1);
    int position = 0;
    for (long i = 0; i < entryCount; i++) {
      // Running past the directory, or hitting a wrong signature, rejects the whole archive rather
      // than indexing only part of it.
      if (position + CEN_HEADER_SIZE > central.limit() || central.getInt(position) != SIG_CEN) {
        return null;
      }
      int flags = central.getShort(position + 8) & 0xFFFF;
      int method = central.getShort(position + 10) & 0xFFFF;
      long compressedSize = central.getInt(position + 20) & 0xFFFFFFFFL;
      long uncompressedSize = central.getInt(position + 24) & 0xFFFFFFFFL;
      int nameLength = central.getShort(position + 28) & 0xFFFF;
      int extraLength = central.getShort(position + 30) & 0xFFFF;
      int commentLength = central.getShort(position + 32) & 0xFFFF;
      long localHeaderOffset = central.getInt(position + 42) & 0xFFFFFFFFL;
      int nameStart = position + CEN_HEADER_SIZE;
      if (nameStart + nameLength + extraLength + commentLength > central.limit()) {
        return null;
      }
      boolean usable = (flags & FLAG_ENCRYPTED) == 0
          && (method == METHOD_STORED || method == METHOD_DEFLATED)
          && compressedSize != ZIP64_SENTINEL
          && uncompressedSize != ZIP64_SENTINEL
          && localHeaderOffset != ZIP64_SENTINEL
          && uncompressedSize <= MAX_BUFFERED_ENTRY
          && compressedSize <= MAX_BUFFERED_ENTRY;
      if (usable) {
        // Unusable entries are simply omitted from the index, which routes them to the default
        // loader.
        String name = new String(central.array(), nameStart, nameLength, StandardCharsets.UTF_8);
        // Directory entries are never indexed. A later duplicate name replaces an earlier one.
        if (!name.endsWith("/")) {
          entries.put(name, new Entry(localHeaderOffset, compressedSize, uncompressedSize, method));
        }
      }
      // Unusable entries still advance past their variable-length fields, so the records that
      // follow stay aligned.
      position = nameStart + nameLength + extraLength + commentLength;
    }
    return entries;
  }

  /** True when a ZIP64 locator or record signature sits 20 bytes before the EOCD; we refuse those archives. */
  private static boolean hasZip64Locator(FileChannel channel, long eocdOffset) throws IOException {
    // The ZIP64 locator is 20 bytes long and ends right where the EOCD begins. A smaller offset
    // leaves no room for one.
    if (eocdOffset < 20) {
      return false;
    }
    ByteBuffer locator = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
    if (!readFully(channel, locator, eocdOffset - 20)) {
      return false;
    }
    return locator.getInt(0) == SIG_EOCD64_LOCATOR || locator.getInt(0) == SIG_EOCD64;
  }

  private static long findEndOfCentralDirectory(FileChannel channel, long fileSize)
      throws IOException {
    int window = (int) Math.min(fileSize, MAX_EOCD_SEARCH);
    // Fewer than 22 bytes cannot hold the fixed part of an EOCD record.
    if (window < 22) {
      return -1;
    }
    long start = fileSize - window;
    ByteBuffer tail = ByteBuffer.allocate(window).order(ByteOrder.LITTLE_ENDIAN);
    if (!readFully(channel, tail, start)) {
      return -1;
    }
    // Scan backwards: the last signature whose comment length ends exactly at the file end wins.
    for (int i = window - 22; i >= 0; i--) {
      if (tail.getInt(i) != SIG_EOCD) {
        continue;
      }
      int commentLength = tail.getShort(i + 20) & 0xFFFF;
      // The record must end exactly at the file end. For example, in a 1000-byte file with no
      // comment, the EOCD sits at 978, and 978 + 22 + 0 = 1000. This rules out signature bytes
      // that happen to appear inside a comment.
      if (start + i + 22 + commentLength == fileSize) {
        return start + i;
      }
    }
    return -1;
  }
}
