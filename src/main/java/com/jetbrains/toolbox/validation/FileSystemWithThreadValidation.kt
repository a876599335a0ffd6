/*
 * Wraps an okio file system so each overridden operation first calls assertNotMainThread, then
 * forwards through ForwardingFileSystem to the delegate. The check always comes before super. The
 * path hooks onPathParameter and onPathResult carry the same check, so forwarded calls that map
 * paths through them assert again, including calls not overridden here.
 */
package com.jetbrains.toolbox.validation

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import okio.FileHandle
import okio.FileMetadata
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path
import okio.Sink
import okio.Source

/**
 * A delegating file system that asserts that the current thread is _not_ the main thread before performing file
 * system operations, then delegates all operations to [delegate].
 */
class FileSystemWithThreadValidation(delegate: FileSystem) : ForwardingFileSystem(delegate) {

    override fun copy(
        source: Path,
        target: Path,
    ) {
        // Checked before the delegate runs, so the assertion sees the caller's thread before any
        // file is touched.
        assertNotMainThread()
        super.copy(source, target)
    }

    override fun deleteRecursively(
        fileOrDirectory: Path,
        mustExist: Boolean,
    ) {
        assertNotMainThread()
        super.deleteRecursively(fileOrDirectory, mustExist)
    }

    override fun appendingSink(file: Path, mustExist: Boolean): Sink {
        // Only opening the sink is checked; writes to the returned Sink are not.
        assertNotMainThread()
        return super.appendingSink(file, mustExist)
    }

    override fun atomicMove(source: Path, target: Path) {
        assertNotMainThread()
        super.atomicMove(source, target)
    }

    override fun canonicalize(path: Path): Path {
        assertNotMainThread()
        return super.canonicalize(path)
    }

    override fun createDirectory(dir: Path, mustCreate: Boolean) {
        assertNotMainThread()
        super.createDirectory(dir, mustCreate)
    }

    override fun createSymlink(source: Path, target: Path) {
        assertNotMainThread()
        super.createSymlink(source, target)
    }

    override fun delete(path: Path, mustExist: Boolean) {
        assertNotMainThread()
        super.delete(path, mustExist)
    }

    override fun list(dir: Path): List<Path> {
        assertNotMainThread()
        return super.list(dir)
    }

    override fun listOrNull(dir: Path): List<Path>? {
        assertNotMainThread()
        return super.listOrNull(dir)
    }

    override fun listRecursively(dir: Path, followSymlinks: Boolean): Sequence<Path> {
        // The check runs when the sequence is requested; walking the directories happens lazily
        // during iteration, which this override does not check.
        assertNotMainThread()
        return super.listRecursively(dir, followSymlinks)
    }

    override fun metadataOrNull(path: Path): FileMetadata? {
        assertNotMainThread()
        return super.metadataOrNull(path)
    }

    override fun onPathParameter(path: Path, functionName: String, parameterName: String): Path {
        // ForwardingFileSystem passes every path argument through this hook, so the overridden
        // methods above assert once more per path.
        assertNotMainThread()
        return super.onPathParameter(path, functionName, parameterName)
    }

    override fun onPathResult(path: Path, functionName: String): Path {
        // Applied to paths the delegate returns, such as list entries and canonicalize results, so
        // the check also runs for each returned path.
        assertNotMainThread()
        return super.onPathResult(path, functionName)
    }

    override fun openReadOnly(file: Path): FileHandle {
        // As with sinks, later reads through the returned FileHandle run without this check.
        assertNotMainThread()
        return super.openReadOnly(file)
    }

    override fun openReadWrite(file: Path, mustCreate: Boolean, mustExist: Boolean): FileHandle {
        assertNotMainThread()
        return super.openReadWrite(file, mustCreate, mustExist)
    }

    override fun sink(file: Path, mustCreate: Boolean): Sink {
        assertNotMainThread()
        return super.sink(file, mustCreate)
    }

    override fun source(file: Path): Source {
        assertNotMainThread()
        return super.source(file)
    }

}
