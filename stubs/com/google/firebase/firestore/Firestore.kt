// Stand-in for Firebase Cloud Firestore: in-memory, for running the app here.
// Documents live in one map keyed by path ("users/u1/assignments/a1"); writes are synchronous and
// snapshot listeners are called on the Android main thread. For tests, clearPersistence() wipes all
// data and drops every listener, and the stand-in-only denyAccess(...) makes paths fail as a
// security rule that denies them would.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date

internal typealias Doc = Map<String, Any?>

/**
 * Extends Exception directly, whereas Firebase's FirebaseFirestoreException extends
 * FirebaseException, so a catch for FirebaseException misses it here.
 */
class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    // Only three codes exist; Firebase's Code enum has many more, such as UNAVAILABLE and ABORTED.
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, PERMISSION_DENIED }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/**
 * Only merge() is offered; Firebase's SetOptions also has mergeFields.
 */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

/**
 * Only serverTimestamp and delete exist; Firebase's FieldValue also offers arrayUnion, arrayRemove
 * and increment.
 */
abstract class FieldValue private constructor() {
    internal object ServerTimestamp : FieldValue()
    internal object Delete : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic
        fun delete(): FieldValue = Delete
    }
}

/**
 * There is no range check here, while Firebase's GeoPoint throws for a latitude outside -90..90 or
 * a longitude outside -180..180.
 */
data class GeoPoint(val latitude: Double, val longitude: Double)

class FirebaseFirestore private constructor() {
    private val lock = Any()
    private val docs = HashMap<String, Doc>()
    private val watches = LinkedHashSet<Watch>()
    @Volatile private var generation = 0
    @Volatile private var denied: List<String> = emptyList()

    internal class Write(val path: String, val apply: (old: Doc?, now: Timestamp) -> Doc?)

    private class Watch(val state: () -> Any?, val emit: (prev: Any?, cur: Any?) -> Unit) {
        @Volatile var active = true
        var last: Any? = Unset
    }

    private object Unset

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, checkPath(collectionPath, 1))

    fun collectionGroup(collectionId: String): Query = Query(this, null, collectionId)

    // The function runs under the store's lock; its writes are applied together at the end, and a
    // throw discards them all.
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> {
        synchronized(lock) {
            val tx = Transaction(this)
            val result = try {
                // The function runs exactly once, whereas Firestore may run it again when a
                // document it read changes before the commit.
                function.apply(tx)
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
            val committed = commit(tx.writes)
            return if (committed.isSuccessful) Tasks.forResult(result) else Tasks.forException(committed.exception!!)
        }
    }

    /** Wipes every stored document and drops every snapshot listener (use between tests). */
    fun clearPersistence(): Task<Void?> {
        // Firebase's clearPersistence touches only the local cache and fails while the instance is
        // in use; this one succeeds at any time.
        synchronized(lock) {
            docs.clear()
            watches.forEach { it.active = false }
            watches.clear()
            generation++
            denied = emptyList()
        }
        return Tasks.forResult(null)
    }

    /**
     * Stand-in only: reads, listeners and writes at or under these paths fail with
     * PERMISSION_DENIED; a call with none lifts it. Listeners already attached keep running.
     */
    fun denyAccess(vararg paths: String) {
        denied = paths.toList()
    }

    internal fun denial(path: String): FirebaseFirestoreException? =
        if (denied.none { path == it || path.startsWith("$it/") }) null
        else FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions.",
            FirebaseFirestoreException.Code.PERMISSION_DENIED)

    // A denied listener hears the error once, on the main thread: its watched state never changes.
    internal fun <T> refuse(error: FirebaseFirestoreException, listener: EventListener<T>): ListenerRegistration =
        watch({ error }) { _, _ -> listener.onEvent(null, error) }

    internal fun read(path: String): Doc? = synchronized(lock) { docs[path] }

    internal fun run(q: Query): List<Pair<String, Doc>> = synchronized(lock) { q.select(docs) }

    // Applies the writes in order, all or none, then tells the listeners.
    internal fun commit(writes: List<Write>): Task<Void?> {
        synchronized(lock) {
            // One device clock reading stamps every serverTimestamp in the commit, where Firestore
            // takes the time from its server.
            val now = Timestamp.now()
            val staged = LinkedHashMap<String, Doc?>()
            try {
                for (w in writes) denial(w.path)?.let { throw it }
                for (w in writes) staged[w.path] = w.apply(if (w.path in staged) staged[w.path] else docs[w.path], now)
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
            for ((path, d) in staged) if (d == null) docs.remove(path) else docs[path] = d
            watches.toList().forEach { refresh(it) }
        }
        return Tasks.forResult(null)
    }

    internal fun watch(state: () -> Any?, emit: (prev: Any?, cur: Any?) -> Unit): ListenerRegistration {
        val w = Watch(state, emit)
        synchronized(lock) {
            watches.add(w)
            refresh(w)
        }
        return ListenerRegistration {
            w.active = false
            synchronized(lock) { watches.remove(w) }
        }
    }

    private fun refresh(w: Watch) {
        val cur = w.state()
        if (cur == w.last) return
        val prev = w.last.takeIf { it !== Unset }
        w.last = cur
        val gen = generation
        val run = Runnable { if (w.active && gen == generation) w.emit(prev, cur) }
        val looper = Looper.getMainLooper()
        if (looper == null) run.run() else Handler(looper).post(run)
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class DocumentReference internal constructor(internal val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(db, checkPath("$path/$collectionPath", 1))

    fun get(): Task<DocumentSnapshot> =
        db.denial(path)?.let { Tasks.forException(it) } ?: Tasks.forResult(DocumentSnapshot(this, db.read(path)))

    fun set(data: Any, options: SetOptions? = null): Task<Void?> = db.commit(listOf(setWrite(path, data, options)))

    fun update(data: Map<String, Any?>): Task<Void?> = db.commit(listOf(updateWrite(path, data)))

    fun delete(): Task<Void?> = db.commit(listOf(FirebaseFirestore.Write(path) { _, _ -> null }))

    @Suppress("UNCHECKED_CAST")
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.denial(path)?.let { db.refuse(it, listener) }
            ?: db.watch({ db.read(path) }) { _, cur -> listener.onEvent(DocumentSnapshot(this, cur as Doc?), null) }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path
    override fun hashCode(): Int = path.hashCode()
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    private val parent: String?, // collection path, or null for a collection group
    private val groupId: String?,
    private val filters: List<(Doc) -> Boolean> = emptyList(),
    private val rangeField: String? = null,
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val max: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun next(filter: ((Doc) -> Boolean)? = null, range: String? = rangeField,
                     order: Pair<String, Direction>? = null, limit: Long? = max) =
        Query(db, parent, groupId, filters + listOfNotNull(filter), range, orders + listOfNotNull(order), limit)

    private fun where(field: String, range: Boolean = false, test: (Any?) -> Boolean) =
        next({ d -> lookup(d, field).let { it !== Missing && test(it) } }, if (range) rangeField ?: field else rangeField)

    fun whereEqualTo(field: String, value: Any?): Query = encode(value).let { v -> where(field) { same(it, v) } }

    /**
     * An empty list matches nothing here, while Firebase rejects an empty list for whereIn and
     * caps how many values it takes.
     */
    fun whereIn(field: String, values: List<Any?>): Query =
        values.map { encode(it) }.let { vs -> where(field) { f -> vs.any { same(f, it) } } }

    fun whereArrayContains(field: String, value: Any?): Query =
        encode(value).let { v -> where(field) { f -> f is List<*> && f.any { same(it, v) } } }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query =
        encode(value).let { v -> where(field, true) { rank(it) == rank(v) && cmp(it, v) >= 0 } }

    fun whereLessThanOrEqualTo(field: String, value: Any): Query =
        encode(value).let { v -> where(field, true) { rank(it) == rank(v) && cmp(it, v) <= 0 } }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query = next(order = field to direction)

    fun limit(limit: Long): Query = next(limit = limit)

    fun get(): Task<QuerySnapshot> =
        parent?.let { db.denial(it) }?.let { Tasks.forException(it) } ?: Tasks.forResult(snapshot(null, db.run(this)))

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        parent?.let { db.denial(it) }?.let { db.refuse(it, listener) } ?: db.watch({ db.run(this) }) { prev, cur ->
            @Suppress("UNCHECKED_CAST")
            listener.onEvent(snapshot(prev as List<Pair<String, Doc>>?, cur as List<Pair<String, Doc>>), null)
        }

    // Firestore semantics: ordered fields must exist; an inequality field orders first when no
    // order is given; ties are broken by document path.
    internal fun select(all: Map<String, Doc>): List<Pair<String, Doc>> {
        val order = orders.ifEmpty { listOfNotNull(rangeField?.let { it to Direction.ASCENDING }) }
        val dir = order.lastOrNull()?.second ?: Direction.ASCENDING
        val byPath = Comparator<Pair<String, Doc>> { a, b -> if (dir == Direction.ASCENDING) a.first.compareTo(b.first) else b.first.compareTo(a.first) }
        val comparator = order.foldRight(byPath) { (f, d), next ->
            Comparator<Pair<String, Doc>> { a, b ->
                val c = cmp(lookup(a.second, f), lookup(b.second, f))
                if (c != 0) (if (d == Direction.ASCENDING) c else -c) else next.compare(a, b)
            }
        }
        return all.entries.asSequence()
            .filter { (path, _) ->
                val p = path.substringBeforeLast('/')
                if (parent != null) p == parent else p.substringAfterLast('/') == groupId
            }
            .map { it.key to it.value }
            .filter { (_, d) -> filters.all { it(d) } && order.all { lookup(d, it.first) !== Missing } }
            .sortedWith(comparator)
            .let { s -> max?.let { s.take(it.toInt()) } ?: s }
            .toList()
    }

    private fun snapshot(prev: List<Pair<String, Doc>>?, cur: List<Pair<String, Doc>>): QuerySnapshot {
        val oldMap = prev.orEmpty().toMap()
        val newMap = cur.toMap()
        val doc = { p: Pair<String, Doc> -> QueryDocumentSnapshot(DocumentReference(db, p.first), p.second) }
        val changes = prev.orEmpty().filter { it.first !in newMap }.map { DocumentChange(DocumentChange.Type.REMOVED, doc(it)) } +
            cur.filter { oldMap[it.first] != it.second }.map {
                DocumentChange(if (it.first in oldMap) DocumentChange.Type.MODIFIED else DocumentChange.Type.ADDED, doc(it))
            }
        return QuerySnapshot(cur.map(doc), changes)
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, val path: String) : Query(db, path, null) {
    val id: String get() = path.substringAfterLast('/')

    fun document(): DocumentReference = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String): DocumentReference = DocumentReference(db, checkPath("$path/$documentPath", 0))

    fun add(data: Any): Task<DocumentReference> {
        val ref = document()
        val written = ref.set(data)
        return if (written.isSuccessful) Tasks.forResult(ref) else Tasks.forException(written.exception!!)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }

    internal val writes = mutableListOf<FirebaseFirestore.Write>()

    /**
     * Reads only the committed store, never this transaction's own pending writes. It also allows
     * a read after a write, which Firestore rejects.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = DocumentSnapshot(documentRef, db.read(documentRef.path))

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions? = null): Transaction =
        apply { writes += setWrite(documentRef.path, data, options) }

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction =
        apply { writes += updateWrite(documentRef.path, data) }
}

open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val raw: Doc?) {
    val id: String get() = reference.id

    fun exists(): Boolean = raw != null

    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>? get() = raw?.let { copyOut(it) as Map<String, Any> }

    fun get(field: String): Any? = raw?.let { d -> lookup(d, field).takeIf { it !== Missing }?.let { copyOut(it) } }

    fun getString(field: String): String? = typed(field)

    fun getTimestamp(field: String): Timestamp? = typed(field)

    fun <T> toObject(valueType: Class<T>): T? = raw?.let { Mapper.toBean(it, valueType) }

    private inline fun <reified T> typed(field: String): T? = when (val v = get(field)) {
        null, is T -> v as T?
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, raw: Doc) : DocumentSnapshot(reference, raw) {
    override val data: Map<String, Any> get() = super.data!!
}

class QuerySnapshot internal constructor(
    private val docs: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) {
    val documents: List<DocumentSnapshot> get() = docs
    val isEmpty: Boolean get() = docs.isEmpty()
}

/**
 * Carries no oldIndex or newIndex, unlike Firebase's DocumentChange.
 */
class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

// ---------------------------------------------------------------- values and writes

private object Missing

private fun checkPath(path: String, parity: Int): String {
    val segs = path.split('/')
    require(segs.none { it.isEmpty() } && segs.size % 2 == parity) { "Invalid path: $path" }
    return path
}

private fun lookup(d: Any?, field: String): Any? {
    var cur = d
    for (k in field.split('.')) {
        if (cur !is Map<*, *> || !cur.containsKey(k)) return Missing
        cur = cur[k]
    }
    return cur
}

// Values as Firestore stores them: whole numbers as Long, decimals as Double, Date as Timestamp.
private fun encode(v: Any?, now: Timestamp? = null): Any? = when (v) {
    null, is String, is Boolean, is Timestamp, is GeoPoint, is DocumentReference -> v
    is Double, is Float -> (v as Number).toDouble()
    is Number -> v.toLong()
    is Date -> Timestamp(v)
    is Enum<*> -> v.name
    is FieldValue -> if (v === FieldValue.ServerTimestamp) now ?: Timestamp.now() else null
    is Map<*, *> -> merge(emptyMap<String, Any?>(), v, now)
    is Iterable<*> -> v.map { encode(it, now) }
    is Array<*> -> v.map { encode(it, now) }
    else -> merge(emptyMap<String, Any?>(), Mapper.toMap(v), now)
}

// Set-with-merge: nested maps merge into existing maps; FieldValue.delete() removes a field.
private fun merge(old: Map<*, *>, new: Map<*, *>, now: Timestamp?): Doc {
    val out = old.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to it.value }
    for ((k, v) in new) {
        val key = k.toString()
        when (v) {
            FieldValue.Delete -> out.remove(key)
            is Map<*, *> -> out[key] = merge(out[key] as? Map<*, *> ?: emptyMap<String, Any?>(), v, now)
            else -> out[key] = encode(v, now)
        }
    }
    return out
}

/**
 * A FieldValue.delete() given to set without merge just drops the field here, while Firebase
 * throws for it.
 */
private fun setWrite(path: String, data: Any, options: SetOptions?) = FirebaseFirestore.Write(path) { old, now ->
    val map = data as? Map<*, *> ?: Mapper.toMap(data)
    merge(if (options?.merge == true) old ?: emptyMap<String, Any?>() else emptyMap<String, Any?>(), map, now)
}

// update(): the document must exist; keys are dotted field paths and values replace whole fields.
private fun updateWrite(path: String, data: Map<String, Any?>) = FirebaseFirestore.Write(path) { old, now ->
    if (old == null) throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
    data.entries.fold(old) { doc, (field, v) -> putPath(doc, field.split('.'), v, now) }
}

private fun putPath(d: Map<*, *>, keys: List<String>, v: Any?, now: Timestamp): Doc {
    val out = d.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key.toString() to it.value }
    val k = keys.first()
    when {
        keys.size > 1 -> out[k] = putPath(out[k] as? Map<*, *> ?: emptyMap<String, Any?>(), keys.drop(1), v, now)
        v === FieldValue.Delete -> out.remove(k)
        else -> out[k] = encode(v, now)
    }
    return out
}

// Fresh mutable copies for callers, so the store cannot be changed through returned values.
private fun copyOut(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associateTo(HashMap<String, Any?>()) { it.key.toString() to copyOut(it.value) }
    is List<*> -> v.mapTo(ArrayList()) { copyOut(it) }
    else -> v
}

// Firestore's order across types: null, booleans, numbers, timestamps, strings, references,
// geo points, arrays, maps.
private fun rank(v: Any?): Int = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    is DocumentReference -> 5
    is GeoPoint -> 6
    is List<*> -> 7
    is Map<*, *> -> 8
    else -> 9
}

private fun same(a: Any?, b: Any?): Boolean = rank(a) == rank(b) && cmp(a, b) == 0

private fun cmp(a: Any?, b: Any?): Int {
    val r = rank(a).compareTo(rank(b))
    if (r != 0) return r
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
        is Number -> a.toDouble().compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
        is GeoPoint -> compareValuesBy(a, b as GeoPoint, { it.latitude }, { it.longitude })
        is List<*> -> (b as List<*>).let { l ->
            a.zip(l).map { (x, y) -> cmp(x, y) }.firstOrNull { it != 0 } ?: a.size.compareTo(l.size)
        }
        is Map<*, *> -> {
            val x = a.entries.map { it.key.toString() to it.value }.sortedBy { it.first }
            val y = (b as Map<*, *>).entries.map { it.key.toString() to it.value }.sortedBy { it.first }
            x.zip(y).map { (p, q) -> p.first.compareTo(q.first).takeIf { it != 0 } ?: cmp(p.second, q.second) }
                .firstOrNull { it != 0 } ?: x.size.compareTo(y.size)
        }
        else -> 0
    }
}

// Objects <-> maps by their declared fields (used by toObject and by writes given an object).
private object Mapper {
    private fun fields(cls: Class<*>) = generateSequence(cls) { it.superclass }.takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
        .onEach { it.isAccessible = true }

    fun toMap(o: Any): Doc = fields(o.javaClass).associate { it.name to it.get(o) }

    fun <T> toBean(map: Map<*, *>, cls: Class<T>): T {
        val ctor = try {
            cls.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${cls.name} does not define a no-argument constructor.")
        }
        ctor.isAccessible = true
        val obj = ctor.newInstance()
        fields(cls).filter { map.containsKey(it.name) }.forEach { it.set(obj, convert(map[it.name], it.genericType, it.name)) }
        return obj
    }

    private fun convert(v: Any?, type: Type, field: String): Any? {
        if (v == null) return null
        val t = if (type is WildcardType) type.upperBounds[0] else type
        val raw = (if (t is ParameterizedType) t.rawType else t) as? Class<*> ?: return v
        val cls = if (raw.isPrimitive) raw.kotlin.javaObjectType else raw
        val arg = { i: Int -> (t as? ParameterizedType)?.actualTypeArguments?.get(i) ?: Any::class.java }
        return when {
            v is Number && cls == Int::class.javaObjectType -> v.toInt()
            v is Number && cls == Long::class.javaObjectType -> v.toLong()
            v is Number && cls == Double::class.javaObjectType -> v.toDouble()
            v is Number && cls == Float::class.javaObjectType -> v.toFloat()
            v is Number && cls == Short::class.javaObjectType -> v.toShort()
            v is Timestamp && cls == Date::class.java -> v.toDate()
            v is String && cls.isEnum -> cls.enumConstants.first { (it as Enum<*>).name == v }
            v is List<*> && cls.isAssignableFrom(ArrayList::class.java) -> v.map { convert(it, arg(0), field) }
            v is List<*> && cls.isAssignableFrom(LinkedHashSet::class.java) -> v.mapTo(LinkedHashSet()) { convert(it, arg(0), field) }
            v is Map<*, *> && cls.isAssignableFrom(HashMap::class.java) ->
                v.entries.associate { it.key.toString() to convert(it.value, arg(1), field) }
            cls.isInstance(v) -> v
            v is Map<*, *> -> toBean(v, cls)
            else -> throw RuntimeException(
                "Could not deserialize object. Can't convert ${v.javaClass.name} to ${cls.name} (found in field '$field')"
            )
        }
    }
}
