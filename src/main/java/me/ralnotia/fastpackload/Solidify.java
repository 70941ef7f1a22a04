package me.ralnotia.fastpackload;

/**
 * Fills in the colour of fully transparent pixels so that filtering and mipmaps do not pull dark colour
 * into cut-out edges; alpha stays as it is. Pixels are packed alpha, blue, green, red from the top byte.
 * In rings, each alpha-0 pixel next to a coloured one takes the per-channel average (rounded down) of
 * its coloured 4-neighbours, a pixel being coloured when its alpha is above 0 or an earlier ring filled it.
 */
public final class Solidify {
    private Solidify() {}

    /** One breadth-first queue: a pixel's ring is one more than the ring that first reached it, so linear in the pixels. */
    public static void apply(int[] pixels, int width, int height) {
        int size = width * height;
        // 0 for pixels coloured from the start, the ring number for filled ones, -1 for those not reached yet.
        int[] ring = new int[size];
        int[] queue = new int[size];
        int tail = 0;
        for (int i = 0; i < size; i++) {
            ring[i] = pixels[i] >>> 24 != 0 ? 0 : -1;
        }
        for (int i = 0; i < size; i++) {
            if (ring[i] == 0) {
                tail = reach(i, ring, queue, tail, width, height);
            }
        }
        // Every pixel of ring k is queued before any of ring k + 1, so its coloured neighbours are final.
        for (int head = 0; head < tail; head++) {
            int i = queue[head];
            int count = 0;
            int red = 0;
            int green = 0;
            int blue = 0;
            for (int n : neighbours(i, width, height)) {
                if (n >= 0 && ring[n] >= 0 && ring[n] < ring[i]) {
                    count++;
                    red += pixels[n] & 0xFF;
                    green += pixels[n] >> 8 & 0xFF;
                    blue += pixels[n] >> 16 & 0xFF;
                }
            }
            pixels[i] = pixels[i] & 0xFF000000 | blue / count << 16 | green / count << 8 | red / count;
            tail = reach(i, ring, queue, tail, width, height);
        }
    }

    /** Queues the unreached 4-neighbours of pixel i into the next ring. */
    private static int reach(int i, int[] ring, int[] queue, int tail, int width, int height) {
        for (int n : neighbours(i, width, height)) {
            if (n >= 0 && ring[n] < 0) {
                ring[n] = ring[i] + 1;
                queue[tail++] = n;
            }
        }
        return tail;
    }

    /** The 4-neighbours of pixel i, -1 for each side at the image's edge. */
    private static int[] neighbours(int i, int width, int height) {
        int x = i % width;
        int y = i / width;
        return new int[] {x > 0 ? i - 1 : -1, x < width - 1 ? i + 1 : -1, y > 0 ? i - width : -1, y < height - 1 ? i + width : -1};
    }
}
