/*
 * Turns pairs of long keys into reflective Class, Field and Method objects, backed by tables of
 * encrypted descriptor strings. The static initializer DES-decrypts packed chunk strings into
 * encryptedStrings. initTable then fills each slot of resolvedMembers with a descriptor that
 * decryptString decrypts again with a per-slot key, or with a primitive Class. getField and
 * getMethod decode a slot through resolveIndex, parse its descriptor, resolve the owner and type
 * classes by base-36 ids, and search the class hierarchy. The member they find replaces the
 * descriptor in the same slot, so the static block must complete before any lookup, and all caches
 * are static and shared by every caller.
 */
package com.jetbrains.gateway.ssh;

import com.jetbrains.gateway.ssh.deploy.ConstantPool;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectionLookup {
  /**
   * One slot per table entry: a String descriptor until resolved, then the Class, Field or Method
   * it names; four slots hold primitive classes from the start.
   */
  private static final Object[] resolvedMembers;
  /**
   * Plain-text descriptor for each slot, written lazily by resolveIndex; initTable sets it
   * directly for the primitive slots.
   */
  private static final String[] decodedStrings;

  /**
   * Base value from which both the static cipher key and the table key are derived by XOR.
   */
  private static final long seed = ConstantPool.register(-1736899845038975372L, -140539115081350103L, null).advance(48413599169583L);

  /**
   * Ciphertext for decryptString, filled from the chunk loops in the static block and indexed by
   * the value decryptString derives from its id and key.
   */
  private static final String[] encryptedStrings;

  /**
   * Cache of decryptString results, same indexing as encryptedStrings; null means not yet
   * decrypted.
   */
  private static final String[] decryptedStrings;

  // per-thread cipher state, keyed by thread id
  private static final Map threadCiphers;

  static {
    try {
      // Key for the chunk cipher; the same value, XORed again, is the seed handed to initTable.
      long seedKey = seed ^ 0x47950dcbed9L;
      threadCiphers = new HashMap(13);
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      // Packs the long into 8 key bytes, most significant first; byte i is bits (63-8i)..(56-8i),
      // so 0x0102030405060708 gives bytes 01 through 08.
      keyBytes[0] = (byte)(int) (seedKey >>> 56);
      for (int i = 1; i < 8; i++) keyBytes[i] = (byte)(int) (seedKey << i * 8 >>> 56);
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is all zero bytes, so every chunk decrypts
      // independently with the same key.
      cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

      // Both chunk loops write into this one array, so together they must yield no more than 110
      // chunks or the store throws.
      String[] stringsToDecrypt = new String[110];
      int count = 0;

      // each chunk is prefixed by the length of the following one
      String encoded = "";
      int encodedLength = encoded.length();
      // The length of the first chunk is the char code of this literal, 40 for '('; every later
      // length is read from the string itself.
      char chunkLength = '(';
      // Starting at -1 lets the increment at the top of the loop land on index 0 first and, on
      // later passes, step over the length character just read.
      int position = -1;
      while (true) {
        position++;
        // ISO-8859-1 maps chars 0 to 255 one-to-one onto bytes, so the ciphertext survives being
        // held in a String; interning shares equal results.
        String value = decodeModifiedUtf8(cipher.doFinal(encoded.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
        stringsToDecrypt[count++] = value;
        // Moves past the chunk; if the end is reached the loop stops, otherwise the char found
        // here is the length of the next chunk.
        if ((position += chunkLength) >= encodedLength) break;
        chunkLength = encoded.charAt(position);
      }

      // A second packed string in the same length-prefixed format, appended after the first
      // block's results through the shared count.
      String encodedTail = "";
      int encodedTailLength = encodedTail.length();
      // The first chunk of this block has length 80, the char code of 'P'.
      char tailChunkLength = 'P';
      int tailPosition = -1;
      while (true) {
        tailPosition++;
        String value = decodeModifiedUtf8(cipher.doFinal(encodedTail.substring(tailPosition, tailPosition + tailChunkLength).getBytes("ISO-8859-1"))).intern();
        stringsToDecrypt[count++] = value;
        if ((tailPosition += tailChunkLength) >= encodedTailLength) break;
        tailChunkLength = encodedTail.charAt(tailPosition);
      }

      // encryptedStrings must be assigned before initTable runs, because every decryptString call
      // in it reads that array.
      encryptedStrings = stringsToDecrypt;
      decryptedStrings = new String[110];
      resolvedMembers = new Object[110];
      decodedStrings = new String[110];
      // Builds the member table with a seed derived again from the static key.
      initTable(seedKey ^ 0x73518a135464L);
    } catch (Throwable thrown) {
      // Rethrows whatever failed unchanged, so class initialization fails with the original error.
      throw sneakyThrow(thrown);
    }
  }

  // Decodes the table index from the two keys and, on first use, de-obfuscates the stored descriptor.
  private static int resolveIndex(long encoded, long mask) {
    // Every caller in this class passes mask 0, so mixed equals encoded; the top 18 bits are the
    // slot, e.g. a key of 3L << 46 selects slot 3.
    long mixed = encoded ^ (mask << 48 | mask);
    int stringIndex = (int) (mixed >>> 46);
    // A slot with a decoded descriptor is never decoded twice.
    if (decodedStrings[stringIndex] != null) return stringIndex;
    Object resolvedMember = resolvedMembers[stringIndex];
    // Slots that already hold a Class, Field or Method need no descriptor.
    if (!(resolvedMember instanceof String)) return stringIndex;
    int decodingKey;
    // Bits 42 to 47 pick a key from this table, which maps 0..63 onto each of 0..63 exactly once;
    // the default case covers 63.
    switch ((int) (mixed >>> 42 & 0x3FL)) {
      case 0:
        decodingKey = 55;
        break;
      case 1:
        decodingKey = 11;
        break;
      case 2:
        decodingKey = 1;
        break;
      case 3:
        decodingKey = 51;
        break;
      case 4:
        decodingKey = 48;
        break;
      case 5:
        decodingKey = 47;
        break;
      case 6:
        decodingKey = 12;
        break;
      case 7:
        decodingKey = 63;
        break;
      case 8:
        decodingKey = 26;
        break;
      case 9:
        decodingKey = 25;
        break;
      case 10:
        decodingKey = 53;
        break;
      case 11:
        decodingKey = 52;
        break;
      case 12:
        decodingKey = 39;
        break;
      case 13:
        decodingKey = 6;
        break;
      case 14:
        decodingKey = 62;
        break;
      case 15:
        decodingKey = 34;
        break;
      case 16:
        decodingKey = 7;
        break;
      case 17:
        decodingKey = 0;
        break;
      case 18:
        decodingKey = 8;
        break;
      case 19:
        decodingKey = 5;
        break;
      case 20:
        decodingKey = 20;
        break;
      case 21:
        decodingKey = 23;
        break;
      case 22:
        decodingKey = 4;
        break;
      case 23:
        decodingKey = 46;
        break;
      case 24:
        decodingKey = 44;
        break;
      case 25:
        decodingKey = 37;
        break;
      case 26:
        decodingKey = 38;
        break;
      case 27:
        decodingKey = 60;
        break;
      case 28:
        decodingKey = 10;
        break;
      case 29:
        decodingKey = 31;
        break;
      case 30:
        decodingKey = 49;
        break;
      case 31:
        decodingKey = 18;
        break;
      case 32:
        decodingKey = 59;
        break;
      case 33:
        decodingKey = 17;
        break;
      case 34:
        decodingKey = 22;
        break;
      case 35:
        decodingKey = 45;
        break;
      case 36:
        decodingKey = 33;
        break;
      case 37:
        decodingKey = 57;
        break;
      case 38:
        decodingKey = 13;
        break;
      case 39:
        decodingKey = 29;
        break;
      case 40:
        decodingKey = 30;
        break;
      case 41:
        decodingKey = 36;
        break;
      case 42:
        decodingKey = 54;
        break;
      case 43:
        decodingKey = 56;
        break;
      case 44:
        decodingKey = 2;
        break;
      case 45:
        decodingKey = 28;
        break;
      case 46:
        decodingKey = 15;
        break;
      case 47:
        decodingKey = 40;
        break;
      case 48:
        decodingKey = 61;
        break;
      case 49:
        decodingKey = 16;
        break;
      case 50:
        decodingKey = 27;
        break;
      case 51:
        decodingKey = 35;
        break;
      case 52:
        decodingKey = 43;
        break;
      case 53:
        decodingKey = 21;
        break;
      case 54:
        decodingKey = 3;
        break;
      case 55:
        decodingKey = 19;
        break;
      case 56:
        decodingKey = 9;
        break;
      case 57:
        decodingKey = 58;
        break;
      case 58:
        decodingKey = 32;
        break;
      case 59:
        decodingKey = 41;
        break;
      case 60:
        decodingKey = 42;
        break;
      case 61:
        decodingKey = 14;
        break;
      case 62:
        decodingKey = 50;
        break;
      default:
        decodingKey = 24;
        break;
    }

    final int[] decodingKeys = new int[6];

    // Splits the low 42 bits into six 7-bit groups, most significant first, and subtracts the
    // chosen key modulo 128; a group of 10 with key 55 gives 10 - 55 + 128 = 83.
    for (int i = 0; i < decodingKeys.length; i++) {
      int shift = (int) (mixed >>> 7 * (decodingKeys.length - 1 - i) & 0x7FL) - decodingKey;
      if (shift < 0) {
        shift += 128;
      }
      decodingKeys[i] = shift;
    }

    char[] obfuscatedChars = ((String) resolvedMember).toCharArray();

    // XORs the characters with the six values in turn; a zero value stops decoding there and
    // leaves the rest of the characters unchanged.
    for (int index = 0; index < obfuscatedChars.length; index++) {
      int currentDecodingKey = decodingKeys[index % decodingKeys.length];
      if (currentDecodingKey == 0) {
        break;
      }
      obfuscatedChars[index] = (char) (obfuscatedChars[index] ^ currentDecodingKey);
    }

    // Kept for later lookups, so the later checks on this slot return early.
    decodedStrings[stringIndex] = new String(obfuscatedChars);

    return stringIndex;
  }

  /**
   * Fills resolvedMembers slot by slot in a fixed order, so each entry's position is the slot
   * number that keys encode in their top bits.
   */
  private static void initTable(long tableSeed) {
    // Combines a second derived value with the seed; each call below XORs its own constant with it
    // to form the key passed to decryptString.
    long tableKey = ConstantPool.register(-1294586519595039703L, 892232244411992024L, null).advance(181347872728189L) ^ tableSeed;
    int i = 0;
    Object[] table = resolvedMembers;
    // Slot 0 gets a decrypted descriptor that stays a String until getField, getMethod or
    // resolveClass replaces it.
    table[i++] = decryptString(32408, 0x72EF9BF72B9A96D0L ^ tableKey);
    table[i++] = decryptString(19670, 0x77974800945D249FL ^ tableKey);
    table[i++] = decryptString(5375, 0x7C4B175592E6FCB5L ^ tableKey);
    table[i++] = decryptString(2131, 0xEA89FE55854E018L ^ tableKey);
    // Primitive classes cannot be loaded through Class.forName, so slot 4 stores Integer.TYPE
    // directly and only its descriptor text is decrypted.
    table[i++] = Integer.TYPE;
    decodedStrings[i - 1] = decryptString(19041, 0x5CB379315D2BA22DL ^ tableKey);
    table[i++] = decryptString(21127, 0x14D1AADB07DA3ACAL ^ tableKey);
    // Slot 6 stores Void.TYPE directly, in the same way as slot 4.
    table[i++] = Void.TYPE;
    decodedStrings[i - 1] = decryptString(15178, 0x5AAF41ABEBE35304L ^ tableKey);
    table[i++] = decryptString(15134, 0x45E8CC9289E95351L ^ tableKey);
    table[i++] = decryptString(863, 0x52322813595AEB1FL ^ tableKey);
    table[i++] = decryptString(28384, 0x4AA1B31D533186A1L ^ tableKey);
    // Slot 10 stores Long.TYPE directly.
    table[i++] = Long.TYPE;
    decodedStrings[i - 1] = decryptString(11023, 0x6DA5787F09D7434DL ^ tableKey);
    table[i++] = decryptString(241, 0x2B6A3A467515E8B2L ^ tableKey);
    table[i++] = decryptString(2895, 0x44CE7594FBCD630BL ^ tableKey);
    table[i++] = decryptString(4429, 0x38BCD8F54851F908L ^ tableKey);
    // Slot 14 stores Boolean.TYPE directly; the remaining slots up to 109 all get descriptors.
    table[i++] = Boolean.TYPE;
    decodedStrings[i - 1] = decryptString(15545, 0x46FD7776DE98D4FFL ^ tableKey);
    table[i++] = decryptString(16085, 0x53C6FAD717B05692L ^ tableKey);
    table[i++] = decryptString(26371, 0x284E260639EC8F5BL ^ tableKey);
    table[i++] = decryptString(5465, 0x452BB5F1BF0C7D00L ^ tableKey);
    table[i++] = decryptString(20213, 0x52217BC48E2C26AFL ^ tableKey);
    table[i++] = decryptString(13171, 0x73397084D1B35B28L ^ tableKey);
    table[i++] = decryptString(10106, 0x6EFF7020E7CFCF26L ^ tableKey);
    table[i++] = decryptString(15885, 0x42677F6B20C5650L ^ tableKey);
    table[i++] = decryptString(9241, 0x6E5348EDE7C9CC47L ^ tableKey);
    table[i++] = decryptString(15431, 0x550CC9A13DC75418L ^ tableKey);
    table[i++] = decryptString(28542, 0x4A97422E17CF872EL ^ tableKey);
    table[i++] = decryptString(24152, 0x26401DC5E343B609L ^ tableKey);
    table[i++] = decryptString(30751, 0x3528A4C62683104DL ^ tableKey);
    table[i++] = decryptString(27107, 0x7ECCB1EEF09281B0L ^ tableKey);
    table[i++] = decryptString(20947, 0x2FDCA92642C4B987L ^ tableKey);
    table[i++] = decryptString(6613, 0x521D296AFF647180L ^ tableKey);
    table[i++] = decryptString(32655, 0x31D44DDF6BE597D9L ^ tableKey);
    table[i++] = decryptString(1342, 0x7573F7EB759D6D69L ^ tableKey);
    table[i++] = decryptString(5761, 0x1293B66AA41FEE9L ^ tableKey);
    table[i++] = decryptString(13706, 0x71DAC903BE445DE3L ^ tableKey);
    table[i++] = decryptString(7257, 0x75D9958E5CAAF433L ^ tableKey);
    table[i++] = decryptString(24971, 0x4FDCD2B6105189E0L ^ tableKey);
    table[i++] = decryptString(1935, 0x4DFA08653B386FE3L ^ tableKey);
    table[i++] = decryptString(13173, 0x63998D28A0205B18L ^ tableKey);
    table[i++] = decryptString(19649, 0x4087AE17D9224AFL ^ tableKey);
    table[i++] = decryptString(13953, 0x7AF59A34DCC3DEEEL ^ tableKey);
    table[i++] = decryptString(1807, 0x43F19185F631EF6FL ^ tableKey);
    table[i++] = decryptString(28295, 0x27AC418BB3C506E6L ^ tableKey);
    table[i++] = decryptString(514, 0x7A8EB253AD0FEA60L ^ tableKey);
    table[i++] = decryptString(8083, 0x513C188344B4F7F0L ^ tableKey);
    table[i++] = decryptString(3208, 0x3FBC61D5381B64ECL ^ tableKey);
    table[i++] = decryptString(28186, 0x15FAA3B01F47867FL ^ tableKey);
    table[i++] = decryptString(18637, 0x39466B6139B1A0ABL ^ tableKey);
    table[i++] = decryptString(259, 0x683451BB2C9AE964L ^ tableKey);
    table[i++] = decryptString(10221, 0x6271EA4D591ACF95L ^ tableKey);
    table[i++] = decryptString(32717, 0x5774C34AD1A097B4L ^ tableKey);
    table[i++] = decryptString(13847, 0x794BE4A463A75E6DL ^ tableKey);
    table[i++] = decryptString(25028, 0x3BAEE0B2559D09BFL ^ tableKey);
    table[i++] = decryptString(16127, 0x2A3141C2AFBB5683L ^ tableKey);
    table[i++] = decryptString(20452, 0x5759571A4B112799L ^ tableKey);
    table[i++] = decryptString(30327, 0x673F3F20AF8B1E09L ^ tableKey);
    table[i++] = decryptString(10889, 0x27D0CEC6EEE8C2F6L ^ tableKey);
    table[i++] = decryptString(18335, 0x4AC8A57889E02FEFL ^ tableKey);
    table[i++] = decryptString(17770, 0x1B6BB000293E2D1BL ^ tableKey);
    table[i++] = decryptString(23878, 0x51890CDC13353534L ^ tableKey);
    table[i++] = decryptString(30684, 0x6FE60083BE521FAFL ^ tableKey);
    table[i++] = decryptString(7847, 0x656AB10EA7EEF6D3L ^ tableKey);
    table[i++] = decryptString(30352, 0x712895B030579EE5L ^ tableKey);
    table[i++] = decryptString(10357, 0x602F53E07B574003L ^ tableKey);
    table[i++] = decryptString(6170, 0x6139B6C1A812706DL ^ tableKey);
    table[i++] = decryptString(557, 0x4480E62005DFEA25L ^ tableKey);
    table[i++] = decryptString(24661, 0x213EC4601F3F085CL ^ tableKey);
    table[i++] = decryptString(7451, 0x13E61D2D78207511L ^ tableKey);
    table[i++] = decryptString(19600, 0x763B6416D195A49BL ^ tableKey);
    table[i++] = decryptString(31455, 0x6ADB000AFB5A12D3L ^ tableKey);
    table[i++] = decryptString(2382, 0x61AFDB98F7A76143L ^ tableKey);
    table[i++] = decryptString(13557, 0x762908459A64DCFBL ^ tableKey);
    table[i++] = decryptString(21549, 0x376950AA005A3C22L ^ tableKey);
    table[i++] = decryptString(8826, 0x13979F06C7E64A7AL ^ tableKey);
    table[i++] = decryptString(6324, 0xA1AF3EC0BDFF0B5L ^ tableKey);
    table[i++] = decryptString(1990, 0x7437F9888361EFC4L ^ tableKey);
    table[i++] = decryptString(7884, 0x7490906567C4F6CFL ^ tableKey);
    table[i++] = decryptString(21087, 0x32300C1F254DBA5BL ^ tableKey);
    table[i++] = decryptString(3179, 0x1CCA95A611D6E46EL ^ tableKey);
    table[i++] = decryptString(19829, 0x530E19F775502573L ^ tableKey);
    table[i++] = decryptString(31541, 0x52100960BA569332L ^ tableKey);
    table[i++] = decryptString(23213, 0x1852005B1005B2B5L ^ tableKey);
    table[i++] = decryptString(29262, 0xA517B0C167A1A57L ^ tableKey);
    table[i++] = decryptString(3282, 0x27BBE4114D2E4C8L ^ tableKey);
    table[i++] = decryptString(9561, 0xAEEA9599E20CD42L ^ tableKey);
    table[i++] = decryptString(1075, 0x21350938AC8DEC2FL ^ tableKey);
    table[i++] = decryptString(5782, 0x2C8962E988D9FE8BL ^ tableKey);
    table[i++] = decryptString(15881, 0x519ED0ED44D1D617L ^ tableKey);
    table[i++] = decryptString(6695, 0x31BD64C3EBB27238L ^ tableKey);
    table[i++] = decryptString(10728, 0x2048BEFD7A8BC1F8L ^ tableKey);
    table[i++] = decryptString(29338, 0x51077B0B50C59A8BL ^ tableKey);
    table[i++] = decryptString(22781, 0x2730F1ADA711B0EFL ^ tableKey);
    table[i++] = decryptString(19743, 0x274B82AD5903A50CL ^ tableKey);
    table[i++] = decryptString(24453, 0x5334496A8E8F3791L ^ tableKey);
    table[i++] = decryptString(14686, 0x4A155C07DA5A514BL ^ tableKey);
    table[i++] = decryptString(16007, 0x6430D9FBCB9B5691L ^ tableKey);
    table[i++] = decryptString(9299, 0x6F6B9991F1024C44L ^ tableKey);
    table[i++] = decryptString(26943, 0x3D3D3A1230878117L ^ tableKey);
    table[i++] = decryptString(22142, 0x607A6E0586DFBE57L ^ tableKey);
    table[i++] = decryptString(6278, 0x7F89F802ECBA70ACL ^ tableKey);
    table[i++] = decryptString(19401, 0x10890E15083A3E2L ^ tableKey);
    table[i++] = decryptString(3646, 0x1C5887F13E57E612L ^ tableKey);
    table[i++] = decryptString(20481, 0x2772DC8BD7DBB82CL ^ tableKey);
    table[i++] = decryptString(2486, 0x358989D7900E6198L ^ tableKey);
    table[i++] = decryptString(7362, 0x280C940AE0ED74EDL ^ tableKey);
    table[i++] = decryptString(25372, 0x162E6E4B6B5D8B3CL ^ tableKey);
    table[i++] = decryptString(27528, 0x1F55B60DC48703A9L ^ tableKey);
    table[i++] = decryptString(17113, 0x560A364B6F992AFBL ^ tableKey);
    table[i++] = decryptString(5759, 0xCA11BF4C1847E5CL ^ tableKey);
    table[i++] = decryptString(17132, 0x4D97A32AF352AAC8L ^ tableKey);
    table[i++] = decryptString(20381, 0x428DD8EC5D38A7B8L ^ tableKey);
  }

  /**
   * Loads the class named by the slot's descriptor on first use and caches the Class in the slot;
   * any load failure becomes a RuntimeException carrying only the exception's text.
   */
  private static Class resolveClass(long encoded, long mask) {
    Object resolvedClass = null;
    int i = resolveIndex(encoded, mask);
    resolvedClass = resolvedMembers[i];
    try {
      if (resolvedClass instanceof String) {
        resolvedClass = Class.forName(decodedStrings[i]);
        resolvedMembers[i] = resolvedClass;
      }
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    return (Class) resolvedClass;
  }

  /**
   * Matches only fields declared by cls itself, by exact name and identical type; returns null
   * when none match.
   */
  private static Field findField(Class cls, String fieldName, Class fieldType) {
    Field[] fields = cls.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      if (fields[i].getName().equals(fieldName) && fields[i].getType() == fieldType)
        return fields[i];
    }
    return null;
  }

  /**
   * Searches cls, then each of its superinterfaces depth-first in declaration order; superclasses
   * are not visited.
   */
  private static Field findFieldRecursive(Class cls, String fieldName, Class fieldType) {
    Field field;
    if ((field = findField(cls, fieldName, fieldType)) != null)
      return field;
    Class[] interfaces;
    if ((interfaces = cls.getInterfaces()) != null) {
      for (int i = 0; i < interfaces.length; i++) {
        if ((field = findFieldRecursive(interfaces[i], fieldName, fieldType)) != null)
          return field;
      }
    }
    return null;
  }

  /**
   * Returns the cached Field for the slot, or resolves it from the descriptor and caches it,
   * throwing a RuntimeException when no match exists.
   */
  public static Field getField(long encoded, long mask) {
    int index = resolveIndex(encoded, mask);
    Object resolvedField = resolvedMembers[index];
    if (resolvedField instanceof String) {
      // descriptor: owner class id, field name and field type id separated by '\b'
      String fieldDescriptor = decodedStrings[index];
      StringBuffer classNameBuffer = null;
      int sepIndex = fieldDescriptor.indexOf('\b');
      // Ids in the descriptor are base-36 long keys passed with mask 0, so their top bits name
      // another slot.
      Class cls = resolveClass(Long.parseLong(fieldDescriptor.substring(0, sepIndex), 36), 0L);
      int startIndex = sepIndex + 1;
      sepIndex = fieldDescriptor.indexOf('\b', startIndex);
      String fieldName = fieldDescriptor.substring(startIndex, sepIndex);
      // The field type id runs from here to the end of the descriptor, with no trailing separator.
      sepIndex++;
      Class fieldType = resolveClass(Long.parseLong(fieldDescriptor.substring(sepIndex), 36), 0L);
      // Walks the superclass chain, checking at each level the class's own fields before the
      // fields reachable through its interfaces.
      Class currentClass = cls;
      while (true) {
        Field field;
        if ((field = findField(currentClass, fieldName, fieldType)) != null) {
          resolvedMembers[index] = field;
          return field;
        }
        Class[] interfaces;
        if ((interfaces = currentClass.getInterfaces()) != null) {
          for (int i = 0; i < interfaces.length; i++) {
            if ((field = findFieldRecursive(interfaces[i], fieldName, fieldType)) != null) {
              resolvedMembers[index] = field;
              return field;
            }
          }
        }
        // Comparing by name ends the walk once java.lang.Object has been searched.
        if (currentClass.getName().equals("java.lang.Object"))
          break;
        currentClass = currentClass.getSuperclass();
        // A null superclass is replaced by the class resolved from this fixed key, so the loop has
        // a class to continue with.
        if (currentClass == null)
          currentClass = resolveClass(952555733442908L, 0L);
      }
      // The message lists owner class, field type and field name.
      classNameBuffer = new StringBuffer();
      classNameBuffer.append("NoSuchFieldException in ").append(cls.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
      throw new RuntimeException(classNameBuffer.toString());
    }
    return (Field) resolvedField;
  }

  /**
   * Matches a declared method by name, identical return type, parameter count and identical
   * parameter types in order; returns null otherwise.
   */
  private static Method findMethod(Class cls, String methodName, Class returnType, int numParams, Class[] paramTypes) {
    Method[] methods = cls.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      if (methods[i].getName().equals(methodName) && methods[i].getReturnType() == returnType) {
        Class[] methodParamTypes = methods[i].getParameterTypes();
        if (methodParamTypes.length == numParams) {
          boolean match = true;
          for (int j = 0; j < numParams; j++) {
            if (methodParamTypes[j] != paramTypes[j]) {
              match = false;
              break;
            }
          }
          if (match) return methods[i];
        }
      }
    }
    return null;
  }

  /**
   * Same search order as findFieldRecursive, applied to methods: the class itself, then
   * superinterfaces depth-first.
   */
  private static Method findMethodRecursive(Class cls, String methodName, Class returnType, int numParams, Class[] paramTypes) {
    Method m;
    if ((m = findMethod(cls, methodName, returnType, numParams, paramTypes)) != null)
      return m;
    Class[] interfaces;
    if ((interfaces = cls.getInterfaces()) != null) {
      for (int i = 0; i < interfaces.length; i++) {
        if ((m = findMethodRecursive(interfaces[i], methodName, returnType, numParams, paramTypes)) != null)
          return m;
      }
    }
    return null;
  }

  /**
   * Returns the cached Method for the slot, or parses the descriptor, searches the hierarchy and
   * caches the match.
   */
  public static Method getMethod(long encoded, long mask) {
    int index = resolveIndex(encoded, mask);
    Object resolvedMethod = resolvedMembers[index];
    if (resolvedMethod instanceof String) {
      // descriptor: owner class id, method name, parameter type ids and return type id separated by '\b'
      String methodDescriptor = decodedStrings[index];
      StringBuffer classNameBuffer = null;
      int sepIndex = methodDescriptor.indexOf('\b');
      Class cls = resolveClass(Long.parseLong(methodDescriptor.substring(0, sepIndex), 36), 0L);
      int startIndex = sepIndex + 1;
      sepIndex = methodDescriptor.indexOf('\b', startIndex);
      String methodName = methodDescriptor.substring(startIndex, sepIndex);
      // Counts separators after the one ending the name; the parse needs one after every type id,
      // so "C\bm\bA\bB\bR\b" gives typeCount 3 and paramCount 2.
      int typeCount = -1;
      int currentIndex = sepIndex;
      do {
        typeCount++;
        currentIndex++;
      } while ((currentIndex = methodDescriptor.indexOf('\b', currentIndex)) > -1);
      int paramCount = typeCount - 1;
      Class[] paramTypes = new Class[paramCount];
      Class returnType = null;
      currentIndex = sepIndex + 1;
      // Each pass resolves one id; the first paramCount go into paramTypes, and the variable keeps
      // the last one, the return type.
      for (int i = 0; i < typeCount; i++) {
        int nextSep = methodDescriptor.indexOf('\b', currentIndex);
        returnType = resolveClass(Long.parseLong(methodDescriptor.substring(currentIndex, nextSep), 36), 0L);
        if (i < paramCount)
          paramTypes[i] = returnType;
        currentIndex = nextSep + 1;
      }
      // First pass: declared methods along the superclass chain only, so a class's own method wins
      // over any interface declaration.
      Class currentClass = cls;
      while (true) {
        Method method;
        if ((method = findMethod(currentClass, methodName, returnType, paramTypes.length, paramTypes)) != null) {
          resolvedMembers[index] = method;
          return method;
        }
        if (currentClass.getName().equals("java.lang.Object"))
          break;
        currentClass = currentClass.getSuperclass();
        // On a null superclass the fixed-key class is resolved but not used, and this pass ends.
        if (currentClass == null) {
          resolveClass(952555733442908L, 0L);
          break;
        }
      }
      // Second pass: restarts at the owner class and searches interfaces at every level of the
      // chain.
      currentClass = cls;
      while (true) {
        Method method;
        Class[] interfaces;
        if ((interfaces = currentClass.getInterfaces()) != null) {
          for (int i = 0; i < interfaces.length; i++) {
            if ((method = findMethodRecursive(interfaces[i], methodName, returnType, paramTypes.length, paramTypes)) != null) {
              resolvedMembers[index] = method;
              return method;
            }
          }
        }
        if (currentClass.getName().equals("java.lang.Object"))
          break;
        currentClass = currentClass.getSuperclass();
        // Same fallback as in getField when the chain runs out before java.lang.Object.
        if (currentClass == null)
          currentClass = resolveClass(952555733442908L, 0L);
      }
      // The message has the form owner, return type, name, then the parameter types in parentheses
      // separated by ", ".
      classNameBuffer = new StringBuffer();
      classNameBuffer.append("NoSuchMethodException in ").append(cls.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
      for (int i = 0; i < paramTypes.length; ) {
        classNameBuffer.append(paramTypes[i].getName());
        if (++i < paramTypes.length) classNameBuffer.append(", ");
      }
      classNameBuffer.append(')');
      throw new RuntimeException(classNameBuffer.toString());
    }
    return (Method) resolvedMethod;
  }

  /**
   * Builds argument arrays of fixed shapes; each call returns a new array.
   */
  public static Object[] noArgs() {
    return new Object[0];
  }

  public static Object[] packArgs(Object arg1, Object arg2) {
    return new Object[] {arg1, arg2};
  }

  public static Object[] packArg(Object arg) {
    return (new Object[] {arg});
  }

  /**
   * The int is autoboxed to an Integer element.
   */
  public static Object[] packArg(int arg) {
    return (new Object[] {arg});
  }

  /**
   * The boolean is autoboxed to a Boolean element.
   */
  public static Object[] packArg(boolean arg) {
    return (new Object[] {arg});
  }

  /**
   * Mixed arguments; the three ints are autoboxed to Integer.
   */
  public static Object[] packArgs(Object arg1, int arg2, Object arg3, int arg4, int arg5) {
    return (new Object[] {arg1, arg2, arg3, arg4, arg5});
  }

  /**
   * Decodes one-, two- and three-byte sequences into chars; the output is never longer than the
   * input, so the char array is trimmed with outputIndex.
   */
  private static String decodeModifiedUtf8(byte[] bytes) {
    int outputIndex = 0;
    int length = bytes.length;
    char[] characters = new char[length];
    for (int inputIndex = 0; inputIndex < length; inputIndex++) {
      int byteValue = 0xff & bytes[inputIndex];
      // Bytes below 0xC0 become one char each, stray continuation bytes 0x80 to 0xBF included.
      if (byteValue < 192) {
        characters[outputIndex++] = (char) byteValue;
      } else if (byteValue < 224) {
        // Two-byte form: 5 bits from the lead byte and 6 from the next, so 0xC3 0xA9 gives (0x03
        // << 6) | 0x29 = 0xE9.
        char high = (char) ((char) (byteValue & 0x1f) << 6);
        inputIndex++;
        characters[outputIndex++] = (char) (high | (char) (bytes[inputIndex] & 0x3f));
      } else if (inputIndex < length - 2) {
        char high = (char) ((char) (byteValue & 0xf) << 12);
        inputIndex++;
        char middle = (char) (high | (char) (bytes[inputIndex] & 0x3f) << 6);
        inputIndex++;
        characters[outputIndex++] = (char) (middle | (char) (bytes[inputIndex] & 0x3f));
      }
    }
    return new String(characters, 0, outputIndex);
  }

  /**
   * Decrypts and caches one entry of encryptedStrings; the index mixes the id with the key's low
   * 15 bits, so an id only works together with its matching key.
   */
  private static String decryptString(int id, long key) {
    try {
      int index = id ^ (int) (key & 0x7FFFL) ^ 0x28ED;
      if (decryptedStrings[index] == null) {
        Object[] cipherState;
        try {
          // Cipher objects are kept per thread id, so a thread reuses its own instances across
          // calls instead of creating new ones each time.
          Long threadId = Thread.currentThread().getId();
          cipherState = (Object[]) threadCiphers.get(threadId);
          if (cipherState == null) {
            cipherState = new Object[3];
            cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
            cipherState[1] = SecretKeyFactory.getInstance("DES");
            cipherState[2] = new IvParameterSpec(new byte[8]);
            threadCiphers.put(threadId, cipherState);
          }
        } catch (Exception exception) {
          // Failure to obtain a DES cipher or key factory is wrapped with this fixed message.
          throw new RuntimeException("com/jetbrains/gateway/ssh/l", exception);
        }
        // Same big-endian packing of the key into 8 DES key bytes as in the static block.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (key >>> 56);
        for (int i = 1; i < 8; i++)
          keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(keySpec);
        ((Cipher) cipherState[0]).init(2, secretKey, (IvParameterSpec) cipherState[2]);
        // The stored String is turned back into bytes with ISO-8859-1, the same one-to-one mapping
        // used when it was built.
        byte[] encryptedBytes = encryptedStrings[index].getBytes("ISO-8859-1");
        decryptedStrings[index] = decodeModifiedUtf8(((Cipher) cipherState[0]).doFinal(encryptedBytes));
      }
      return decryptedStrings[index];
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Generic casts are erased, so the original throwable is thrown unchanged; the
    // RuntimeException return type lets callers write throw sneakyThrow(...) to satisfy flow
    // analysis.
    throw (T) thrown;
  }
}
