/*
 * Writes an animated GIF89a: each frame gets its own 256-entry colour table (the most frequent
 * colours at 5 bits per channel, every pixel mapped to the nearest entry) and LZW-compressed pixel
 * data; a NETSCAPE2.0 block makes it loop forever when asked.
 */
package com.ralroza.GIFu5236u4f5c;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class GifEncoder {
	private final OutputStream out;
	private final int width, height, delayCs;
	private boolean started;
	private final boolean loop;

	/** delayMs is rounded to the GIF's hundredths of a second. */
	public GifEncoder(OutputStream out, int width, int height, int delayMs, boolean loop) {
		this.out = out;
		this.width = width;
		this.height = height;
		this.delayCs = Math.max(1, Math.round(delayMs / 10f));
		this.loop = loop;
	}

	/** Adds a frame of exactly width × height. */
	public void addFrame(Bitmap frame) throws IOException {
		if (!started) {
			out.write("GIF89a".getBytes("US-ASCII"));
			short16(width);
			short16(height);
			out.write(new byte[]{0x70, 0, 0}); // no global table, 8-bit colour resolution
			if (loop) {
				out.write(new byte[]{0x21, (byte) 0xFF, 11});
				out.write("NETSCAPE2.0".getBytes("US-ASCII"));
				out.write(new byte[]{3, 1, 0, 0, 0}); // loop count 0 = forever
			}
			started = true;
		}
		int[] px = new int[width * height];
		frame.getPixels(px, 0, width, 0, 0, width, height);
		int[] palette = palette(px);
		byte[] indexed = map(px, palette);

		out.write(new byte[]{0x21, (byte) 0xF9, 4, 0x04}); // graphic control: keep frame, no transparency
		short16(delayCs);
		out.write(new byte[]{0, 0});
		out.write(0x2C);
		short16(0);
		short16(0);
		short16(width);
		short16(height);
		out.write(0x87); // local colour table of 2^(7+1) entries
		for (int c : palette) out.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
		out.write(8);
		lzw(indexed);
		out.write(0);
	}

	public void finish() throws IOException {
		out.write(0x3B);
		out.flush();
	}

	private void short16(int v) throws IOException {
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
	}

	private static int bucket(int c) {
		return ((c >> 19) & 0x1F) << 10 | ((c >> 11) & 0x1F) << 5 | ((c >> 3) & 0x1F);
	}

	/** The 256 most frequent 15-bit colours (padded with black), as 0xRRGGBB. */
	static int[] palette(int[] px) {
		int[] count = new int[32768];
		for (int c : px) count[bucket(c)]++;
		Integer[] order = new Integer[32768];
		for (int i = 0; i < order.length; i++) order[i] = i;
		Arrays.sort(order, (a, b) -> count[b] - count[a]);
		int[] pal = new int[256];
		for (int i = 0; i < 256 && count[order[i]] > 0; i++) {
			int b = order[i];
			int r = (b >> 10) & 0x1F, g = (b >> 5) & 0x1F, bl = b & 0x1F;
			pal[i] = (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (bl << 3 | bl >> 2);
		}
		return pal;
	}

	private static byte[] map(int[] px, int[] pal) {
		int[] cache = new int[32768];
		Arrays.fill(cache, -1);
		byte[] out = new byte[px.length];
		for (int i = 0; i < px.length; i++) {
			int b = bucket(px[i]);
			if (cache[b] < 0) {
				int r = (px[i] >> 16) & 0xFF, g = (px[i] >> 8) & 0xFF, bl = px[i] & 0xFF;
				int best = 0, bestD = Integer.MAX_VALUE;
				for (int j = 0; j < 256; j++) {
					int dr = r - ((pal[j] >> 16) & 0xFF), dg = g - ((pal[j] >> 8) & 0xFF), db = bl - (pal[j] & 0xFF);
					int d = dr * dr + dg * dg + db * db;
					if (d < bestD) {
						bestD = d;
						best = j;
					}
				}
				cache[b] = best;
			}
			out[i] = (byte) cache[b];
		}
		return out;
	}

	// ---- LZW with 8-bit roots, codes of 9 to 12 bits, written LSB first in sub-blocks ----

	private final ByteArrayOutputStream block = new ByteArrayOutputStream();
	private int bitBuf, bitCount, codeSize;

	private void lzw(byte[] data) throws IOException {
		final int clear = 256, eoi = 257;
		int[] table = new int[1 << 20]; // (prefix << 8 | byte) -> code + 1
		int next = eoi + 1;
		codeSize = 9;
		bitBuf = bitCount = 0;
		block.reset();
		emit(clear);
		int prefix = data[0] & 0xFF;
		for (int i = 1; i < data.length; i++) {
			int k = data[i] & 0xFF;
			int key = prefix << 8 | k;
			if (table[key] != 0) {
				prefix = table[key] - 1;
				continue;
			}
			emit(prefix);
			if (next >= (1 << codeSize) && codeSize < 12) codeSize++;
			if (next < 4096) {
				table[key] = ++next;
			} else {
				emit(clear);
				Arrays.fill(table, 0);
				next = eoi + 1;
				codeSize = 9;
			}
			prefix = k;
		}
		emit(prefix);
		if (next >= (1 << codeSize) && codeSize < 12) codeSize++;
		emit(eoi);
		if (bitCount > 0) byteOut(bitBuf & 0xFF);
		if (block.size() > 0) flushBlock();
	}

	private void emit(int code) throws IOException {
		bitBuf |= code << bitCount;
		bitCount += codeSize;
		while (bitCount >= 8) {
			byteOut(bitBuf & 0xFF);
			bitBuf >>>= 8;
			bitCount -= 8;
		}
	}

	private void byteOut(int b) throws IOException {
		block.write(b);
		if (block.size() == 255) flushBlock();
	}

	private void flushBlock() throws IOException {
		out.write(block.size());
		block.writeTo(out);
		block.reset();
	}
}
