/*
 * Mirrors in JNA the native structures that XSI semaphore calls use: sembuf for semop, and
 * semid_ds in Linux and macOS layouts for reading a semaphore's state, such as its otime. The
 * field order and types fix every byte offset, so any change has to match the platform's C layout
 * exactly.
 */
@file:Suppress("ClassName", "PropertyName")

package com.jetbrains.toolbox.ipc

import com.sun.jna.NativeLong
import com.sun.jna.Structure

/**
 * One semop operation (struct sembuf).
 */
@Structure.FieldOrder("sem_num", "sem_op", "sem_flg")
open class sembuf : Structure() {
    /**
     * Index within the semaphore set; always 0 for the one-semaphore sets Semaphore creates.
     */
    @JvmField var sem_num: Short = 0
    /**
     * Negative takes, positive gives back, zero waits for zero.
     */
    @JvmField var sem_op: Short = 0
    /**
     * Flags such as IPC_NOWAIT and SEM_UNDO.
     */
    @JvmField var sem_flg: Short = 0
}

/**
 * glibc's struct semid_ds on 64-bit Linux (x86-64 and arm64), its ipc_perm laid out inline.
 */
@Structure.FieldOrder(
    "key", "uid", "gid", "cuid", "cgid", "mode", "pad1", "seq", "pad2", "reserved1", "reserved2",
    "sem_otime", "reserved3", "sem_ctime", "reserved4", "sem_nsems", "reserved5", "reserved6",
)
/**
 * Keeps JNA's default alignment, unlike darwin_semid_ds, so NativeLong fields fall on their
 * natural boundaries as in C.
 */
open class linux_semid_ds : Structure() {
    @JvmField var key: Int = 0
    @JvmField var uid: Int = 0
    @JvmField var gid: Int = 0
    @JvmField var cuid: Int = 0
    @JvmField var cgid: Int = 0
    @JvmField var mode: Short = 0
    @JvmField var pad1: Short = 0
    @JvmField var seq: Short = 0
    @JvmField var pad2: Short = 0
    @JvmField var reserved1: NativeLong = NativeLong(0)
    @JvmField var reserved2: NativeLong = NativeLong(0)
    /**
     * Time of the last semop; Semaphore treats a nonzero value as the creator having finished
     * initializing.
     */
    @JvmField var sem_otime: NativeLong = NativeLong(0)
    @JvmField var reserved3: NativeLong = NativeLong(0)
    @JvmField var sem_ctime: NativeLong = NativeLong(0)
    @JvmField var reserved4: NativeLong = NativeLong(0)
    /**
     * Number of semaphores in the set, which is 1 for the sets Semaphore makes.
     */
    @JvmField var sem_nsems: NativeLong = NativeLong(0)
    @JvmField var reserved5: NativeLong = NativeLong(0)
    @JvmField var reserved6: NativeLong = NativeLong(0)
}

/**
 * macOS's struct semid_ds (packed to 4 bytes), its ipc_perm laid out inline.
 */
@Structure.FieldOrder(
    "uid", "gid", "cuid", "cgid", "mode", "seq", "key",
    "sem_base", "sem_nsems", "pad0", "sem_otime", "sem_pad1", "sem_ctime", "sem_pad2", "sem_pad3",
)
/**
 * ALIGN_NONE adds no padding, so the explicit pad fields supply every gap.
 */
open class darwin_semid_ds : Structure(ALIGN_NONE) {
    @JvmField var uid: Int = 0
    @JvmField var gid: Int = 0
    @JvmField var cuid: Int = 0
    @JvmField var cgid: Int = 0
    @JvmField var mode: Short = 0
    @JvmField var seq: Short = 0
    @JvmField var key: Int = 0
    @JvmField var sem_base: Int = 0
    @JvmField var sem_nsems: Short = 0
    /**
     * Fills the two bytes after sem_nsems so sem_otime lands at offset 32: 16 bytes of ids, 4 for
     * mode and seq, 4 for key, 4 for sem_base, 4 for nsems and pad0.
     */
    @JvmField var pad0: Short = 0
    @JvmField var sem_otime: NativeLong = NativeLong(0)
    @JvmField var sem_pad1: Int = 0
    @JvmField var sem_ctime: NativeLong = NativeLong(0)
    @JvmField var sem_pad2: Int = 0
    /**
     * JNA maps the array inline, with its length fixed at 4 ints by this initial value.
     */
    @JvmField var sem_pad3: IntArray = IntArray(4)
}
