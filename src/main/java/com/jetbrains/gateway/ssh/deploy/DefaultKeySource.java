package com.jetbrains.gateway.ssh.deploy;

import java.util.concurrent.ConcurrentHashMap;

public class DefaultKeySource implements KeySource {

  /** Shared instance of the class. */
  private static DefaultKeySource INSTANCE = new DefaultKeySource();

  /** Readiness flag of this class. */
  private static boolean ready;

  /*
   * Maps each linked key source to the key source it was linked to.
   */
  private ConcurrentHashMap mappings = new ConcurrentHashMap();

  /** Next link in the "linked list", which implements the key source. */
  private KeySource next = null;

  /* This is the default table of key shifts. */
  private int[] table = null;

  /** The last seed set on this instance. */
  private long seed;

  /**
   * Creates a new <code>DefaultKeySource</code> instance, fills its
   * default shift table and registers it with <code>BitKeyNode</code>.
   */
  public DefaultKeySource() {
    populateTable();

    // Default shift table copied into looked-up key sources
    table = new int[64];
    // The 64 entries match the fixed length that mix copies.
    table[0] = -17;
    table[1] = -12;
    table[2] = -52;
    table[3] = -39;
    table[4] = -21;
    table[5] = -58;
    table[6] = -49;
    table[7] = -14;
    table[8] = -32;
    table[9] = -11;
    table[10] = -49;
    table[11] = -20;
    table[12] = -38;
    table[13] = 12;
    table[14] = -19;
    table[15] = -33;
    table[16] = -37;
    table[17] = 17;
    table[18] = -1;
    table[19] = 1;
    table[20] = 11;
    table[21] = 14;
    table[22] = -24;
    table[23] = -13;
    table[24] = -4;
    table[25] = 21;
    table[26] = -3;
    table[27] = -16;
    table[28] = 4;
    table[29] = 3;
    table[30] = -14;
    table[31] = 20;
    table[32] = -28;
    table[33] = 19;
    table[34] = -7;
    table[35] = -16;
    table[36] = 13;
    table[37] = -19;
    table[38] = -19;
    table[39] = -13;
    table[40] = 32;
    table[41] = 7;
    table[42] = 39;
    table[43] = 16;
    table[44] = 14;
    table[45] = -17;
    table[46] = 24;
    table[47] = -2;
    table[48] = 33;
    table[49] = 2;
    table[50] = 38;
    table[51] = 16;
    table[52] = 13;
    table[53] = 37;
    table[54] = 52;
    table[55] = 49;
    table[56] = 19;
    table[57] = 19;
    table[58] = -3;
    table[59] = 49;
    table[60] = 28;
    table[61] = 3;
    table[62] = 17;
    table[63] = 58;

    // Register this instance with BitKeyNode
    BitKeyNode.link(this);
  }

  /**
   * Returns the key source previously mapped to <code>link</code>, or this
   * instance if there is none, and maps <code>linked</code> to <code>link</code>.
   *
   * @param link a <code>KeySource</code> value
   * @param linked a <code>KeySource</code> value
   * @return a <code>KeySource</code> value
   */
  private KeySource link(KeySource link, KeySource linked) {
    // ConcurrentHashMap rejects null keys and values, so both link and linked must be non-null.
    KeySource result = (KeySource) mappings.get(link);
    if (result == null)
      result = this;
    // A later call with the same linked replaces its earlier mapping.
    mappings.put(linked, link);
    return result;
  }

  /** Performs initialization. */
  void init() {
    fillTables();
    BitKeyNode.precedes(this);
  }

  /**
   * Sets readiness flag.
   *
   * @param ready a <code>boolean</code> value
   */
  static void setReady(boolean ready) {
    DefaultKeySource.ready = ready;
  }

  /**
   * Links the passed in key sources through the shared instance.
   *
   * @param link a <code>KeySource</code> value
   * @param linked a <code>KeySource</code> value
   * @return a <code>KeySource</code> value
   */
  static KeySource resolve(KeySource link, KeySource linked) {
    // All calls share one map held by INSTANCE, which is built when the class loads and is
    // registered with BitKeyNode by its constructor.
    return INSTANCE.link(link, linked);
  }

  /** Prepares the keys for usage. */
  void prepare() {
    initKeys();
    initStrings();
  }

  /**
   * Appends a <code>KeySource</code> to the end of the chain.
   *
   * @param keys a <code>KeySource</code> value
   */
  public void append(KeySource keys) {
    // Ignore appending to itself
    if (this == keys)
      return;

    // Each append walks to the chain's end, so its cost grows with the chain length. Only direct
    // self-appending is ignored.
    if (next == null) {
      next = keys;
    } else {
      // Delegate to next node
      next.append(keys);
    }
  }

  /**
   * Mixes the seed with the looked-up key source, copies the default shift
   * table into its table and passes the seed down the chain.
   *
   * @param seed a <code>long</code> value
   * @return a <code>long</code> value
   */
  public long mix(long seed) {
    KeySource keys = BitKeyNode.lookup(seed);
    long result = keys.mix(seed);
    int[] table = keys.getTable();
    // Always copies exactly 64 entries, so the looked-up source's table must hold at least 64 or
    // this throws. When that source is a DefaultKeySource, the copy lands in
    // BitKeyNode.shiftTable.
    System.arraycopy(this.table, 0, table, 0, 64);
    // Walk through the chain until last node reached
    if (next != null)
      next.mix(seed);
    return result;
  }

  /**
   * Returns shift table used by BitKeyNode.
   *
   * @return an <code>int[]</code> value
   */
  public int[] getTable() {
    return BitKeyNode.shiftTable;
  }

  /**
   * Returns true if this instance is the passed in key source, or if both are
   * <code>DefaultKeySource</code> instances and this one's identity hash is
   * not greater.
   *
   * @param keys a <code>KeySource</code> value
   * @return a <code>boolean</code> value
   */
  public boolean isBefore(KeySource keys) {
    if (this == keys)
      return true;
    // Order by identity hash codes
    if (keys instanceof DefaultKeySource) {
      // Two distinct instances with equal identity hashes each report being before the other.
      return System.identityHashCode(this) -
          System.identityHashCode(keys) <= 0;
    }
    // Sources of any other type are never ordered before.
    return false;
  }

  public void setSeed(long seed) {
    this.seed = seed;
  }
}
