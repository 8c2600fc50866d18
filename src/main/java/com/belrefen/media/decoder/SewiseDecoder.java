/*
 * Turns an encrypted media stream back into playable bytes one received block at a time, keeping a
 * decoded copy for later random reads. decodeBytes must see the start of the stream first, because
 * the 4-byte big-endian length there and the chunk length after the header fix the region bounds
 * that every later call uses. The header and length field pass through unchanged, and the next
 * region is AES/CBC ciphertext decrypted on 16-byte boundaries. A short plain tail follows, and
 * every later byte is XORed with the complement of the stored ciphertext, repeating every chunkLen
 * bytes. readAt and isBufferReady serve the header copy and the decBuffer filled along the way.
 */
package com.belrefen.media.decoder;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SewiseDecoder {

	private byte[] aesKey;
	private byte[] aesIv;

	private byte[] headBytes;
	private byte[] decBuffer;
	private byte[] encBuffer;
	private int decodedLen;

	private long headSize;
	private long headEnd;
	private long aesEnd;
	private long tailStart;
	private int chunkLen;
	private int lastDecoded;

	/**
	 * Key and IV arrive as hex text, two digits per byte.
	 */
	public SewiseDecoder(String hexKey, String hexIv) {
		System.err.println("new SewiseDecoder");
		aesKey = hexToBytes(hexKey);
		aesIv = hexToBytes(hexIv);
	}

	/**
	 * Letters map to 10–15 because the low nibble of 'a' or 'A' is 1, plus 9; digits map by their
	 * low nibble.
	 */
	private final static int hexValue(char c) {
		return (c >= 'a' && c <= 'f') ? (c & 0x0f) + 0x09 : (c >= 'A' && c <= 'F') ? (c & 0x0f) + 0x09 : c & 0x0f;
	}

	// 读取大端 32 位整数
	private final int readInt(byte[] data, long offset) {
		// The offset is narrowed to int; bytes 00 00 01 f4 read as 500.
		int off = (int) offset;
		int i = (0xff & (data[off + 0])) << 8 | (0xff & (data[off + 1]));
		int j = (i << 8) | (0xff & (data[off + 2]));
		int k = (j << 8) | (0xff & (data[off + 3]));
		return k;
	}

	// 按 16 字节块对齐后以 AES/CBC 解密
	private final byte[] decryptAes(long offset, int length) {
		// Reset first so that a failed decrypt leaves 0 and the caller writes nothing.
		lastDecoded = 0;
		byte prevBlock[] = null;
		// Example: offset 20 and length 40 give ivex 4, sPos 16 and ePos 32 ((4+40)>>4<<4), so
		// blocks 16–47 are decrypted and bytes 48–59 wait for a later call.
		int ivex = (int) (0x0f & offset);
		long sPos = offset - ivex;
		int ePos = (ivex + length >> 4) << 4;
		System.err.println("AES128 1 :: " + sPos + " # " + ePos + " # " + (sPos + ePos));
		prevBlock = new byte[0x10];
		// In CBC the previous ciphertext block acts as the IV, so any aligned block decrypts
		// alone; only the first block uses the configured IV.
		if (sPos < 0x10) {
			System.arraycopy(aesIv, 0, prevBlock, 0, 0x10);
		} else {
			System.arraycopy(encBuffer, (int) (sPos - 0x10), prevBlock, 0, 0x10);
		}
		byte[] plain;
		try {
			plain = new byte[ePos + 0x10];
			SecretKeySpec keySpec = new SecretKeySpec(aesKey, "AES");
			IvParameterSpec iv = new IvParameterSpec(prevBlock);
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec, iv);
			lastDecoded = cipher.doFinal(encBuffer, (int) sPos, ePos, plain);
			// Plaintext lands in decBuffer at the same aligned offset, starting at sPos rather
			// than at the requested offset.
			System.arraycopy(plain, 0, decBuffer, (int) sPos, lastDecoded);
			decodedLen += lastDecoded;
		} catch (Exception e) {
			e.printStackTrace();
			plain = null;
		}
		return plain;
	}

	private final static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			// Each byte takes the first digit as its high nibble, so "1f" gives 0x1f.
			bytes[i >> 1] = (byte) ((hexValue(hex.charAt(i)) << 4) | hexValue(hex.charAt(i + 1)));
		}
		return bytes;
	}

	/**
	 * Positions below the header length are served from the header copy and stop at its end; later
	 * positions index decBuffer, capped at decodedLen.
	 */
	public final int readAt(byte[] buffer, int position) {
		int l = 0;
		if (position < headBytes.length) {
			l = headBytes.length - position;
			if (l > buffer.length) {
				l = buffer.length;
			}
			System.arraycopy(headBytes, position, buffer, 0, l);
		} else {
			position -= headBytes.length;
			l = buffer.length;
			if (position + l > decodedLen) {
				l = decodedLen - position;
			}
			System.arraycopy(decBuffer, position, buffer, 0, l);
		}
		return l;
	}

	public final boolean isBufferReady(long sizeAvailable, long sizeExpected) {
		System.err.println("Check Buffer 1 :: " + sizeAvailable + " # " + sizeExpected);
		System.err.println("Check Buffer 2 :: " + decodedLen);
		// True only when more bytes are decoded than sizeAvailable; sizeExpected is only logged.
		return sizeAvailable < decodedLen;
	}

	public final byte[] decodeBytes(byte[] source, int size, long offset) {
		// offset is the stream position of source[0]; on any failed bound check, the bytes
		// produced so far are returned, possibly none.
		int offSrc = 0;
		System.err.println("getDecDate :: " + offset + " # " + size);
		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		if (size < 0 || size > source.length) {
			return dataStream.toByteArray();
		}
		if (offset < 0x04L) {
			if (size < 0x04) {
				return dataStream.toByteArray();
			}
			int headSz = readInt(source, offSrc);
			if (headSz < 0 || headSz > size - 0x04) {
				return dataStream.toByteArray();
			}
			headSize = headSz;
			headEnd = headSize + 0x04;
			// Only the first header seen is kept; headBytes holds headEnd bytes, covering the
			// header and the chunk-length field.
			if (null == headBytes) {
				headBytes = new byte[(int) headEnd];
				System.arraycopy(source, 0, headBytes, 0, (int) headEnd);
			}
			System.err.println("MP4 HEAD :: " + headSize + " # " + headEnd);
			dataStream.write(source, offSrc, headSz);
			offSrc += headSz;
		}
		if (offSrc + offset < headEnd) {
			if (offSrc > size - 0x04) {
				return dataStream.toByteArray();
			}
			int encChunkLen = readInt(source, offSrc);
			if (encChunkLen < 0x04) {
				return dataStream.toByteArray();
			}
			encChunkLen -= 0x04;
			chunkLen = encChunkLen;
			tailStart = headEnd + encChunkLen;
			// Example: header length 100 gives headEnd 104; a chunk field of 1004 gives chunkLen
			// 1000, aesEnd 1096 and tailStart 1104, leaving an 8-byte plain tail.
			aesEnd = headEnd + ((encChunkLen >> 4) << 4);
			// Allocated once: both buffers are indexed by stream position minus headEnd.
			if (null == encBuffer) {
				encBuffer = new byte[chunkLen];
				decBuffer = new byte[chunkLen];
				decodedLen = 0;
			}
			System.err.println("AES CHUNK :: " + headEnd + " # " + (aesEnd - headEnd) + " # " + tailStart);
			dataStream.write(source, offSrc, 0x04);
			offSrc += 0x04;
		}
		if (offSrc + offset < aesEnd && offSrc < size) {
			int pos = (int) (size + offset);
			int len = 0;
			// The copy stops at aesEnd or at the end of this block, whichever comes first.
			if (pos >= aesEnd) {
				len = (int) (aesEnd - (offset + offSrc));
			} else {
				len = (int) (pos - (offset + offSrc));
			}
			int offEnc = (int) (offset + offSrc - headEnd);
			if (null == encBuffer || len < 0 || len > size - offSrc || offEnc < 0 || offEnc > encBuffer.length - len
					|| offEnc > decBuffer.length - len) {
				return dataStream.toByteArray();
			}

			System.err.println("COPY AES :: " + offSrc + " # " + (offset + offSrc - headEnd) + " # " + len);
			byte[] tmp = null;
			// A range already decoded is served from decBuffer without decrypting it again.
			if (offEnc + len <= decodedLen) {
				System.err.println("COPY DEC DATA 1 :: " + offEnc + " # " + len + " # " + decodedLen);
				tmp = new byte[len];
				System.arraycopy(decBuffer, offEnc, tmp, 0, len);
				lastDecoded = len;
				offSrc += len;
			} else {
				System.arraycopy(source, offSrc, encBuffer, offEnc, len);
				System.err.println("DECODE DATA :: " + offEnc + " # " + len + " # " + decodedLen);
				tmp = decryptAes(offEnc, len);
				offSrc += len;
			}
			if (lastDecoded > 0) {
				dataStream.write(tmp, 0, lastDecoded);
			}
		}
		if (offSrc + offset < tailStart && offSrc < size) {
			int len = (int) (tailStart - (offset + offSrc));
			int offTail = (int) (offset + offSrc - headEnd);
			if (null == encBuffer || len < 0 || len > size - offSrc || offTail < 0 || offTail > encBuffer.length - len
					|| offTail > decBuffer.length - len) {
				return dataStream.toByteArray();
			}
			System.err.println("COPY TAIL :: " + (offset + offSrc) + " # " + offSrc + " # " + (int) (offset + offSrc - headEnd) + " # " + len);
			// Tail bytes are not encrypted, so they go unchanged into both buffers and the output.
			System.arraycopy(source, offSrc, encBuffer, (int) (offset + offSrc - headEnd), len);
			System.arraycopy(source, offSrc, decBuffer, (int) (offset + offSrc - headEnd), len);
			decodedLen += len;
			dataStream.write(source, offSrc, len);
			offSrc += len;
		}
		if (offSrc + offset >= tailStart && offSrc < size) {
			if (null == encBuffer || chunkLen <= 0 || chunkLen > encBuffer.length) {
				return dataStream.toByteArray();
			}
			// Example, continuing the one above: stream position 2110 gives (2110-1104) % 1000 =
			// 6.
			int tmpOff = (int) ((offset + offSrc - tailStart) % chunkLen);
			while (offSrc < size) {
				// a ^ ~b equals ~(a ^ b); write keeps only the low 8 bits of the int.
				int tmp = source[offSrc] ^ (~encBuffer[tmpOff]);
				tmpOff++;
				if (tmpOff >= chunkLen) {
					tmpOff = 0;
					System.err.println("RESET XOR :: " + chunkLen);
				}
				dataStream.write(tmp);
				offSrc++;
			}
		}
		return dataStream.toByteArray();
	}

}
