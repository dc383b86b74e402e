// Stand-in for Firebase Cloud Storage: uploads are copied into a folder on this machine
// (<java.io.tmpdir>/storage-standin, emptied once per process), for running the app here.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.InputStream

class StorageException internal constructor(message: String) : Exception(message)

class StorageMetadata private constructor(val contentType: String?) {
    class Builder {
        private var contentType: String? = null

        fun setContentType(contentType: String?): Builder = apply { this.contentType = contentType }

        fun build(): StorageMetadata = StorageMetadata(contentType)
    }
}

class ListResult internal constructor(val items: List<StorageReference>, val prefixes: List<StorageReference>)

// The real UploadTask is a Task subclass; here putFile returns a plain Task of its TaskSnapshot.
class UploadTask private constructor() {
    class TaskSnapshot internal constructor(val storage: StorageReference, val metadata: StorageMetadata?)
}

class FirebaseStorage private constructor(internal val root: File) {
    val reference: StorageReference get() = StorageReference(this, emptyList())

    companion object {
        private val shared by lazy {
            FirebaseStorage(File(System.getProperty("java.io.tmpdir"), "storage-standin").apply { deleteRecursively() })
        }

        @JvmStatic
        fun getInstance(): FirebaseStorage = shared
    }
}

class StorageReference internal constructor(private val storage: FirebaseStorage, private val segments: List<String>) {
    val path: String get() = "/" + segments.joinToString("/")
    val name: String get() = segments.lastOrNull() ?: ""

    private val file: File get() = File(storage.root, segments.joinToString(File.separator))

    fun child(pathString: String): StorageReference =
        StorageReference(storage, segments + pathString.split('/').filter { it.isNotEmpty() })

    /**
     * The copy runs on the calling thread and the returned Task is already complete, unlike
     * Firebase, which uploads in the background; the snapshot also carries the metadata passed in,
     * possibly null, rather than metadata read back for the stored object.
     */
    fun putFile(uri: Uri, metadata: StorageMetadata? = null): Task<UploadTask.TaskSnapshot> = try {
        require(segments.isNotEmpty()) { "Cannot upload to the root reference." }
        open(uri).use { input ->
            synchronized(storage) {
                file.parentFile?.mkdirs()
                file.outputStream().use { input.copyTo(it) }
            }
        }
        Tasks.forResult(UploadTask.TaskSnapshot(this, metadata))
    } catch (e: Exception) {
        Tasks.forException(StorageException("Upload of $uri to $path failed: ${e.message}"))
    }

    /**
     * Gives a file: URI to the copied file, unlike Firebase, which gives an https download URL.
     */
    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file))
        else Tasks.forException(StorageException("Object does not exist at location."))

    fun listAll(): Task<ListResult> {
        val entries = synchronized(storage) { file.listFiles()?.sortedBy { it.name }.orEmpty() }
        return Tasks.forResult(ListResult(entries.filter { it.isFile }.map { child(it.name) },
            entries.filter { it.isDirectory }.map { child(it.name) }))
    }

    override fun equals(other: Any?): Boolean = other is StorageReference && other.path == path
    override fun hashCode(): Int = path.hashCode()
    /**
     * The bucket name is fixed here.
     */
    override fun toString(): String = "gs://standin$path"

    // file: URIs are read directly; other schemes (content:) through the app's ContentResolver.
    private fun open(uri: Uri): InputStream =
        if (uri.scheme == null || uri.scheme == "file") File(requireNotNull(uri.path)).inputStream()
        else requireNotNull(appContext()?.contentResolver?.openInputStream(uri)) { "Cannot open $uri" }

    private fun appContext(): Context? = try {
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as? Context
    } catch (e: Exception) {
        null
    }
}
